/*
 * Hosts a karaoke screen whose interface is an HTML page in a WebView, while microphone processing
 * runs in a native AudioEngine driven by a shared VocalParams object. The page calls native code
 * through the Bridge object exposed as "VK", and native code answers by running page functions
 * such as onEngine, onStatus and addFromSearch through js(), which always hops to the main thread.
 * Settings, the chosen preset, the manual output-kind flag and page data all persist in one
 * SharedPreferences file. The engine is started once the record permission is granted, restarted
 * after device changes or when the app returns to the foreground, and stopped in onStop.
 */
package vn.torvatec.karaoke;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shell mỏng: WebView hiển thị giao diện + bridge JS ↔ native.
 * Giao diện đồ họa nằm trong app.html, phần AUDIO chạy trong Java.
 */
public class MainActivity extends Activity {
  static final String BASE = "https://vietkaraoke.pages.dev/app/";
  /**
   * Captures the 11-character id after "?v=", "&v=", "youtu.be/" or "/shorts/"; for
   * "watch?v=abcdefghijk&t=5" group 1 is "abcdefghijk". Only the first match counts and trailing
   * characters are ignored.
   */
  static final Pattern RX = Pattern.compile("(?:[?&]v=|youtu\\.be/|/shorts/)([A-Za-z0-9_-]{11})");

  FrameLayout root;
  WebView web;
  /**
   * Set while the page shows fullscreen video; onHideCustomView and onBackPressed both clear it
   * and must call customCb so the page leaves fullscreen.
   */
  View customView;
  WebChromeClient.CustomViewCallback customCb;
  /**
   * Main-thread handler: bridge calls arrive on a background thread, so every view, WebView or
   * engine-restart action is posted here.
   */
  final Handler ui = new Handler(Looper.getMainLooper());

  AudioEngine eng;
  VocalParams params;
  SharedPreferences prefs;

  @Override protected void onCreate(Bundle b) {
    super.onCreate(b);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    getWindow().setStatusBarColor(Color.parseColor("#0C131D"));
    getWindow().setNavigationBarColor(Color.parseColor("#0C131D"));
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    prefs = getSharedPreferences("vk", MODE_PRIVATE);
    eng = new AudioEngine(this);
    params = new VocalParams();
    try {
      String saved = prefs.getString("params", null);
      // A corrupt saved string throws inside apply and is swallowed, leaving VocalParams defaults.
      if (saved != null) params.apply(new JSONObject(saved));
    } catch (Exception ignored) {}
    // A saved master of 1.0 opens as 0.8; values at or below 0.8 are kept.
    if (params.master > 0.8f) params.master = 0.8f;   // giới hạn âm lượng tổng khi mở app
    if (!prefs.getBoolean("kindManual", false)) {
      params.outputKind = eng.suggestKind();           // tự chọn kiểu máy phát theo thiết bị
    }
    // Parameters are pushed to the engine before start, so the first audio already uses the
    // restored settings.
    eng.setParams(params);

    root = new FrameLayout(this);
    root.setBackgroundColor(Color.parseColor("#0C131D"));
    web = new WebView(this);
    setupWeb(web);
    web.addJavascriptInterface(new Bridge(), "VK");
    web.setWebChromeClient(new WebChromeClient() {
      @Override public void onShowCustomView(View v, CustomViewCallback cb) {
        customView = v; customCb = cb;
        // The video fills the frame, so it covers the page.
        root.addView(v, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // khi video toàn màn: xoay ngang
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
      }
      @Override public void onHideCustomView() {
        if (customView != null) root.removeView(customView);
        customView = null;
        if (customCb != null) customCb.onCustomViewHidden();
        // bỏ khóa hướng màn hình
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
      }
    });
    web.setWebViewClient(new WebViewClient() {
      @Override public boolean shouldOverrideUrlLoading(WebView v, String url) {
        // mọi liên kết rời trang app đều mở bằng ứng dụng bên ngoài
        openExternal(url);
        // Returning true stops the WebView itself from navigating, so the app page never leaves
        // the base origin.
        return true;
      }
    });
    root.addView(web, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    setContentView(root);

    String html = readAsset("app.html");
    // Loading asset HTML with the base URL gives the page that origin for relative links and DOM
    // storage.
    web.loadDataWithBaseURL(BASE, html, "text/html", "utf-8", null);

    if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
      // Request code 1 is the only one used; the result arrives in onRequestPermissionsResult,
      // which starts audio or tells the page why not.
      requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 1);
    } else {
      startAudio();
    }

    // theo dõi cắm/rút thiết bị âm thanh
    AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
    // Registered with the ui handler, so both callbacks run on the main thread and devPending
    // needs no locking; onDestroy unregisters it.
    am.registerAudioDeviceCallback(devCb = new AudioDeviceCallback() {
      @Override public void onAudioDevicesAdded(AudioDeviceInfo[] a) { devicesChanged(); }
      @Override public void onAudioDevicesRemoved(AudioDeviceInfo[] a) { devicesChanged(); }
    }, ui);
  }

