package vn.torvatec.karaoke;

import static org.junit.Assert.*;

import org.junit.Test;

/** The ring buffer between the record and play threads. */
public class ResamplerTest {
    @Test public void primesPassesUnderrunsAndJumpsOnOverrun() {
        DriftResampler r = new DriftResampler(48000, 48000, 10);   // target 480 samples
        float[] in = new float[192], out = new float[192];
        for (int i = 0; i < 192; i++) in[i] = i / 192f;
        r.write(in, 192);
        r.read(out, 192);
        assertEquals(0, out[100], 0);                          // silence until the target is buffered
        for (int k = 0; k < 3; k++) r.write(in, 192);
        r.read(out, 192);
        assertEquals(in[10], out[10], 0.02);                   // the same samples, one clock
        assertEquals(0, r.underruns);
        for (int k = 0; k < 4; k++) r.read(out, 192);
        assertEquals(1, r.underruns);
        assertEquals(0, out[191], 0);
        r.read(out, 192);
        assertEquals(1, r.underruns);                          // re-primes: one count, not one per read
        for (int k = 0; k < 40; k++) r.write(in, 192);
        r.read(out, 192);
        assertEquals(1, r.overruns);
        assertEquals(10 - 192 * 1000.0 / 48000, r.fillMs(), 1);
    }
}
