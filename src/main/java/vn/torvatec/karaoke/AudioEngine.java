/*
 * Runs a full-duplex karaoke path. A recording thread reads 16-bit mono microphone blocks,
 * converts them to floats and hands them to an optional latency test, an optional analyzer and a
 * DriftResampler. A playback thread pulls fixed-size blocks back out of that resampler, can swap
 * them for a preview buffer, runs them through a VocalChain and writes interleaved stereo floats
 * to an AudioTrack. start() builds the recorder, track, chain and resampler and then launches both
 * threads; stop() clears the running flag, waits for the threads and releases the devices. Both
 * loops copy the shared fields into locals on every pass and exit when any of them is null.
 */
package vn.torvatec.karaoke;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Duplex engine: REC (input) thread + PLAY (output) thread joined by a DriftResampler.
 * The input device is pinned when one is picked; the output device follows the system route
 * (track is created without a preferred device).
 */
public final class AudioEngine {
    /**
     * Defaults only; the constructor replaces them with the system's reported output rate and
     * buffer size. The loops size their arrays from fpb once, so change these only while stopped.
     */
    public int sr = 48000;
    public int fpb = 192;

    final Context ctx;
    final AudioManager am;
    AudioRecord rec;
    AudioTrack trk;
    DriftResampler rs;
    public volatile VocalChain chain;

    public volatile AutoSound analyzer;

    volatile boolean running;
    Thread tRec, tPlay;
    /**
     * Kept as a private copy: setParams and getParams both clone, so callers never hold the live
     * object.
     */
    volatile VocalParams params = new VocalParams();
    /**
     * Smoothed ratio of processing time to block duration, updated by playLoop; 1.0 means
     * processing takes as long as the block plays.
     */
    public volatile double cpu;
    /**
     * Each counter has a single writer, the rec or play thread respectively.
     */
    public volatile long recBlocks, playBlocks;
    public String lastError = "";
    public String inName = "", outName = "";
    public int inType, outType;
    /**
     * pickInput compares this against each input's id; when nothing matches, the USB, wired or
     * system-default fallback applies.
     */
    public int preferredInId = -1;          // -1 = auto
    public String source = "";              // UNPROCESSED / VOICE_RECOGNITION

