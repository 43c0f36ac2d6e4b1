/*
 * Feeds AutoSound synthetic sung takes and checks its pitch and level analysis. It also checks the
 * settings that AutoSound.suggest derives from that analysis. suggest returns them as a new
 * VocalParams and leaves the one passed in unchanged.
 */
package vn.torvatec.karaoke;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The AUTO SOUND analysis of a sung take and the settings it suggests. */
public class AutoSoundTest {
    /**
     * Builds a 48 kHz take of seven harmonics at 1/k amplitude, all passed in one add call. It
     * runs in 1.5 s cycles: 1.2 s of singing at amp, then 0.3 s near silence at 0.002.
     */
    static AutoSound take(double seconds, double hz, double amp) {
        AutoSound a = new AutoSound();
        float[] x = new float[(int) (seconds * 48000)];
        for (int i = 0; i < x.length; i++) {
            double t = i / 48000.0, v = 0;
            for (int k = 1; k < 8; k++) v += Math.sin(2 * Math.PI * hz * k * t) / k;
            x[i] = (float) (v * ((t % 1.5) < 1.2 ? amp : 0.002));
        }
        a.add(x, x.length);
        return a;
    }

    @Test public void refusesShortOrSilentTakes() {
        AutoSound.Result r = take(4, 150, 0.2).analyze();
        assertFalse(r.ok);
        assertTrue(r.error.contains("quá ngắn"));
        // With amp 0 only the 0.002 pauses remain, so the 8 s take is long enough but too quiet to
        // hear.
        r = take(8, 150, 0).analyze();
        assertFalse(r.ok);
        assertTrue(r.error.startsWith("Chưa nghe rõ"));
    }

    @Test public void findsTheVoiceAndSuggestsFromIt() {
        AutoSound.Result r = take(8, 150, 0.2).analyze();
        assertTrue(r.ok);
        assertEquals(150, r.f0, 3);
        assertEquals("giọng nam", r.voiceType);
        assertEquals("giọng nữ cao", take(8, 300, 0.2).analyze().voiceType);
        VocalParams cur = new VocalParams();
        List<String> notes = new ArrayList<>();
        VocalParams s = AutoSound.suggest(cur, r, notes);
        assertEquals(95, s.highPassHz, 0);                     // 0.62 × 150, to 5 Hz
        assertEquals(Math.round(Math.min(-18 - r.voiceDb, -3 - r.peakDb)), s.micGainDb, 0);
        assertEquals(90, cur.highPassHz, 0);                   // the current settings stay
        assertFalse(notes.stream().anyMatch(n -> n.startsWith("⚠")));
        AutoSound.Result loud = take(8, 150, 0.6).analyze();
        assertTrue(loud.clip > 0);
        notes.clear();
        AutoSound.suggest(cur, loud, notes);
        assertTrue(notes.stream().anyMatch(n -> n.startsWith("⚠ Micro bị quá tải")));
    }

    @Test public void analysesATakeAtALowerRate() {
        // rate is set after add and still takes effect, so analyze reads it when it runs. 160000
        // samples at 16000 per second give the 10 s.
        AutoSound a = take(10 / 3.0, 450, 0.2);               // read at 16 kHz: 10 s sung at 150 Hz
        a.rate = 16000;
        AutoSound.Result r = a.analyze();
        assertTrue(r.ok);
        assertEquals("giọng nam", r.voiceType);
    }
}
