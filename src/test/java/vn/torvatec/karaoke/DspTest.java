/*
 * Drives VocalChain in 192-sample blocks and the separate Dsp modules with steady tones or
 * impulses. Each is judged by RMS ratios over windows placed after the module settles, or where a
 * delayed copy must land. The chain test keeps one VocalChain throughout and changes it only
 * through setParams. Each step therefore starts from the state the previous one left.
 */
package vn.torvatec.karaoke;

import static org.junit.Assert.*;

import org.junit.Test;

/** The vocal chain as AudioEngine runs it, and the rules of the Dsp modules it is built from. */
public class DspTest {
    static final float FS = 48000;

    static float[] tone(double hz, double amp, double seconds) {
        float[] a = new float[(int) (seconds * FS)];
        for (int i = 0; i < a.length; i++) a[i] = (float) (amp * Math.sin(2 * Math.PI * hz * i / FS));
        return a;
    }

    static double rms(float[] a, int from, int to) {
        double s = 0;
        for (int i = from; i < to; i++) s += a[i] * a[i];
        return Math.sqrt(s / (to - from));
    }

    interface Module { float process(float x); }

    /** Output over input level of a steady tone, after the module settled. */
    static double gain(Module m, double hz, double amp) {
        float[] in = tone(hz, amp, 1), out = new float[in.length];
        for (int i = 0; i < in.length; i++) out[i] = m.process(in[i]);
        // Only the second half of the 1 s tone is measured, so attack, release and filter start-up
        // fall outside it.
        return rms(out, in.length / 2, in.length) / rms(in, in.length / 2, in.length);
    }

    /** Runs the chain in blocks of 192 as playLoop does; returns the left channel. */
    static float[] sing(VocalChain c, float[] in) {
        float[] out = new float[in.length];
        for (int b = 0; b < in.length; b += 192) {
            c.applyBlock();
            for (int i = b; i < Math.min(in.length, b + 192); i++) { c.process(in[i]); out[i] = c.outL; }
        }
        return out;
    }

    @Test public void chainSingsWithinTheCeilingEchoesAndMutes() {
        VocalParams p = new VocalParams();
        p.reverbOn = false; p.echoLevel = 1; p.echoFeedback = 0;
        VocalChain c = new VocalChain(FS, p);
        sing(c, new float[(int) (3 * FS)]);                    // past the 3 s soft start
        float[] in = new float[(int) FS];
        // A 20 ms burst (960 samples at 48 kHz) at the start of a 1 s buffer, so the rest holds
        // only what the chain adds.
        System.arraycopy(tone(300, 0.9, 0.02), 0, in, 0, 960);
        float[] out = sing(c, in);
        // dry is the burst itself. gap is 100 to 208 ms, where nothing may sound. echo is 230 to
        // 250 ms, where the repeat of the burst is expected.
        double dry = rms(out, 0, 960), gap = rms(out, 4800, 10000), echo = rms(out, 11040, 12000);
        assertTrue(dry > 0.05 && echo > 0.3 * dry && gap < 0.01 * dry);
        for (float v : sing(c, tone(300, 1.0, 0.5))) assertTrue(Math.abs(v) <= Dsp.toGain(-3) + 1e-6);
        p.avoidDoubleVoice = true;                             // only the echo is left
        c.setParams(p);
        // Half a second of silence lets the previous tone's single echo (feedback 0) die away
        // before the burst is sent again.
        sing(c, new float[(int) (0.5 * FS)]);
        out = sing(c, in);
        assertTrue(rms(out, 480, 960) < 0.05 * dry && rms(out, 11040, 12000) > 0.3 * dry);
        p.muteAll = true;
        c.setParams(p);
        out = sing(c, tone(300, 0.9, 0.5));
        // Silence is required only from 250 ms on, so the output may fade out after muteAll.
        assertEquals(0, rms(out, 12000, out.length), 1e-4);
    }