  void setupWeb(WebView w) {
    WebSettings s = w.getSettings();
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true);
    // Lets the page start media without a tap; the search view turns this back on for itself.
    s.setMediaPlaybackRequiresUserGesture(false);
    s.setUseWideViewPort(true);
    s.setLoadWithOverviewMode(true);      // tự thu về cho vừa màn — không bị lố
    w.setBackgroundColor(Color.parseColor("#0C131D"));
  }

  String readAsset(String name) {
    try {
      InputStream is = getAssets().open(name);
      ByteArrayOutputStream bo = new ByteArrayOutputStream();
      byte[] buf = new byte[8192]; int n;
      while ((n = is.read(buf)) > 0) bo.write(buf, 0, n);
      is.close();
      return bo.toString("UTF-8");
    } catch (Exception e) {
      // On any read failure the page shows a short error heading instead of a blank screen.
      return "<h1>Lỗi tải giao diện</h1>";
    }
  }

  @Override public void onRequestPermissionsResult(int req, String[] perm, int[] res) {
    // Only one permission is requested, so res[0] is the microphone result; an empty array means
    // the request was cancelled and is treated as denied.
    if (res.length > 0 && res[0] == PackageManager.PERMISSION_GRANTED) startAudio();
    else js("onStatus(" + JSONObject.quote("Cần cho phép dùng micro để hát. Vào Cài đặt → Ứng dụng → VIET KARAOKE PRO → Quyền → Micro.") + ")");
  }

  void startAudio() {
    boolean ok = eng.start();
    // The page gets the full engine state whether or not start succeeded, so it can show the error
    // too.
    js("onEngine(" + engineInfo().toString() + ")");
    if (!ok) toast("Chưa mở được âm thanh: " + eng.lastError);
  }

  /**
   * Debounce flag: the first added/removed event schedules one refresh 800 ms later and further
   * events in that window are dropped, so plugging in a headset with several endpoints causes a
   * single restart.
   */
  boolean devPending;
  AudioDeviceCallback devCb;
  void devicesChanged() {
    if (devPending) return; devPending = true;
    ui.postDelayed(new Runnable() { public void run() {
      devPending = false;
      // Output kind is re-suggested only when the user has not picked one by hand.
      if (!prefs.getBoolean("kindManual", false)) {
        params.outputKind = eng.suggestKind();
        eng.setParams(params);
      }
      if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
        startAudio();                       // mở lại máy phát với thiết bị mới
    } }, 800);
  }

  JSONObject engineInfo() {
    JSONObject o = new JSONObject();
    try {
      o.put("running", eng.isRunning());
      o.put("error", eng.lastError);
      o.put("in", eng.inName);
      o.put("out", eng.outName);
      o.put("usbMic", AudioEngine.isUsb(eng.inType));
      o.put("bt", AudioEngine.isBt(eng.outType));
      o.put("sr", eng.sr);
      o.put("fpb", eng.fpb);
      o.put("source", eng.source);
      o.put("params", params.toJson());
      // Any put failure is swallowed, so the page may get a partial object rather than an
      // exception.
      o.put("kindManual", prefs.getBoolean("kindManual", false));
    } catch (Exception ignored) {}
    return o;
  }

  void js(final String code) {
    ui.post(new Runnable() { public void run() {
      // evaluateJavascript must run on the WebView's thread; the null check covers calls before
      // the view exists.
      if (web != null) web.evaluateJavascript(code, null);
    } });
  }

  void toast(final String s) {
    ui.post(new Runnable() { public void run() { Toast.makeText(MainActivity.this, s, Toast.LENGTH_LONG).show(); } });
  }

  void openExternal(String url) {
    try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); } catch (Exception ignored) {}
  }

  void saveParams() {
    // apply() writes asynchronously; called from onStop, from every bridge setter and after
    // presets.
    prefs.edit().putString("params", params.toJson().toString()).apply();
  }

  // ---- tìm & thêm bài ngay trên app ----
  WebView searchWeb;
  LinearLayout searchBox;
  /**
   * Last video id taken from the search page; both URL callbacks can fire for one navigation, and
   * this keeps the id from being queued twice.
   */
  String lastSearchId = "";

  void openSearch(final String q) {
    // The overlay is built once and then only shown or hidden, so its WebView and listeners are
    // reused across searches.
    if (searchBox == null) {
      searchBox = new LinearLayout(MainActivity.this);
      searchBox.setOrientation(LinearLayout.VERTICAL);
      searchBox.setBackgroundColor(Color.parseColor("#0C131D"));
      LinearLayout bar = new LinearLayout(MainActivity.this);
      bar.setGravity(Gravity.CENTER_VERTICAL);
      bar.setPadding(16, 8, 16, 8);
      bar.setBackgroundColor(Color.parseColor("#192535"));
      TextView hint = new TextView(MainActivity.this);
      hint.setText("Chạm vào bài hát để thêm vào hàng chờ");
      hint.setTextColor(Color.parseColor("#E4BD70"));
      hint.setTextSize(14);
      bar.addView(hint, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
      Button close = new Button(MainActivity.this);
      close.setText("✕ Đóng");
      close.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { closeSearch(); } });
      bar.addView(close);
      searchBox.addView(bar);

      searchWeb = new WebView(MainActivity.this);
      setupWeb(searchWeb);
      WebSettings ss = searchWeb.getSettings();
      // Overrides the false set by setupWeb so results pages do not autoplay behind the overlay.
      ss.setMediaPlaybackRequiresUserGesture(true);
      searchWeb.setWebViewClient(new WebViewClient() {
        // chỉ đọc URL: khi trang chuyển tới một video thì lấy id của video đó
        @Override public void doUpdateVisitedHistory(WebView v, String url, boolean re) {
          onSearchUrl(url);
        }
        @Override public boolean shouldOverrideUrlLoading(WebView v, String url) {
          boolean took = onSearchUrl(url);
          // Blocks the load when a video id was taken, and blocks any URL without "youtube.com";
          // other YouTube pages load normally.
          return took || !url.contains("youtube.com");
        }
      });
      searchBox.addView(searchWeb, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
      root.addView(searchBox, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    }
    searchBox.setVisibility(View.VISIBLE);
    // Cleared on each open so a song picked in an earlier search can be added again.
    lastSearchId = "";
    try { searchWeb.loadUrl("https://m.youtube.com/results?search_query=" + URLEncoder.encode(q, "UTF-8")); }
    catch (Exception ignored) {}
  }

  void closeSearch() {
    // Loading about:blank stops any playing media and frees the results page while the overlay is
    // hidden.
    if (searchBox != null) { searchBox.setVisibility(View.GONE); searchWeb.loadUrl("about:blank"); }
  }

  // URL dạng .../watch?v=ID -> thêm id đó. Return true nếu nhận.
  boolean onSearchUrl(String url) {
    Matcher m = RX.matcher(url == null ? "" : url);
    if (!m.find()) return false;
    String id = m.group(1);
    // A repeat of the last id is still reported as taken, so the navigation stays blocked without
    // queuing again.
    if (id.equals(lastSearchId)) return true;
    lastSearchId = id;
    js("addFromSearch(" + JSONObject.quote(id) + ")");
    closeSearch();                            // thêm vào hàng chờ là đóng luôn
    return true;
  }

  /**
   * Back first leaves fullscreen video, then closes search, and only then leaves the activity.
   */
  @Override public void onBackPressed() {
    if (customView != null) { if (customCb != null) customCb.onCustomViewHidden();
      root.removeView(customView); customView = null; setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED); return; }
    if (searchBox != null && searchBox.getVisibility() == View.VISIBLE) { closeSearch(); return; }
    super.onBackPressed();
  }

  @Override protected void onStop() {
    super.onStop();
    eng.stop();                 // không giữ mic khi app nền
    saveParams();
  }
  @Override protected void onStart() {
    super.onStart();
    // mở lại máy thu khi quay lại app (WebView đã có và engine đang dừng)
    if (eng != null && !eng.isRunning()
        && checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
        && web != null) startAudio();
  }
  @Override protected void onDestroy() {
    ((AudioManager) getSystemService(AUDIO_SERVICE)).unregisterAudioDeviceCallback(devCb);
    ui.removeCallbacksAndMessages(null);    // a device refresh still pending would restart audio
    eng.stop(); if (web != null) web.destroy(); super.onDestroy();
  }

  /** API cho trang web gọi qua window.VK.xxx(...) */
  final class Bridge {
    /**
     * State for one AUTO SOUND session: autoBefore and autoAfter are separate snapshots, so
     * previews never touch the live params until autoApply.
     */
    AutoSound auto;
    VocalParams autoBefore, autoAfter;
    float[] autoSample;

    /**
     * Bridge methods run on the WebView's background thread and return synchronously to the page
     * script.
     */
    @JavascriptInterface public String info() { return engineInfo().toString(); }

    /** Mức vu-mét, cắt + trạng thái hú; đọc xong là xả đỉnh */
    @JavascriptInterface public String meters() {
      VocalChain ch = eng.chain;
      JSONObject j = new JSONObject();
      try {
        if (ch != null) {
          j.put("in", ch.peakIn);
          j.put("out", ch.peakOut);
          j.put("clip", ch.clipped);
          // Peaks and the clip flag are read-and-reset, so each poll shows the maximum since the
          // previous poll.
          ch.peakIn = 0f; ch.peakOut = 0f; ch.clipped = false;   // đọc xong là xả
        }
        if (ch != null) {
          j.put("howl", ch.afb.events);
          j.put("howlHz", ch.afb.lastHz);
          j.put("howlSevere", ch.afb.lastSevere);
        }
        j.put("running", eng.isRunning());
        j.put("fill", eng.fillMs());
        j.put("under", eng.underruns());
        j.put("cpu", eng.cpu);
        AutoSound an = eng.analyzer;
        if (an != null) { j.put("autoSec", an.seconds()); j.put("autoPeak", an.lastPeak); }
        j.put("preview", eng.previewPlaying());
      } catch (Exception ignored) {}
      return j.toString();
    }

    /** Nhận patch, áp vào engine, trả params hiện tại */
    @JavascriptInterface public String setParams(String json) {
      // Applies a partial patch; with invalid JSON nothing changes and the unchanged params are
      // still returned.
      try { params.apply(new JSONObject(json)); eng.setParams(params); saveParams(); }
      catch (Exception ignored) {}
      return params.toJson().toString();
    }

    @JavascriptInterface public String presets() { return Presets.namesJson(); }

    @JavascriptInterface public String applyPreset(String name) {
      VocalParams cur = params;
      // A new preset object replaces params, so the fields below must be copied from the current
      // one or they would reset.
      VocalParams p = Presets.get(name);
      // GIỮ lại những thứ không đổi theo từng preset
      p.musicVolume = cur.musicVolume;
      p.avoidDoubleVoice = cur.avoidDoubleVoice;
      p.micGainDb = cur.micGainDb;
      if (Presets.setsOutput(name)) {
        // preset có đặt kiểu máy phát => coi như người dùng chọn tay
        prefs.edit().putBoolean("kindManual", true).apply();
      } else {
        // GIỮ kiểu máy phát + âm lượng hiện tại
        p.outputKind = cur.outputKind;
        p.master = cur.master;
      }
      params = p;
      eng.setParams(params);
      saveParams();
      prefs.edit().putString("preset", name).apply();   // nhớ preset đang dùng
      return params.toJson().toString();
    }
    /**
     * Returns the built-in default name when no preset was ever stored.
     */
    @JavascriptInterface public String currentPreset() { return prefs.getString("preset", "Karaoke gia đình"); }

    /** Người dùng bật tay kiểu máy phát */
    @JavascriptInterface public void setKind(int kind, boolean manual) {
      // Assigned first so a manual choice takes effect; when manual is false it is overwritten at
      // once by the engine suggestion.
      params.outputKind = kind;
      prefs.edit().putBoolean("kindManual", manual).apply();
      if (!manual) params.outputKind = eng.suggestKind();   // bật AUTO: gợi ý lại
      eng.setParams(params);
      saveParams();
    }

    /** Danh sách thiết bị âm thanh */
    @JavascriptInterface public String devices() { return eng.devices().toString(); }
    @JavascriptInterface public void setInput(int id) {
      eng.preferredInId = id;
      // The engine restart is posted to the main thread, matching the other restart paths.
      ui.post(new Runnable() { public void run() { startAudio(); } });
    }

    /** Mở lại máy thu/phát */
    @JavascriptInterface public void restart() { ui.post(new Runnable() { public void run() { startAudio(); } }); }

    /** Nút tắt/bật khẩn cấp */
    @JavascriptInterface public void emergency(boolean off) {
      // bật lại: khởi động lại ramp; tắt: xả đuôi để câm hẳn
      params.muteAll = off;
      if (!off) {
        VocalChain ch = eng.chain;
        // Unmuting restarts the chain's ramp; muting clears its tails; a null chain means no
        // engine is running and only the flag changes.
        if (ch != null) ch.restartRamp();
      } else {
        VocalChain ch = eng.chain;
        if (ch != null) ch.clearTails();
      }
      eng.setParams(params);
    }

    /** Đo độ trễ */
    @JavascriptInterface public String latency() {
      JSONObject r = eng.measureLatency();
      // lưu độ trễ trung vị khi đo được
      try {
        // Only a result with ok above 0 replaces the stored median; lastLatency returns -1 until
        // one succeeds.
        if (r.optInt("ok") > 0) prefs.edit().putFloat("latency", (float) r.getDouble("median")).apply();
      } catch (Exception ignored) {}
      return r.toString();
    }
    @JavascriptInterface public float lastLatency() { return prefs.getFloat("latency", -1f); }

    // ------- AUTO SOUND: thu mẫu micro -> phân tích -> gợi ý cấu hình -------
    @JavascriptInterface public void autoStart() {
      // Attaching a fresh analyzer starts a new sample capture at the engine's current sample
      // rate; an earlier capture is dropped.
      auto = new AutoSound(); auto.rate = eng.sr;
      eng.analyzer = auto;
    }
    @JavascriptInterface public String autoFinish() {
      // The analyzer is detached before analysis so the engine stops feeding it; if autoStart was
      // never called the exception is swallowed and an empty object is returned.
      eng.analyzer = null;
      JSONObject out = new JSONObject();
      try {
        AutoSound.Result r = auto.analyze();
        out.put("ok", r.ok);
        out.put("error", r.error);
        if (r.ok) {
          List<String> notes = new ArrayList<>();
          // The suggestion is computed from a clone, so params stays unchanged until the user
          // applies it.
          autoBefore = params.clone();
          autoAfter = AutoSound.suggest(autoBefore, r, notes);
          autoSample = auto.samples();
          JSONArray na = new JSONArray();
          for (String x : notes) na.put(x);
          out.put("notes", na);
          out.put("voiceType", r.voiceType);
          out.put("seconds", r.seconds);
          out.put("voiced", r.voicedPct);
        }
      } catch (Exception ignored) {}
      return out.toString();
    }
    /** after=false -> nghe giọng GỐC; true -> nghe giọng SAU KHI áp cấu hình gợi ý */
    @JavascriptInterface public void autoPreview(boolean after) {
      if (autoSample == null) return;
      // Previews swap engine parameters temporarily; autoStopPreview, autoApply and autoCancel
      // restore or replace them.
      eng.setParams(after ? autoAfter : autoBefore);
      eng.startPreview(autoSample);
    }
    @JavascriptInterface public void autoStopPreview() {
      eng.stopPreview();
      eng.setParams(params);
    }
    @JavascriptInterface public String autoApply() {
      eng.stopPreview();
      if (autoAfter != null) {
        // Cloned so later previews of autoAfter do not share the live object.
        params = autoAfter.clone();
        eng.setParams(params);
        saveParams();
        // Also stores the suggested settings under their own key and marks AUTO SOUND as the
        // current preset.
        prefs.edit().putString("autoParams", params.toJson().toString())
             .putString("preset", "AUTO SOUND").apply();
      }
      return params.toJson().toString();
    }
    @JavascriptInterface public void autoCancel() {
      eng.analyzer = null; eng.stopPreview();
      eng.setParams(params);
    }

    /** Lưu/đọc dữ liệu của trang qua SharedPreferences */
    @JavascriptInterface public String load(String key) { return prefs.getString("ls_" + key, ""); }
    @JavascriptInterface public void save(String key, String v) { prefs.edit().putString("ls_" + key, v).apply(); }

    @JavascriptInterface public void search(final String q) {
      // Views must be created on the main thread, so the overlay is opened from a posted task.
      ui.post(new Runnable() { public void run() { openSearch(q); } });
    }
    @JavascriptInterface public void openUrl(String url) { openExternal(url); }
    @JavascriptInterface public void toast(String m) { MainActivity.this.toast(m); }

    /** Lấy tiêu đề video qua oEmbed của YouTube */
    @JavascriptInterface public String title(String videoId) {
      try {
        String u = "https://www.youtube.com/watch?v=" + videoId;
        // Uses the public oEmbed endpoint, which returns JSON with a "title" field for the given
        // video URL.
        HttpURLConnection c = (HttpURLConnection)
          new URL("https://www.youtube.com/oembed?format=json&url=" + URLEncoder.encode(u, "UTF-8")).openConnection();
        // Each timeout is 6 s, so a slow network can hold the calling script for up to about 12 s
        // before "" is returned.
        c.setConnectTimeout(6000); c.setReadTimeout(6000);
        try (InputStream is = c.getInputStream()) {
          ByteArrayOutputStream bo = new ByteArrayOutputStream();
          byte[] b = new byte[4096]; int n;
          while ((n = is.read(b)) > 0) bo.write(b, 0, n);
          // Any network, HTTP or parse failure yields an empty title rather than an error.
          return new JSONObject(bo.toString("UTF-8")).optString("title", "");
        } finally { c.disconnect(); }
      } catch (Exception e) { return ""; }
    }

    /** Khóa/mở xoay ngang */
    @JavascriptInterface public void landscape(boolean on) {
      final int o = on ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
      // Orientation changes are posted because bridge calls do not arrive on the main thread.
      ui.post(new Runnable() { public void run() { setRequestedOrientation(o); } });
    }
  }
}