    public AudioEngine(Context c) {
        ctx = c;
        am = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
        // A missing or non-numeric property throws inside parseInt and is ignored, keeping the
        // default.
        try { sr = Integer.parseInt(am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE)); } catch (Exception ignored) {}
        try { fpb = Integer.parseInt(am.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER)); } catch (Exception ignored) {}
        // Rejects zero or negative parsed values, which would break buffer sizing and the
        // millisecond arithmetic in start and playLoop.
        if (sr <= 0) sr = 48000;
        if (fpb <= 0) fpb = 192;
    }

    // ── device enumeration ─────────────────────────────────────────────────
    static String typeName(int t) {
        switch (t) {
            case AudioDeviceInfo.TYPE_BUILTIN_MIC: return "Micro trong máy";
            case AudioDeviceInfo.TYPE_WIRED_HEADSET: return "Tai nghe có mic (dây)";
            case AudioDeviceInfo.TYPE_WIRED_HEADPHONES: return "Tai nghe có dây";
            case AudioDeviceInfo.TYPE_USB_HEADSET: return "Tai nghe USB";
            case AudioDeviceInfo.TYPE_USB_DEVICE: return "Thiết bị USB";
            case AudioDeviceInfo.TYPE_USB_ACCESSORY: return "Phụ kiện USB";
            case AudioDeviceInfo.TYPE_BLUETOOTH_SCO: case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP: return "Bluetooth";
            case AudioDeviceInfo.TYPE_BLE_HEADSET: return "Tai nghe Bluetooth LE";
            case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE: return "Loa thoại";
            case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER: return "Loa điện thoại";
            case AudioDeviceInfo.TYPE_HDMI: return "HDMI";
            default: return "Thiết bị " + t;
        }
    }

    /**
     * Shared by the route ranking, suggestKind and pickInput, so adding a type here changes all
     * three.
     */
    static boolean isUsb(int t) { return t == AudioDeviceInfo.TYPE_USB_HEADSET || t == AudioDeviceInfo.TYPE_USB_DEVICE || t == AudioDeviceInfo.TYPE_USB_ACCESSORY; }
    static boolean isBt(int t) { return t == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || t == AudioDeviceInfo.TYPE_BLE_HEADSET || t == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP || t == AudioDeviceInfo.TYPE_BLE_SPEAKER; }

    /**
     * Output devices skip earpiece, telephony and remote-submix types. A JSON exception is
     * swallowed, so the caller may get a partial or empty object.
     */
    public JSONObject devices() {
        JSONObject o = new JSONObject();
        try {
            JSONArray in = new JSONArray(), out = new JSONArray();
            for (AudioDeviceInfo d : am.getDevices(AudioManager.GET_DEVICES_INPUTS)) {
                JSONObject dev = new JSONObject().put("id", d.getId()).put("type", d.getType())
                    .put("name", typeName(d.getType()) + (d.getProductName() != null ? " – " + d.getProductName() : ""));
                in.put(dev);
            }
            for (AudioDeviceInfo d : am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                int t = d.getType();
                if (t == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE || t == AudioDeviceInfo.TYPE_TELEPHONY || t == AudioDeviceInfo.TYPE_REMOTE_SUBMIX) continue;
                JSONObject dev = new JSONObject().put("id", d.getId()).put("type", t)
                    .put("name", typeName(t) + (d.getProductName() != null ? " – " + d.getProductName() : ""));
                out.put(dev);
            }
            o.put("inputs", in); o.put("outputs", out);
            o.put("suggestKind", suggestKind()); // 0=headphones/Bluetooth,1=speaker,2=usb,4=hdmi
            o.put("activeOut", activeOutputType());
        } catch (Exception ignored) {}
        return o;
    }

    /**
     * Only ranks the attached outputs, because the track is built without a preferred device.
     * Example: with USB and Bluetooth attached, USB wins in either order; with Bluetooth listed
     * before HDMI, Bluetooth wins, since HDMI only replaces the speaker default.
     */
    public int activeOutputType() {
        // wired/USB headset wins at once; otherwise the last USB device, else the first Bluetooth or HDMI, else the speaker
        int best = AudioDeviceInfo.TYPE_BUILTIN_SPEAKER;
        for (AudioDeviceInfo d : am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            int t = d.getType();
            if (t == AudioDeviceInfo.TYPE_WIRED_HEADPHONES || t == AudioDeviceInfo.TYPE_WIRED_HEADSET || t == AudioDeviceInfo.TYPE_USB_HEADSET) return t;
            if (isUsb(t)) best = t;
            if (isBt(t) && best == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) best = t;
            if (t == AudioDeviceInfo.TYPE_HDMI && best == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) best = t;
        }
        return best;
    }

    public int suggestKind() {
        int t = activeOutputType();
        // A USB headset returns 0 here, before the isUsb check below can return 2.
        if (t == AudioDeviceInfo.TYPE_WIRED_HEADPHONES || t == AudioDeviceInfo.TYPE_WIRED_HEADSET || t == AudioDeviceInfo.TYPE_USB_HEADSET || isBt(t)) return 0;
        if (isUsb(t)) return 2;
        if (t == AudioDeviceInfo.TYPE_HDMI) return 4;
        return 1;
    }

    // ── lifecycle ──────────────────────────────────────────────────────────
    AudioDeviceInfo pickInput() {
        // Priority is the preferred id, then the last USB input, then the last wired headset.
        // Built-in and Bluetooth mics are never auto-picked.
        AudioDeviceInfo[] devs = am.getDevices(AudioManager.GET_DEVICES_INPUTS);
        AudioDeviceInfo pref = null, usb = null, wired = null;
        for (AudioDeviceInfo d : devs) {
            if (preferredInId == d.getId()) pref = d;
            if (isUsb(d.getType())) usb = d;
            if (d.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET) wired = d;
        }
        if (pref != null) return pref;
        if (usb != null) return usb;
        if (wired != null) return wired;
        // null → leave default input
        return null;
    }

    /**
     * Synchronized with stop, so two restarts cannot interleave their setup and teardown.
     */
    public synchronized boolean start() {
        // Releases any previous recorder, track and threads before new ones are built.
        stop();
        lastError = "";
        try {
            int minInBytes = AudioRecord.getMinBufferSize(sr, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            // The property is compared as the string "true"; a null or any other value selects
            // voice recognition.
            boolean unproc = "true".equals(am.getProperty(AudioManager.PROPERTY_SUPPORT_AUDIO_SOURCE_UNPROCESSED));
            int src = unproc ? MediaRecorder.AudioSource.UNPROCESSED : MediaRecorder.AudioSource.VOICE_RECOGNITION;
            source = unproc ? "UNPROCESSED" : "VOICE_RECOGNITION";
            rec = new AudioRecord.Builder()
                .setAudioSource(src)
                .setAudioFormat(new AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(sr).setChannelMask(AudioFormat.CHANNEL_IN_MONO).build())
                .setBufferSizeInBytes(Math.max(minInBytes, fpb * 2 * 4)).build();
            // stop() releases the half-built recorder before returning false.
            if (rec.getState() != AudioRecord.STATE_INITIALIZED) { lastError = "Không mở được micro (chưa cấp quyền micro?)"; stop(); return false; }
            AudioDeviceInfo din = pickInput();
            // The preferred device is set after build. inName and inType record what was requested
            // for status display.
            if (din != null) { rec.setPreferredDevice(din); inName = typeName(din.getType()) + (din.getProductName() != null ? " – " + din.getProductName() : ""); inType = din.getType(); }
            else { inName = "Micro trong máy"; inType = AudioDeviceInfo.TYPE_BUILTIN_MIC; }

            int minOutBytes = AudioTrack.getMinBufferSize(sr, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_FLOAT);
            AudioTrack.Builder tb = new AudioTrack.Builder()
                .setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .setFlags(AudioAttributes.FLAG_LOW_LATENCY).build())
                .setAudioFormat(new AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_FLOAT)
                    .setSampleRate(sr).setChannelMask(AudioFormat.CHANNEL_OUT_STEREO).build())
                .setBufferSizeInBytes(Math.max(minOutBytes, fpb * 2 * 4 * 2))
                .setTransferMode(AudioTrack.MODE_STREAM);
            // Called reflectively, so builders without this method are skipped silently.
            try { AudioTrack.Builder.class.getMethod("setPerformanceMode", int.class).invoke(tb, AudioTrack.PERFORMANCE_MODE_LOW_LATENCY); } catch (Exception ignored) {}
            trk = tb.build();
            // A guess from the attached devices, since the track follows the system route.
            outType = activeOutputType();
            outName = typeName(outType);
            chain = new VocalChain(sr, params);
            // Input and output rates are both sr. The third argument is block duration in ms times
            // 1.2 plus 2: at 192 frames and 48000 Hz, 4 ms gives 6.8.
            rs = new DriftResampler(sr, sr, fpb * 1000.0 / sr * 1.2 + 2.0);
            // Set before the threads start; otherwise both loops would see false and exit
            // immediately.
            running = true;
            rec.startRecording();
            trk.play();
            tRec = new Thread(new Runnable() { public void run() { recLoop(); } }, "vk-rec");
            tPlay = new Thread(new Runnable() { public void run() { playLoop(); } }, "vk-play");
            tRec.start(); tPlay.start();
            return true;
        } catch (Exception e) {
            // Some exceptions have no message, so toString keeps lastError non-empty.
            lastError = e.getMessage() == null ? e.toString() : e.getMessage();
            stop(); return false;
        }
    }

    /**
     * Each join waits at most 500 ms, so stop can return while a loop is still finishing.
     */
    public synchronized void stop() {
        running = false;
        try { if (tRec != null) tRec.join(500); } catch (Exception ignored) {}
        try { if (tPlay != null) tPlay.join(500); } catch (Exception ignored) {}
        try { if (rec != null) { rec.stop(); rec.release(); } } catch (Exception ignored) {}
        try { if (trk != null) { trk.pause(); trk.flush(); trk.release(); } } catch (Exception ignored) {}
        // Nulling the fields makes any loop still running break on its next null check.
        rec = null; trk = null; tPlay = null; tRec = null;
    }

    public boolean isRunning() { return running; }

    // ── loops ──────────────────────────────────────────────────────────────
    void recLoop() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        short[] buf = new short[fpb];
        float[] fb = new float[fpb];
        while (running) {
            // Read once into a local so a concurrent stop cannot null the field partway through a
            // pass.
            AudioRecord ar = rec;
            if (ar == null) break;
            int n = ar.read(buf, 0, fpb);
            // Zero or error returns sleep 2 ms rather than spinning.
            if (n <= 0) { try { Thread.sleep(2); } catch (Exception ignored) {} continue; }
            // Scales 16-bit samples into [-1, 1): -32768 becomes -1.0.
            for (int i = 0; i < n; i++) fb[i] = buf[i] / 32768f;
            recBlocks++;
            // The latency test sees raw input before the analyzer and resampler do.
            LatencyTest t = latTest;
            if (t != null) t.onInput(fb, n);
            AutoSound a = analyzer;
            if (a != null) a.add(fb, n);
            DriftResampler r = rs;
            if (r != null) r.write(fb, n);
        }
    }

    /**
     * startPreview publishes preview from another thread; previewPos is advanced only on the play
     * thread, and both change together under previewLock.
     */
    volatile float[] preview; int previewPos;
    final Object previewLock = new Object();

    void playLoop() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        float[] mono = new float[fpb];
        float[] ov = new float[fpb * 2];
        while (running) {
            AudioTrack tr = trk;
            VocalChain c = chain;
            DriftResampler r = rs;
            if (tr == null || c == null || r == null) break;
            long t0 = System.nanoTime();
            // Always fills exactly fpb samples, so the chain gets a full block even when input is
            // short.
            r.read(mono, fpb);
            synchronized (previewLock) {
                float[] pv = preview;
                if (pv != null) {
                    // Preview replaces the mic input. Past its end, zeros pad the block. Example: 500
                    // samples at fpb 192 fill two full blocks, then 116 samples and 76 zeros.
                    for (int i = 0; i < fpb; i++) mono[i] = previewPos < pv.length ? pv[previewPos++] : 0f;
                    if (previewPos >= pv.length) preview = null;
                }
            }
            // Called once per block, before the per-sample processing.
            c.applyBlock();
            LatencyTest t = latTest;
            for (int i = 0; i < fpb; i++) {
                c.process(mono[i]);
                float L = c.outL, R = c.outR;
                if (t != null) L = R = t.outputSample(); // latency test overrides with clean click
                ov[i * 2] = L; ov[i * 2 + 1] = R;
            }
            if (t != null) t.onOutputBlock(fpb);
            // Exponential average with 5% weight. A 192-frame block at 48000 Hz lasts 4 ms, so 1
            // ms of work contributes 0.25. The blocking write is excluded from the timing.
            cpu = 0.95 * cpu + 0.05 * ((System.nanoTime() - t0) / 1e6) / (fpb * 1000.0 / sr);
            // A blocking write paces this loop to the output device.
            tr.write(ov, 0, ov.length, AudioTrack.WRITE_BLOCKING);
            playBlocks++;
        }
    }

    // ── params / status ────────────────────────────────────────────────────
    public void setParams(VocalParams p) { params = p.clone(); VocalChain c = chain; if (c != null) c.setParams(params); }
    public VocalParams getParams() { return params.clone(); }
    public double fillMs() { DriftResampler r = rs; return r == null ? 0 : r.fillMs(); }
    public int underruns() { DriftResampler r = rs; return r == null ? 0 : r.underruns; }
    /**
     * previewPos is reset before the array is published, so playback starts at 0. The chain's
     * tails are cleared.
     */
    public void startPreview(float[] mono) { synchronized (previewLock) { previewPos = 0; preview = mono; } VocalChain c = chain; if (c != null) c.clearTails(); }
    public void stopPreview() { preview = null; VocalChain c = chain; if (c != null) c.clearTails(); }
    public boolean previewPlaying() { return preview != null; }

    // ── latency test ───────────────────────────────────────────────────────
    volatile LatencyTest latTest;

    /**
     * One round waits for 0.6 s of output, emits a 5 ms burst, and times how long the input takes
     * to cross a noise-based threshold. The play thread calls outputSample and onOutputBlock; the
     * rec thread calls onInput.
     */
    final class LatencyTest {
        int rounds; int phase = -1; int outCount; double clickMs = -1; double noise;
        final List<Double> results = new ArrayList<>();
        volatile boolean done; int waitIn; String note = "";
        LatencyTest(int r) { rounds = r; }
        float outputSample() {
            // 5ms 2kHz tone burst
            if (phase < 0 || phase >= sr / 200) { return 0f; }
            // Phase times 4000π divided by sr is a 2 kHz sine, scaled to amplitude 0.35.
            return (float) (Math.sin((float) (phase++) / sr * (4000 * Math.PI)) * 0.35);
        }
        synchronized void onOutputBlock(int n) {
            outCount += n;
            // The burst starts only after more than 0.6 s of output since the last reset. clickMs
            // stamps its start.
            if (phase < 0 && clickMs < 0 && outCount > sr * 0.6) { phase = 0; clickMs = System.nanoTime() / 1e6; waitIn = 0; }
            // After the burst, phase is parked so the output stays silent and the burst cannot
            // retrigger until next() resets it.
            if (phase >= sr / 200) phase = Integer.MAX_VALUE;
        }
        synchronized void onInput(float[] b, int n) {
            if (done) return;
            // Before the click, tracks a peak noise level that decays by 0.9995 per sample.
            if (clickMs < 0) { for (int i = 0; i < n; i++) noise = Math.max(noise * 0.9995, Math.abs(b[i])); return; }
            // Threshold is at least 0.02, or four times the noise; a noise level of 0.01 gives
            // 0.04.
            double thr = Math.max(0.02, noise * 4.0);
            for (int i = 0; i < n; i++) {
                if (Math.abs(b[i]) > thr) {
                    // Back-dates the block's arrival time by the samples from i to the end: i=50,
                    // n=192 at 48000 Hz puts the crossing about 2.96 ms earlier.
                    double nowMs = System.nanoTime() / 1e6 - (n - i) * 1000.0 / sr;
                    double rt = nowMs - clickMs;
                    // Values outside 0.5–900 ms are dropped, but the round still ends.
                    if (rt > 0.5 && rt < 900) results.add(rt);
                    next(); return;
                }
            }
            // More than one second of input with no crossing ends the round and leaves a note.
            if ((waitIn += n) > sr) { note = "Micro không nghe thấy tiếng tách ở một lần đo."; next(); }
        }
        /**
         * Resets the round; done becomes true once every round is used.
         */
        void next() { clickMs = -1; phase = -1; outCount = 0; if (--rounds <= 0) done = true; }
    }

    /**
     * Blocks the caller, polling every 50 ms for up to 18 s while seven rounds run.
     */
    public JSONObject measureLatency() {
        JSONObject o = new JSONObject();
        try {
            if (!running) { o.put("ok", 0).put("note", "Âm thanh chưa chạy"); return o; }
            // Publishing latTest hooks both loops into the test; clearing it later unhooks them.
            LatencyTest t = new LatencyTest(7); latTest = t;
            long start = System.currentTimeMillis();
            while (!t.done && System.currentTimeMillis() - start < 18000) Thread.sleep(50);
            latTest = null;
            List<Double> res = new ArrayList<>(t.results);
            Collections.sort(res);
            o.put("ok", res.size());
            if (!res.isEmpty()) {
                // Upper median for even counts: four results give index 2.
                o.put("median", res.get(res.size() / 2));
                o.put("min", res.get(0)); o.put("max", res.get(res.size() - 1));
            }
            // With no results, the test's own note is used if set, else a default hint. With
            // results, any note is passed through.
            o.put("note", res.isEmpty() ? (t.note.length() > 0 ? t.note : "Micro không thu được tiếng tách. Dùng loa: đặt micro gần loa. Dùng tai nghe: áp tai nghe sát micro.") : t.note);
        } catch (Exception ignored) {}
        return o;
    }
}
