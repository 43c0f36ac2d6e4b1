/*
 * The start: stands in for the phone (host) and for the page's script. It boots MainActivity under
 * Robolectric through its real lifecycle, answers MainActivity's own request for RECORD_AUDIO
 * (granted; the setting MIC_PERMISSION=deny refuses it), then reads one command per line from
 * standard input: a VK bridge method and its arguments, or a host action (tap, link, back, stop,
 * start, reopen, plug, unplug, fullscreen, exitfullscreen, wait). After each line it prints what
 * the phone would show: the script that MainActivity ran in the page, toasts, started intents,
 * the requested orientation and whether the search overlay is up. See README.md.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import vn.torvatec.karaoke.MainActivity;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Speaker.class, Launcher.Page.class})
public class Launcher {
    public static void main(String[] args) {
        List<org.junit.runner.notification.Failure> failures = JUnitCore.runClasses(Launcher.class).getFailures();
        for (org.junit.runner.notification.Failure f : failures) System.err.println(f.getTrace());
        System.exit(failures.isEmpty() ? 0 : 1);
    }

    /** The WebView as the host shows it: keeps every script that the app runs in a page. */
    @Implements(WebView.class)
    public static class Page extends ShadowWebView {
        public static final List<String> ran = Collections.synchronizedList(new ArrayList<>());

        @Implementation
        protected void evaluateJavascript(String code, ValueCallback<String> cb) {
            // Unlike a real WebView, Robolectric's shadow only stores the script without running
            // it and never calls cb. This list is what records what the app asked the page to do.
            ran.add(code);
            super.evaluateJavascript(code, cb);
        }
    }

    ActivityController<MainActivity> ctl;
    MainActivity act;
    Application app;
    int jsSeen, toastsSeen;
    String shown = "";
    final Map<String, List<AudioDeviceInfo>> plugged = new HashMap<>();

    @Test public void run() throws Exception {
        Mic.install();
        OEmbed.start();
        app = RuntimeEnvironment.getApplication();
        open();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            try { command(line); } catch (Exception e) { System.out.println("! " + (e.getCause() != null ? e.getCause() : e)); }
            show();
        }
        ctl.pause().stop().destroy();
        show();
    }

    void open() {
        ctl = Robolectric.buildActivity(MainActivity.class).setup();
        act = ctl.get();
        ShadowActivity.PermissionsRequest req = shadowOf(act).getLastRequestedPermission();
        if (req != null) {
            boolean grant = !"deny".equals(System.getenv("MIC_PERMISSION"));
            if (grant) shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
            System.out.println("(asked for " + String.join(", ", req.requestedPermissions) + ": " + (grant ? "granted" : "refused") + ")");
            act.onRequestPermissionsResult(req.requestCode, req.requestedPermissions,
                new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
            shadowOf(app).clearNextStartedActivities();   // the system's permission dialog
        }
        show();
    }

    ViewGroup root() { return (ViewGroup) ((ViewGroup) act.findViewById(android.R.id.content)).getChildAt(0); }
    WebView web() { return (WebView) root().getChildAt(0); }
    LinearLayout overlay() {
        for (int i = 0; i < root().getChildCount(); i++)
            if (root().getChildAt(i) instanceof LinearLayout) return (LinearLayout) root().getChildAt(i);
        return null;
    }

    void command(String line) throws Exception {
        String[] w = line.split("\\s+", 2);
        String rest = w.length > 1 ? w[1] : "";
        switch (w[0]) {
            case "tap": {
                LinearLayout o = overlay();
                if (o == null) { System.out.println("(no search page)"); return; }
                WebView sw = (WebView) o.getChildAt(1);
                WebViewClient c = shadowOf(sw).getWebViewClient();
                if (c.shouldOverrideUrlLoading(sw, rest)) { System.out.println("(search page: navigation blocked)"); return; }
                sw.loadUrl(rest);
                c.doUpdateVisitedHistory(sw, rest, false);
                System.out.println("(search page: loaded " + rest + ")");
                return;
            }
            case "link":
                if (!shadowOf(web()).getWebViewClient().shouldOverrideUrlLoading(web(), rest)) web().loadUrl(rest);
                return;
            case "back":
                act.onBackPressed();
                if (act.isFinishing()) System.out.println("(app closed)");
                return;
            case "stop": ctl.pause().stop(); return;
            case "start": ctl.restart().resume(); return;
            case "reopen":
                ctl.pause().stop().destroy();
                open();
                return;
            case "plug": case "unplug": plug(rest, w[0].equals("plug")); return;
            case "fullscreen":
                shadowOf(web()).getWebChromeClient().onShowCustomView(new View(act),
                    () -> System.out.println("(page: video left fullscreen)"));
                return;
            case "exitfullscreen": shadowOf(web()).getWebChromeClient().onHideCustomView(); return;
            case "wait":
                for (long ms = (long) (Double.parseDouble(rest) * 1000); ms > 0; ms -= 100) {
                    Thread.sleep(Math.min(100, ms));
                    ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(Math.min(100, ms)));
                }
                return;
            default: callBridge(w[0], rest);
        }
    }

    /** Calls VK.name(...) as the page's script would, on a thread of its own. */
    void callBridge(String name, String rest) throws Exception {
        Object vk = shadowOf(web()).getJavascriptInterface("VK");
        Method m = null;
        for (Method x : vk.getClass().getMethods())
            if (x.getName().equals(name) && x.isAnnotationPresent(JavascriptInterface.class)) m = x;
        if (m == null) throw new IllegalArgumentException("no command or VK method " + name);
        Class<?>[] t = m.getParameterTypes();
        Object[] a = new Object[t.length];
        for (int i = 0; i < t.length; i++) {
            String[] s = i == t.length - 1 ? new String[]{rest, ""} : rest.split("\\s+", 2);
            rest = s.length > 1 ? s[1] : "";
            a[i] = t[i] == int.class ? Integer.valueOf(s[0]) : t[i] == boolean.class ? Boolean.valueOf(s[0])
                 : t[i] == float.class ? Float.valueOf(s[0]) : s[0];
        }
        m.setAccessible(true);
        Method call = m;
        Object[] out = new Object[1];
        Exception[] err = new Exception[1];
        Thread th = new Thread(() -> {
            try { out[0] = call.invoke(vk, a); } catch (Exception e) { err[0] = e; }
        }, "JavaBridge");
        th.start();
        th.join();
        if (err[0] != null) throw err[0];
        if (m.getReturnType() != void.class) System.out.println("= " + out[0]);
    }

    void plug(String kind, boolean on) {
        AudioManager am = act.getSystemService(AudioManager.class);
        if (on) {
            int[] types;
            switch (kind) {
                case "usb headset": types = new int[]{AudioDeviceInfo.TYPE_USB_HEADSET}; break;
                case "wired headset": types = new int[]{AudioDeviceInfo.TYPE_WIRED_HEADSET}; break;
                case "headphones": types = new int[]{-AudioDeviceInfo.TYPE_WIRED_HEADPHONES}; break;
                case "usb device": types = new int[]{AudioDeviceInfo.TYPE_USB_DEVICE}; break;
                case "bluetooth": types = new int[]{-AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, AudioDeviceInfo.TYPE_BLUETOOTH_SCO}; break;
                case "hdmi": types = new int[]{-AudioDeviceInfo.TYPE_HDMI}; break;
                default: throw new IllegalArgumentException("kinds: usb headset, wired headset, headphones, usb device, bluetooth, hdmi");
            }
            // A negative type is an output only; a Bluetooth SCO entry is its microphone.
            List<AudioDeviceInfo> devs = new ArrayList<>();
            for (int type : types) {
                boolean outOnly = type < 0, inOnly = type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO;
                AudioDeviceInfo d = AudioDeviceInfoBuilder.newBuilder().setType(Math.abs(type)).build();
                if (!inOnly) shadowOf(am).addOutputDevice(d, true);
                if (!outOnly) shadowOf(am).addInputDevice(d, true);
                devs.add(d);
            }
            plugged.put(kind, devs);
        } else {
            List<AudioDeviceInfo> devs = plugged.remove(kind);
            if (devs == null) throw new IllegalArgumentException(kind + " is not plugged in");
            for (AudioDeviceInfo d : devs) { shadowOf(am).removeOutputDevice(d, true); shadowOf(am).removeInputDevice(d, true); }
        }
        // The person looks at the screen a second later, after the app's 800 ms settling time.
        ShadowLooper.shadowMainLooper().idleFor(Duration.ofSeconds(1));
    }

    /** Prints what changed on the phone since the last line. */
    void show() {
        ShadowLooper.shadowMainLooper().idle();
        while (jsSeen < Page.ran.size()) System.out.println("page: " + Page.ran.get(jsSeen++));
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; )
            System.out.println("intent: " + i.getAction() + " " + i.getDataString());
        LinearLayout o = overlay();
        int or = act.getRequestedOrientation();
        String now = "screen: " + (or == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED ? "any orientation"
            : or == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE ? "landscape" : "orientation " + or)
            + ", search overlay " + (o != null && o.getVisibility() == View.VISIBLE ? "shown" : "hidden");
        if (!now.equals(shown)) System.out.println(shown = now);
    }
}
