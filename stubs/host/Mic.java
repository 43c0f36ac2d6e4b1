/*
 * Stand-in for the phone's microphone (the device is not rebuilt): every AudioRecord that the app
 * opens reads 16-bit mono samples from the WAV file named by the setting MIC (silence without one,
 * and after its end; at the file's own rate, taken as the app's), paced like a device: a block of
 * n samples takes n/sr of real time. With the setting LOOPBACK (a gain, e.g. 0.3) it also hears
 * what the speaker stand-in played LOOPBACK_MS (default 20) earlier, as a phone's microphone hears
 * its own speaker.
 */
package host;

import android.media.AudioRecord;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.locks.LockSupport;

import org.robolectric.shadows.ShadowAudioRecord;

public final class Mic implements ShadowAudioRecord.AudioRecordSource {
    /** What the singer sings, read from the start once and then silence. */
    public static volatile short[] input = load(System.getenv("MIC"));
    public static volatile int pos;
    public static volatile float loopGain = parse(System.getenv("LOOPBACK"), 0f);
    public static volatile float loopMs = parse(System.getenv("LOOPBACK_MS"), 20f);

    final Clock clock;

    Mic(int sr) { clock = new Clock(sr); }

    /** One paced source per AudioRecord for its whole life (the shadow asks on every read). */
    static final Map<AudioRecord, Mic> mics = Collections.synchronizedMap(new WeakHashMap<>());

    public static void install() {
        ShadowAudioRecord.setSourceProvider(rec -> mics.computeIfAbsent(rec, r -> new Mic(r.getSampleRate())));
    }

    /** Feeds these samples from now on (tests). */
    public static void feed(short[] samples) { pos = 0; input = samples; }

    @Override public int readInShortArray(short[] buf, int off, int n, boolean blocking) {
        long slot = clock.slot;
        short[] in = input;
        for (int i = 0; i < n; i++) {
            float v = in != null && pos < in.length ? in[pos++] / 32768f : 0f;
            if (loopGain > 0) v += loopGain * Speaker.heard(slot + i - (long) (loopMs * clock.sr / 1000));
            buf[off + i] = (short) Math.max(-32768, Math.min(32767, Math.round(v * 32768f)));
        }
        clock.advance(n);
        return n;
    }

    static float parse(String s, float def) {
        try { return s == null || s.isEmpty() ? def : Float.parseFloat(s); } catch (NumberFormatException e) { return def; }
    }

    /** Reads a 16-bit PCM WAV file (its first channel); null without a name. */
    static short[] load(String name) {
        if (name == null || name.isEmpty()) return null;
        try {
            ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(Paths.get(name))).order(ByteOrder.LITTLE_ENDIAN);
            int channels = 1, bits = 16;
            b.position(12);
            while (b.remaining() >= 8) {
                int id = b.getInt(), len = b.getInt();
                int p = b.position();
                if (id == 0x20746d66) {                   // "fmt "
                    channels = b.getShort(p + 2); bits = b.getShort(p + 14); b.position(p + len);
                } else if (id == 0x61746164) {            // "data"
                    if (bits != 16) throw new IOException("only 16-bit PCM");
                    int frames = Math.min(len, b.remaining()) / (2 * channels);
                    short[] s = new short[frames];
                    for (int i = 0; i < frames; i++) s[i] = b.getShort(b.position() + i * 2 * channels);
                    return s;
                } else b.position(p + len + (len & 1));
            }
            throw new IOException("no data chunk");
        } catch (IOException e) {
            System.err.println("microphone stand-in: cannot read " + name + ": " + e.getMessage());
            return null;
        }
    }

    /** Real-time pacing on one epoch shared with the speaker, counted in samples ("slots"). */
    static final class Clock {
        static final long EPOCH = System.nanoTime();
        final int sr;
        long slot;

        Clock(int sr) { this.sr = sr; slot = now(); }

        long now() { return (System.nanoTime() - EPOCH) * sr / 1_000_000_000L; }

        /** Waits until n more samples' time has passed; after a long stall it starts afresh. */
        void advance(int n) {
            slot += n;
            long ahead = slot - now();
            if (ahead < -sr / 10) slot = now();
            else if (ahead > 0) LockSupport.parkNanos(ahead * 1_000_000_000L / sr);
        }
    }
}