    @Test public void filtersCutAndMoveWhatTheyName() {
        // Q 0.54 and 1.31 are the two sections of a fourth-order Butterworth. At 30 Hz, about 1.6
        // octaves below 90 Hz, its 24 dB per octave leaves roughly -38 dB, under the 0.02 bound.
        Dsp.Biquad hp1 = new Dsp.Biquad(1, 90, 0.54, 0, FS), hp2 = new Dsp.Biquad(1, 90, 1.31, 0, FS);
        assertTrue(gain(x -> hp2.process(hp1.process(x)), 30, 0.5) < 0.02);
        assertEquals(1, gain(x -> hp2.process(hp1.process(x)), 1000, 0.5), 0.02);
        Dsp.Biquad hum = new Dsp.Biquad(5, 50, 8, 0, FS);
        assertTrue(gain(hum::process, 50, 0.5) < 0.02);
        assertEquals(1, gain(hum::process, 300, 0.5), 0.02);
        Dsp.Biquad low = new Dsp.Biquad(3, 120, 0.7, 6, FS), peak = new Dsp.Biquad(2, 1200, 0.8, -6, FS),
                   high = new Dsp.Biquad(4, 7000, 0.7, 6, FS);
        // +6 dB is a gain of about 2 (10^(6/20) ≈ 1.995), and -6 dB about 0.5.
        assertEquals(2, gain(low::process, 30, 0.1), 0.1);
        assertEquals(1, gain(low::process, 3000, 0.1), 0.03);
        assertEquals(0.5, gain(peak::process, 1200, 0.1), 0.02);
        assertEquals(1, gain(peak::process, 100, 0.1), 0.03);
        assertEquals(2, gain(high::process, 18000, 0.1), 0.1);
        high.set(7000, 0.7, 0, FS);                            // back to flat
        assertEquals(1, gain(high::process, 18000, 0.1), 0.01);
    }

    @Test public void gateCompressorDeEsserAndColour() {
        Dsp.NoiseGate g = new Dsp.NoiseGate(FS);
        g.thrDb = -40;
        // A 0.001 tone peaks at -60 dB, far under the -40 dB threshold. While on is false the gate
        // still passes it exactly.
        assertEquals(1, gain(g::process, 200, 0.001), 0);     // off
        g.on = true;
        assertTrue(gain(g::process, 200, 0.001) < 0.05);
        assertEquals(1, gain(g::process, 200, 0.3), 0.01);
        Dsp.Compressor c = new Dsp.Compressor(FS);
        c.thrDb = -20; c.ratio = 1; c.makeupDb = 0;
        assertEquals(1, gain(c::process, 200, 0.7), 0);
        c.ratio = 4;
        double loud = gain(c::process, 200, 0.7), quiet = gain(c::process, 200, 0.02);
        assertTrue(loud < 0.35 && quiet > 0.95);               // ~17 dB over, 3/4 of it taken off
        c.makeupDb = 6;
        assertEquals(2, gain(c::process, 200, 0.02), 0.05);
        Dsp.DeEsser d = new Dsp.DeEsser(FS);
        assertEquals(1, gain(d::process, 7000, 0.3), 0);
        d.amount = 1;
        assertTrue(gain(d::process, 7000, 0.3) < 0.4);
        assertEquals(1, gain(d::process, 300, 0.3), 0.02);
        Dsp.VoiceColor v = new Dsp.VoiceColor(FS);
        // Each call turns on one of the three amounts: the second lifts 250 Hz, the third cuts 3
        // kHz, and the first lifts 3.5 kHz.
        v.set(0, 0, 0);
        assertEquals(1, gain(v::process, 3500, 0.3), 0);
        v.set(0, 1, 0);
        assertTrue(gain(v::process, 250, 0.1) > 1.5);
        v.set(0, 0, 1);
        assertTrue(gain(v::process, 3000, 0.1) < 0.6);
        v.set(1, 0, 0);
        assertTrue(gain(v::process, 3500, 0.1) > 1.7);
    }

    @Test public void echoAndReverbTailsAndClear() {
        Dsp.Echo e = new Dsp.Echo(FS);
        e.delayMs = 100; e.feedback = 0.5f;
        float[] out = new float[(int) (0.35 * FS)];
        // The input is an impulse at sample 0. The echo outputs only repeats, none at once. The
        // first comes at full level 100 ms (4800 samples) later, then each is halved by the 0.5
        // feedback.
        for (int i = 0; i < out.length; i++) out[i] = e.process(i == 0 ? 1 : 0);
        assertEquals(0, out[0], 0);
        assertEquals(1, out[4800], 0);
        assertEquals(0.5, out[9600], 1e-6);
        assertEquals(0.25, out[14400], 1e-6);
        e.clear();
        // clear empties the delay line, so the 0.125 repeat due at sample 19200 never comes.
        for (int i = 0; i < 20000; i++) assertEquals(0, e.process(0), 0);
        Dsp.Reverb r = new Dsp.Reverb(FS);
        r.preDelayMs = 50;
        double[] tail = new double[2];
        for (float t : new float[]{0.5f, 4f}) {
            r.timeS = t; r.clear();
            double early = 0, late = 0;
            for (int i = 0; i < FS; i++) {
                r.process(i == 0 ? 1 : 0);
                if (i < 2350) early += Math.abs(r.outL);   // inside the 50 ms pre-delay
                if (i > 0.5 * FS) late += r.outL * r.outL;
            }
            assertEquals(0, early, 0);
            tail[t < 1 ? 0 : 1] = late;
        }
        assertTrue(tail[1] > 100 * tail[0]);
        r.clear();
        r.process(0);
        assertEquals(0, r.outL, 0);
        r.width = 1; r.process(1);
        for (int i = 0; i < 10000; i++) r.process(0);
        assertNotEquals(r.outL, r.outR, 1e-9);
    }

