/*
 * Drives MainActivity end to end under Robolectric, reaching the app through the object the page
 * registers as its "VK" JavaScript interface. The checks read JSON strings returned by bridge
 * calls, scripts recorded in Launcher.Page.ran, samples in Speaker.played, the "vk" shared
 * preferences, and shadow state of the WebViews, toasts and intents. Each test calls open() first;
 * reset() clears the static host state before each test, and close() tears the activity down after
 * it. Audio tests give Mic a synthetic voice and then call run(), which spends real time while
 * advancing the looper, so the engine has samples to process.
 */
package vn.torvatec.karaoke;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.view.View;
import android.webkit.WebChromeClient;
import android.widget.Toast;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import host.Launcher;
import host.Mic;
import host.OEmbed;
import host.Speaker;

/** One test per job of the app, through MainActivity and its VK bridge, with the stand-in devices. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Speaker.class, Launcher.Page.class})
public class AppTest {
    ActivityController<MainActivity> ctl;
    MainActivity act;
    MainActivity.Bridge vk;

    // Mic, Speaker and the script log are static and outlive a test, so without this one test's
    // playback would count in the next test's peak() and its scripts in lastJs().
    @Before public void reset() {
        Mic.install(); Mic.feed(null); Mic.loopGain = 0; Speaker.clear(); Launcher.Page.ran.clear();
    }

    // Tests that destroy the activity themselves and do not open it again set ctl to null, so it
    // is not torn down twice.
    @After public void close() { if (ctl != null) ctl.pause().stop().destroy(); }

    /**
     * Opens the app, answers its own request for the microphone (asked once, then remembered) and
     * lets the first device report (800 ms) settle.
     */
    void open(boolean grant) {
        ctl = Robolectric.buildActivity(MainActivity.class).setup();
        act = ctl.get();
        // A request is answered only if one was made; 0 and -1 are
        // PackageManager.PERMISSION_GRANTED and PERMISSION_DENIED.
        if (shadowOf(act).getLastRequestedPermission() != null) {
            String[] asked = shadowOf(act).getLastRequestedPermission().requestedPermissions;
            assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, asked);
            // The callback alone does not change the granted state Robolectric reports, so a grant
            // is also recorded on the application shadow for later permission checks.
            if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
            act.onRequestPermissionsResult(1, asked, new int[]{grant ? 0 : -1});
        }
        vk = (MainActivity.Bridge) shadowOf(act.web).getJavascriptInterface("VK");
        // One second of looper time covers the 800 ms first device report, so its script is
        // already in the log when a test starts.
        ShadowLooper.shadowMainLooper().idleFor(Duration.ofSeconds(1));
    }

    static void idle() { ShadowLooper.shadowMainLooper().idle(); }

    // Each 50 ms step sleeps for real, letting the audio thread work, then advances main-looper
    // time by the same amount. A non-multiple rounds up: 0.33 s gives steps at 330, 280, 230, 180,
    // 130, 80 and 30 ms, which is 7 steps or 350 ms.
    static void run(double seconds) throws InterruptedException {
        for (int ms = (int) (seconds * 1000); ms > 0; ms -= 50) {
            Thread.sleep(50);
            ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(50));
        }
    }

    // Throws if nothing has been recorded yet; the tests read this entry as the latest script sent
    // to the page.
    String lastJs() { return Launcher.Page.ran.get(Launcher.Page.ran.size() - 1); }

    // 48 kHz, harmonics 1 to 7 of 150 Hz at amplitude 1/k, in 1.5 s cycles: scaled by 5000 for the
    // first 1.2 s, then by 60 for the last 0.3 s. The sum of 1/k is about 2.59, so samples stay
    // within about ±12960 and the short cast does not wrap.
    static short[] voice(double seconds) {
        short[] s = new short[(int) (seconds * 48000)];
        for (int i = 0; i < s.length; i++) {
            double t = i / 48000.0, v = 0;
            for (int k = 1; k < 8; k++) v += Math.sin(2 * Math.PI * 150 * k * t) / k;
            s[i] = (short) (v * ((t % 1.5) < 1.2 ? 5000 : 60));
        }
        return s;
    }

    // The largest absolute played value from index fromFloat up to playedLen; returns 0 when
    // fromFloat is at or past playedLen.
    static double peak(int fromFloat) {
        double m = 0;
        for (int i = fromFloat; i < Speaker.playedLen; i++) m = Math.max(m, Math.abs(Speaker.played[i]));
        return m;
    }

    @Test public void openGrantedStartsEngineAndLoadsPage() throws Exception {
        open(true);
        assertTrue(act.eng.isRunning());
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(act.web).getLastLoadDataWithBaseURL();
        assertEquals(MainActivity.BASE, page.baseUrl);
        assertEquals(act.readAsset("app.html"), page.data);
        assertTrue(page.data.contains("function onEngine"));
        assertTrue(lastJs().startsWith("onEngine("));
        // "onEngine(" is 9 characters, so this substring leaves the JSON argument without the
        // closing parenthesis.
        JSONObject info = new JSONObject(lastJs().substring(9, lastJs().length() - 1));
        assertTrue(info.getBoolean("running"));
    }

    // Compares both ways: the page calls no VK method that lacks @JavascriptInterface, and every
    // annotated method is called somewhere in the page. It also checks the page defines the three
    // functions Java calls.
    @Test public void pageHasWhatJavaCallsAndCallsOnlyTheBridge() {
        open(true);
        String html = act.readAsset("app.html");
        for (String f : new String[]{"onEngine", "onStatus", "addFromSearch"}) assertTrue(f, html.contains("function " + f + "("));
        java.util.Set<String> bridge = new java.util.HashSet<>();
        for (java.lang.reflect.Method m : MainActivity.Bridge.class.getMethods())
            if (m.isAnnotationPresent(android.webkit.JavascriptInterface.class)) bridge.add(m.getName());
        java.util.Set<String> called = new java.util.HashSet<>();
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("VK\\.(\\w+)\\(").matcher(html);
        while (m.find()) called.add(m.group(1));
        assertEquals(bridge, called);                          // every job has its control
    }

    @Test public void openRefusedTellsThePage() {
        open(false);
        assertFalse(act.eng.isRunning());
        assertTrue(lastJs().startsWith("onStatus(\"Cần cho phép dùng micro"));
    }

    // First open: a saved master of 1.1 comes back as 0.8, and output kind 4 survives because it
    // is marked manual. close() then ends that activity before the second open(). Second open:
    // unparsable params fall back to defaults, and with kindManual false the kind is reset.
    @Test public void openRestoresSettingsWithMasterCappedAndKeepsManualKind() {
        RuntimeEnvironment.getApplication().getSharedPreferences("vk", 0).edit()
            .putString("params", "{\"master\":1.1,\"echoLevel\":0.6,\"outputKind\":4}").putBoolean("kindManual", true).commit();
        open(true);
        assertEquals(0.8f, act.params.master, 0f);
        assertEquals(0.6f, act.params.echoLevel, 0f);
        assertEquals(4, act.params.outputKind);
        close();
        RuntimeEnvironment.getApplication().getSharedPreferences("vk", 0).edit()
            .putString("params", "{broken").putBoolean("kindManual", false).commit();
        open(true);
        assertEquals(new VocalParams().echoLevel, act.params.echoLevel, 0f);
        assertEquals(1, act.params.outputKind);   // the phone speaker, the only output attached
    }

    // Half a second with no input must play silence; with the voice, output must rise above 0.05
    // but stay under the limiter ceiling as a gain, about 0.891 for -1 dB.
    @Test public void singPlaysTheProcessedMicrophone() throws Exception {
        open(true);
        run(0.5);
        assertEquals(0, peak(0), 1e-3);          // silence in, silence out
        Mic.feed(voice(1.5));
        run(1.5);
        double out = peak(0);
        assertTrue("played " + out, out > 0.05);
        assertTrue(out <= Dsp.toGain(act.eng.chain.lim.ceilDb) + 1e-6);
    }

    // "autoSec" appears only while an AUTO SOUND run is going. After the input stops, the first
    // read is discarded and only the second must show zero input.
    @Test public void metersReportAndReset() throws Exception {
        open(true);
        Mic.feed(voice(1));
        run(0.8);
        JSONObject m = new JSONObject(vk.meters());
        assertTrue(m.getDouble("in") > 0.1);
        assertTrue(m.getDouble("out") > 0);
        assertTrue(m.getBoolean("running"));
        for (String k : new String[]{"clip", "howl", "howlHz", "howlSevere", "fill", "under", "cpu", "preview"}) assertTrue(k, m.has(k));
        assertFalse(m.has("autoSec"));
        Mic.feed(null);
        run(0.3);
        vk.meters();
        assertEquals(0, new JSONObject(vk.meters()).getDouble("in"), 1e-3);
    }

    @Test public void settingsChangeSaveAndComeBack() throws Exception {
        open(true);
        // A gate of -200 dB is stored as -80, and input that is not JSON leaves the params
        // unchanged and returns them as they were.
        JSONObject p = new JSONObject(vk.setParams("{\"echoLevel\":0.5,\"gateDb\":-200}"));
        assertEquals(0.5, p.getDouble("echoLevel"), 1e-6);
        assertEquals(-80, p.getDouble("gateDb"), 1e-6);
        assertEquals(p.toString(), vk.setParams("not json"));
        assertEquals(0.5f, act.eng.getParams().echoLevel, 0f);
        // The next open() builds a new activity, so the echo level must come from what was saved,
        // not from memory.
        ctl.pause().stop().destroy();
        open(true);
        assertEquals(0.5, new JSONObject(vk.info()).getJSONObject("params").getDouble("echoLevel"), 1e-6);
    }

    // 15 presets with a default one; a preset changes sound values but keeps mic gain and master.
    // A preset that sets an output also sets master to 0.7 and marks the kind as manual.
    @Test public void presetsApplyAndKeepPersonalValues() throws Exception {
        open(true);
        assertEquals("Karaoke gia đình", vk.currentPreset());
        assertEquals(15, new org.json.JSONArray(vk.presets()).length());
        vk.setParams("{\"micGainDb\":12,\"master\":0.5}");
        JSONObject p = new JSONObject(vk.applyPreset("Nhạc trẻ"));
        assertEquals(3, p.getDouble("trebleDb"), 0);
        assertEquals(12, p.getDouble("micGainDb"), 0);
        assertEquals(0.5, p.getDouble("master"), 1e-6);
        assertEquals("Nhạc trẻ", vk.currentPreset());
        p = new JSONObject(vk.applyPreset("Hát bằng tai nghe"));   // a preset that sets the output
        assertEquals(0, p.getInt("outputKind"));
        assertEquals(0.7, p.getDouble("master"), 1e-6);
        assertTrue(new JSONObject(vk.info()).getBoolean("kindManual"));
    }

    // Switching manual mode off throws away the chosen kind 4 and uses the suggested kind 1.
    @Test public void outputKindByHandOrSuggested() throws Exception {
        open(true);
        vk.setKind(4, true);
        assertEquals(4, act.eng.getParams().outputKind);
        assertTrue(new JSONObject(vk.info()).getBoolean("kindManual"));
        vk.setKind(4, false);
        assertEquals(1, act.eng.getParams().outputKind);
        assertEquals(1, new JSONObject(vk.devices()).getInt("suggestKind"));
    }

    // A USB device is added as both input and output. No restart script may appear after 700 ms,
    // and exactly one after 900 ms. Then choosing the USB input and restarting adds two more
    // scripts. After the activity is destroyed, a new HDMI output must not start the engine again.
    @Test public void devicesPlugRestartsWithANewSuggestion() throws Exception {
        open(true);
        AudioManager am = act.getSystemService(AudioManager.class);
        AudioDeviceInfo usb = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_USB_DEVICE).build();
        shadowOf(am).addInputDevice(usb, true);
        shadowOf(am).addOutputDevice(usb, true);
        int engines = Launcher.Page.ran.size();
        ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(700));
        assertEquals(engines, Launcher.Page.ran.size());          // not yet: devices settle first
        ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(200));
        assertEquals(engines + 1, Launcher.Page.ran.size());      // one restart for both endpoints
        JSONObject info = new JSONObject(lastJs().substring(9, lastJs().length() - 1));
        assertTrue(info.getBoolean("usbMic"));
        assertEquals(2, info.getJSONObject("params").getInt("outputKind"));
        JSONObject d = new JSONObject(vk.devices());
        assertEquals(AudioDeviceInfo.TYPE_USB_DEVICE, d.getJSONArray("inputs").getJSONObject(0).getInt("type"));
        vk.setInput(usb.getId());
        vk.restart();
        idle();
        assertEquals(engines + 3, Launcher.Page.ran.size());
        assertTrue(act.eng.isRunning());
        ctl.pause().stop().destroy();
        ctl = null;
        shadowOf(am).addOutputDevice(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_HDMI).build(), true);
        ShadowLooper.shadowMainLooper().idleFor(Duration.ofSeconds(1));
        assertFalse(act.eng.isRunning());                       // a closed app stays closed
    }

    // After a 0.3 s settle, the next 0.4 s must be silent. Releasing the emergency puts the start
    // ramp back near 0. The last 9600 played values end about 2.1 s into the feed, inside the
    // second loud stretch from 1.5 to 2.7 s, so they must carry sound again.
    @Test public void emergencyMutesAndComesBack() throws Exception {
        open(true);
        Mic.feed(voice(3));
        run(0.6);
        vk.emergency(true);
        run(0.3);
        int from = Speaker.playedLen;
        run(0.4);
        assertEquals(0, peak(from), 1e-4);
        vk.emergency(false);
        assertEquals(0, act.eng.chain.startRamp, 0.05);
        run(0.8);
        assertTrue(peak(Speaker.playedLen - 9600) > 0.01);
    }

    // -1 means no measurement yet. With half of the output looped back, 7 probes must succeed with
    // a median from 20 to 60 ms, and that median becomes lastLatency.
    @Test public void latencyMeasuredThroughTheLoopback() throws Exception {
        open(true);
        assertEquals(-1f, vk.lastLatency(), 0);
        Mic.loopGain = 0.5f;
        JSONObject r = new JSONObject(vk.latency());
        assertEquals(7, r.getInt("ok"));
        assertTrue(r.getDouble("median") > 20 && r.getDouble("median") < 60);
        assertEquals((float) r.getDouble("median"), vk.lastLatency(), 1e-3);
        Mic.loopGain = 0;
        r = new JSONObject(vk.latency());                       // nothing comes back: no new value
        assertEquals(0, r.getInt("ok"));
        assertTrue(r.getString("note").startsWith("Micro không"));
    }

    // Finishing without a start returns "{}". Six seconds of the 150 Hz voice must give at least 5
    // analysed seconds, a voice type and at least four notes. Preview only sets the meter flag:
    // the engine's high-pass still equals the activity's until autoApply sets 95 Hz and the "AUTO
    // SOUND" preset. autoCancel after applying keeps those values.
    @Test public void autoSoundSuggestsPreviewsAndApplies() throws Exception {
        open(true);
        assertEquals("{}", vk.autoFinish());                   // never started
        vk.autoStart();
        Mic.feed(voice(6));
        run(6.2);
        assertTrue(new JSONObject(vk.meters()).getDouble("autoSec") >= 5);
        JSONObject r = new JSONObject(vk.autoFinish());
        assertTrue(r.toString(), r.getBoolean("ok"));
        assertEquals("giọng nam", r.getString("voiceType"));
        assertTrue(r.getJSONArray("notes").length() >= 4);
        vk.autoPreview(true);
        assertTrue(new JSONObject(vk.meters()).getBoolean("preview"));
        vk.autoStopPreview();
        assertFalse(new JSONObject(vk.meters()).getBoolean("preview"));
        float before = act.params.highPassHz;
        assertEquals(before, act.eng.getParams().highPassHz, 0);
        JSONObject p = new JSONObject(vk.autoApply());
        assertEquals(95, p.getDouble("highPassHz"), 0);
        assertEquals("AUTO SOUND", vk.currentPreset());
        vk.autoCancel();
        assertEquals(95, act.eng.getParams().highPassHz, 0);
    }

    @Test public void pageDataSavedAndLoaded() {
        open(true);
        // A key never saved loads as an empty string.
        assertEquals("", vk.load("queue"));
        vk.save("queue", "[\"abc\"]");
        assertEquals("[\"abc\"]", vk.load("queue"));
    }

    // The search box loads the query; the results page stays inside, other hosts are refused, and
    // a watch link is caught. A visited watch URL adds its 11-character id once and closes the
    // box. After reopening, the short-link form adds the same id again. A shorts path is cut to 11
    // characters: "Zx_-12345678" becomes "Zx_-1234567". Back closes the box without finishing the
    // activity.
    @Test public void searchPicksAVideoAndCloses() {
        open(true);
        vk.search("bolero");
        idle();
        assertEquals(View.VISIBLE, act.searchBox.getVisibility());
        assertTrue(shadowOf(act.searchWeb).getLastLoadedUrl().endsWith("search_query=bolero"));
        android.webkit.WebViewClient c = shadowOf(act.searchWeb).getWebViewClient();
        assertFalse(c.shouldOverrideUrlLoading(act.searchWeb, "https://m.youtube.com/results?search_query=x"));
        assertTrue(c.shouldOverrideUrlLoading(act.searchWeb, "https://ads.example.com/"));
        assertTrue(c.shouldOverrideUrlLoading(act.searchWeb, "https://m.youtube.com/watch?v=aBcDeFgHiJk&t=5"));
        c.doUpdateVisitedHistory(act.searchWeb, "https://m.youtube.com/watch?v=aBcDeFgHiJk", false);
        idle();
        assertEquals(1, Launcher.Page.ran.stream().filter(s -> s.equals("addFromSearch(\"aBcDeFgHiJk\")")).count());
        assertEquals(View.GONE, act.searchBox.getVisibility());
        vk.search("x");
        idle();
        c.doUpdateVisitedHistory(act.searchWeb, "https://youtu.be/aBcDeFgHiJk", false);   // again after reopening
        idle();
        assertEquals("addFromSearch(\"aBcDeFgHiJk\")", lastJs());
        vk.search("z");
        idle();
        assertTrue(c.shouldOverrideUrlLoading(act.searchWeb, "https://m.youtube.com/shorts/Zx_-12345678"));
        idle();
        assertEquals("addFromSearch(\"Zx_-1234567\")", lastJs());
        vk.search("y");
        idle();
        act.onBackPressed();
        assertEquals(View.GONE, act.searchBox.getVisibility());
        assertFalse(act.isFinishing());
    }

    @Test public void titleFromOEmbed() {
        // The title service must start before the app opens; a known id returns its title, and an
        // unknown one returns an empty string.
        assertTrue(OEmbed.start());
        open(true);
        assertEquals("Bolero quê hương – Karaoke tone nam", vk.title("aBcDeFgHiJk"));
        assertEquals("", vk.title("zzzzzzzzzzz"));
    }

    // openUrl fires an ACTION_VIEW intent with the same URL. The page's own WebView refuses
    // in-page navigation to another site and passes it to an intent too.
    @Test public void linksOpenOutside() {
        open(true);
        vk.openUrl("https://www.youtube.com/watch?v=aBcDeFgHiJk");
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("https://www.youtube.com/watch?v=aBcDeFgHiJk", i.getDataString());
        assertTrue(shadowOf(act.web).getWebViewClient().shouldOverrideUrlLoading(act.web, "https://example.com/a"));
        assertEquals("https://example.com/a", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
    }

    @Test public void toastShowsText() {
        open(true);
        vk.toast("Đã thêm");
        idle();
        assertEquals("Đã thêm", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }

    // The fullscreen view is attached to root and forces landscape. The first Back runs the exit
    // callback, detaches the view and clears the orientation; only the second Back finishes the
    // activity.
    @Test public void landscapeAndFullscreenVideo() {
        open(true);
        vk.landscape(true);
        idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, act.getRequestedOrientation());
        vk.landscape(false);
        idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, act.getRequestedOrientation());
        boolean[] left = new boolean[1];
        WebChromeClient chrome = shadowOf(act.web).getWebChromeClient();
        View video = new View(act);
        chrome.onShowCustomView(video, () -> left[0] = true);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, act.getRequestedOrientation());
        assertSame(act.root, video.getParent());
        act.onBackPressed();                                  // Back leaves fullscreen first
        assertTrue(left[0]);
        assertNull(video.getParent());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, act.getRequestedOrientation());
        assertFalse(act.isFinishing());
        act.onBackPressed();
        assertTrue(act.isFinishing());
    }

    // The saved params are removed before stopping, so the settings found afterwards must have
    // been written by the stop itself. Coming back to the foreground must run the engine again and
    // send the page a running onEngine report.
    @Test public void backgroundStopsAndForegroundRestarts() throws Exception {
        open(true);
        vk.setParams("{\"reverbLevel\":0.5}");
        RuntimeEnvironment.getApplication().getSharedPreferences("vk", 0).edit().remove("params").commit();
        ctl.pause().stop();
        assertFalse(act.eng.isRunning());
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("vk", 0).getString("params", "").contains("\"reverbLevel\":0.5"));
        ctl.restart().resume();
        idle();
        assertTrue(act.eng.isRunning());
        assertTrue(lastJs().startsWith("onEngine({\"running\":true"));
    }
}
