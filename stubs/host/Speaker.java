/*
 * Stand-in for the phone's speaker (the device is not rebuilt): a Robolectric shadow of
 * AudioTrack's float write. What the app plays is paced like a device (a block of n frames takes
 * n/sr of real time), kept for the microphone stand-in's loopback, kept in memory for tests
 * (played), and written as 16-bit stereo to the WAV file named by the setting SPEAKER.
 */
package host;

import android.media.AudioTrack;

import java.io.IOException;
import java.io.RandomAccessFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

@Implements(AudioTrack.class)
public class Speaker extends ShadowAudioTrack {
    static final int RING = 1 << 17;
    static final float[] ring = new float[RING];
    static final long[] ringSlot = new long[RING];
    /** Everything played since clear(), interleaved stereo, up to 30 s at 48 kHz (tests). */
    public static final float[] played = new float[48000 * 2 * 30];
    public static volatile int playedLen;
    static final String FILE = System.getenv("SPEAKER");
    static RandomAccessFile wav;
    static long wavBytes;

    @RealObject AudioTrack track;
    Mic.Clock clock;

    @Implementation
    protected int native_write_float(float[] data, int off, int size, int format, boolean blocking) {
        int ch = track.getChannelCount(), frames = size / ch;
        if (clock == null) clock = new Mic.Clock(track.getSampleRate());
        // The device queues one block ahead: this block starts playing at the clock's slot.
        long start = clock.slot;
        synchronized (ring) {
            for (int i = 0; i < frames; i++) {
                float l = data[off + i * ch], r = data[off + i * ch + ch - 1];
                int k = (int) ((start + i) & (RING - 1));
                ring[k] = (l + r) * 0.5f; ringSlot[k] = start + i;
                if (playedLen + 2 <= played.length) { played[playedLen] = l; played[playedLen + 1] = r; playedLen += 2; }
            }
        }
        toWav(data, off, frames, ch, track.getSampleRate());
        clock.advance(frames);
        return size;
    }

    /** What the speaker played at this slot of the shared clock, or 0. */
    static float heard(long slot) {
        synchronized (ring) {
            int k = (int) (slot & (RING - 1));
            return ringSlot[k] == slot ? ring[k] : 0f;
        }
    }

    public static synchronized void clear() { playedLen = 0; }

    static synchronized void toWav(float[] data, int off, int frames, int ch, int sr) {
        if (FILE == null || FILE.isEmpty()) return;
        try {
            if (wav == null) {
                wav = new RandomAccessFile(FILE, "rw");
                wav.setLength(0);
                wav.write(new byte[44]);
            }
            byte[] b = new byte[frames * 4];
            for (int i = 0; i < frames; i++)
                for (int c = 0; c < 2; c++) {
                    int v = Math.round(Math.max(-1f, Math.min(1f, data[off + i * ch + Math.min(c, ch - 1)])) * 32767f);
                    b[i * 4 + c * 2] = (byte) v; b[i * 4 + c * 2 + 1] = (byte) (v >> 8);
                }
            wav.seek(44 + wavBytes);
            wav.write(b);
            wavBytes += b.length;
            writeHeader(wav, wavBytes, 2, sr);
        } catch (IOException e) {
            System.err.println("speaker stand-in: " + e.getMessage());
        }
    }

    static void writeHeader(RandomAccessFile f, long dataBytes, int ch, int sr) throws IOException {
        java.nio.ByteBuffer h = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        h.putInt(0x46464952).putInt((int) (36 + dataBytes)).putInt(0x45564157)      // RIFF, WAVE
         .putInt(0x20746d66).putInt(16).putShort((short) 1).putShort((short) ch)    // fmt, PCM
         .putInt(sr).putInt(sr * ch * 2).putShort((short) (ch * 2)).putShort((short) 16)
         .putInt(0x61746164).putInt((int) dataBytes);                               // data
        f.seek(0);
        f.write(h.array());
    }
}