    @Test public void limiterHoldsTheCeilingAndReleasesSlowly() {
        Dsp.Limiter l = new Dsp.Limiter(FS);
        l.ceilDb = -6;
        float ceil = Dsp.toGain(-6);
        // A 2.0 peak is pulled to the ceiling in the same call: the returned gain times the input
        // equals 10^(-6/20), about 0.501.
        assertEquals(ceil, 2f * l.gain(2f), 1e-6);
        float g = l.gain(0.1f);
        assertTrue(g < 0.3f);                                  // not all at once
        // One second (48000 calls) at a low level brings the gain back to 1 within 0.001.
        for (int i = 0; i < FS; i++) g = l.gain(0.1f);
        assertEquals(1, g, 1e-3);
        assertEquals(0.5f, Dsp.Limiter.clip(0.7f, 0.5f), 0);
        assertEquals(-0.5f, Dsp.Limiter.clip(-0.7f, 0.5f), 0);
    }

    @Test public void antiFeedbackCatchesAndNotchesAHeldTone() {
        Dsp.AntiFeedback a = new Dsp.AntiFeedback(FS);
        float[] howl = tone(1000, 0.5, 1.5), out = new float[howl.length];
        for (int i = 0; i < howl.length; i++) out[i] = a.process(howl[i]);
        assertEquals(howl[100], out[100], 0);                  // off: unchanged
        a.on = true;
        for (int i = 0; i < howl.length; i++) out[i] = a.process(howl[i]);
        // A steady 1 kHz sine counts as exactly one event, reported near 1000 Hz and severe. Over
        // the last 0.5 s the notch holds it below 5% of its level.
        assertEquals(1, a.events);
        assertEquals(1000, a.lastHz, 5);
        assertTrue(a.lastSevere);
        assertTrue(rms(out, (int) FS, howl.length) < 0.05 * rms(howl, (int) FS, howl.length));
        Dsp.AntiFeedback v = new Dsp.AntiFeedback(FS);       // a sung note has harmonics: no howl
        v.on = true;
        for (int i = 0; i < FS; i++) {
            double s = 0;
            for (int k = 1; k < 6; k++) s += Math.sin(2 * Math.PI * 220 * k * i / FS) / k;
            v.process((float) (0.2 * s));
        }
        assertEquals(0, v.events);
    }

    @Test public void pitchPullsASharpNoteToTheSemitone() {
        Dsp.PitchCorrector p = new Dsp.PitchCorrector(FS);
        // 440 × 2^(40/1200) is about 450.3 Hz.
        float[] in = tone(440 * Math.pow(2, 40 / 1200.0), 0.5, 2);
        assertEquals(in[500], p.process(in[500]), 0);         // off: unchanged
        p.on = true; p.amount = 1; p.speed = 1;
        float[] out = new float[in.length];
        for (int i = 0; i < in.length; i++) out[i] = p.process(in[i]);
        double first = -1, last = 0;
        int n = 0;
        // Counts upward zero crossings in the second second, placing each between samples by
        // linear interpolation. n crossings after the first span n periods. So n/(last-first) is
        // cycles per sample, and times FS it is the frequency.
        for (int i = (int) FS; i < in.length; i++)
            if (out[i - 1] < 0 && out[i] >= 0) { double t = i - out[i] / (out[i] - out[i - 1]); if (first < 0) first = t; else n++; last = t; }
        double cents = 1200 * Math.log(n / (last - first) * FS / 440) / Math.log(2);
        assertEquals(0, cents, 8);
    }

    @Test public void fftFindsASinesBin() {
        // 37 × 48000 / 1024 = 1734.375 Hz fits exactly 37 cycles in 1024 samples, so its energy
        // lands in bin 37.
        float[] re = tone(37 * FS / 1024, 1, 1024.0 / FS), im = new float[1024];
        Dsp.fft(re, im);
        int best = 1;
        for (int k = 1; k < 512; k++) if (re[k] * re[k] + im[k] * im[k] > re[best] * re[best] + im[best] * im[best]) best = k;
        assertEquals(37, best);
        // An unnormalized transform gives a unit sine a magnitude of N/2 = 512 at its bin.
        assertEquals(512, Math.hypot(re[37], im[37]), 0.5);
    }
}
