/*
 * The signal-processing modules that VocalChain strings together and AutoSound analyses with.
 * Every process() takes and returns one sample and runs on the audio thread: nothing allocates
 * there, and the only FFT-sized work (pitch tracking, howl detection) runs once per hop of samples.
 * Filters are RBJ-cookbook biquads; set() only recomputes coefficients when a value changed, so
 * calling it once per block for every filter stays cheap and keeps the filter state.
 */
package vn.torvatec.karaoke;

import java.util.Arrays;

/**
 * Các khối xử lý tín hiệu: lọc, cổng, nén, de-esser, màu giọng, chỉnh cao độ,
 * echo, reverb, limiter và chống hú.
 */
public final class Dsp {
    private Dsp() {}

    static float clamp(float v, float lo, float hi) { return v < lo ? lo : v > hi ? hi : v; }

    /** dB → hệ số tuyến tính: 0 dB = 1, -6 dB ≈ 0.5. */
    static float toGain(float dB) { return (float) Math.pow(10.0, dB / 20.0); }

    static float toDb(float lin) { return (float) (20.0 * Math.log10(lin + 1e-9)); }

    /** FFT phức tại chỗ (radix-2), độ dài là lũy thừa của 2; bin k ứng với k·rate/N. */
    static void fft(float[] re, float[] im) {
        int n = re.length;
        for (int i = 1, j = 0; i < n; i++) {
            int bit = n >> 1;
            for (; (j & bit) != 0; bit >>= 1) j ^= bit;
            j ^= bit;
            if (i < j) {
                float t = re[i]; re[i] = re[j]; re[j] = t;
                t = im[i]; im[i] = im[j]; im[j] = t;
            }
        }
        for (int len = 2; len <= n; len <<= 1) {
            double ang = -2 * Math.PI / len;
            double wr = Math.cos(ang), wi = Math.sin(ang);
            for (int i = 0; i < n; i += len) {
                double cr = 1, ci = 0;
                for (int k = 0; k < len / 2; k++) {
                    int a = i + k, b = a + len / 2;
                    float xr = (float) (re[b] * cr - im[b] * ci), xi = (float) (re[b] * ci + im[b] * cr);
                    re[b] = re[a] - xr; im[b] = im[a] - xi;
                    re[a] += xr; im[a] += xi;
                    double t = cr * wr - ci * wi; ci = cr * wi + ci * wr; cr = t;
                }
            }
        }
    }

    /**
     * Bộ lọc bậc 2. type: 1 cắt trầm, 2 chuông (peaking), 3 kệ trầm, 4 kệ cao, 5 notch,
     * 6 dải thông (0 dB ở tần số giữa, dùng trong DeEsser).
     */
    public static final class Biquad {
        final int type;
        double f = -1, q, gainDb, fs;
        float b0 = 1, b1, b2, a1, a2, z1, z2;

        public Biquad(int type, double f, double q, double gainDb, double fs) {
            this.type = type;
            set(f, q, gainDb, fs);
        }

        public void set(double f, double q, double gainDb, double fs) {
            if (f == this.f && q == this.q && gainDb == this.gainDb && fs == this.fs) return;
            this.f = f; this.q = q; this.gainDb = gainDb; this.fs = fs;
            double w = 2 * Math.PI * Math.min(f, fs * 0.45) / fs, cs = Math.cos(w), sn = Math.sin(w);
            double A = Math.pow(10, gainDb / 40), al = sn / (2 * q);
            double nb0, nb1, nb2, na0, na1, na2;
            switch (type) {
                case 1:
                    nb0 = (1 + cs) / 2; nb1 = -(1 + cs); nb2 = nb0;
                    na0 = 1 + al; na1 = -2 * cs; na2 = 1 - al; break;
                case 3: case 4: {
                    double s = type == 3 ? -1 : 1, r = 2 * Math.sqrt(A) * al;
                    // Low and high shelves differ only in the sign of the cosine terms.
                    nb0 = A * ((A + 1) + s * (A - 1) * cs + r);
                    nb1 = -2 * s * A * ((A - 1) + s * (A + 1) * cs);
                    nb2 = A * ((A + 1) + s * (A - 1) * cs - r);
                    na0 = (A + 1) - s * (A - 1) * cs + r;
                    na1 = 2 * s * ((A - 1) - s * (A + 1) * cs);
                    na2 = (A + 1) - s * (A - 1) * cs - r;
                    break;
                }
                case 5:
                    nb0 = 1; nb1 = -2 * cs; nb2 = 1;
                    na0 = 1 + al; na1 = -2 * cs; na2 = 1 - al; break;
                case 6:
                    nb0 = al; nb1 = 0; nb2 = -al;
                    na0 = 1 + al; na1 = -2 * cs; na2 = 1 - al; break;
                default:
                    nb0 = 1 + al * A; nb1 = -2 * cs; nb2 = 1 - al * A;
                    na0 = 1 + al / A; na1 = -2 * cs; na2 = 1 - al / A;
            }
            b0 = (float) (nb0 / na0); b1 = (float) (nb1 / na0); b2 = (float) (nb2 / na0);
            a1 = (float) (na1 / na0); a2 = (float) (na2 / na0);
        }

        public float process(float x) {
            float y = b0 * x + z1;
            z1 = b1 * x - a1 * y + z2;
            z2 = b2 * x - a2 * y;
            return y;
        }

        void clear() { z1 = z2 = 0; }
    }

    /** Where the parabola through three neighbouring points peaks, from -0.5 to 0.5 around the middle. */
    static double peakOffset(double a, double b, double c) {
        double den = a - 2 * b + c;
        return den != 0 ? 0.5 * (a - c) / den : 0;
    }

    /** Hệ số một cực cho hằng số thời gian ms. */
    static float coef(float ms, float fs) { return (float) (1 - Math.exp(-1.0 / (ms * 0.001 * fs))); }

    /** Làm mượt một tham số: mỗi mẫu tiến về đích {@code t} với hằng số thời gian ms. */
    public static final class Smooth {
        public float t;
        float v;
        final float k;

        public Smooth(float init, float ms, float fs) {
            t = v = init;
            k = coef(ms, fs);
        }

        public float next() { return v += (t - v) * k; }
    }

    /** Cổng chống ồn: dưới ngưỡng thì đóng (giảm ~40 dB), mở nhanh, đóng chậm. */
    public static final class NoiseGate {
        public boolean on;
        public float thrDb = -55;
        float env, g = 1;
        final float envRel, open, close;

        public NoiseGate(float fs) {
            envRel = coef(40, fs); open = coef(1, fs); close = coef(80, fs);
        }

        public float process(float x) {
            if (!on) return x;
            float a = Math.abs(x);
            env = a > env ? a : env + (a - env) * envRel;
            float target = toDb(env) > thrDb ? 1f : 0.01f;
            g += (target - g) * (target > g ? open : close);
            return x * g;
        }
    }

    /** Nén: bộ dò mức có attack/release, giảm theo tỉ lệ trên ngưỡng, rồi bù âm lượng. */
    public static final class Compressor {
        public float thrDb = -18, ratio = 1, makeupDb;
        float env;
        final float att, rel;

        public Compressor(float fs) { att = coef(5, fs); rel = coef(120, fs); }

        public float process(float x) {
            float a = Math.abs(x);
            env += (a - env) * (a > env ? att : rel);
            float over = toDb(env) - thrDb;
            float gr = over > 0 ? over * (1f - 1f / ratio) : 0f;
            return x * toGain(makeupDb - gr);
        }
    }

    /** Khử âm xì: khi dải 5–9 kHz nổi hẳn lên thì hạ riêng dải đó, amount càng lớn hạ càng sâu. */
    public static final class DeEsser {
        public float amount;
        final Biquad bp;
        float envHi, envAll, g = 1;
        final float env, gk;

        public DeEsser(float fs) {
            bp = new Biquad(6, 7000, 1.2, 0, fs);
            env = coef(10, fs); gk = coef(3, fs);
        }

        public float process(float x) {
            // The band in phase with x at 7 kHz, so x - band·k is a dynamic cut around it.
            float band = bp.process(x);
            if (amount <= 0) return x;
            envHi += (Math.abs(band) - envHi) * env;
            envAll += (Math.abs(x) - envAll) * env;
            // The band "stands out" once it carries more than ~30% of the level.
            float over = clamp((envHi / (envAll + 1e-9f) - 0.3f) / 0.4f, 0f, 1f);
            g += (1f - 0.9f * amount * over - g) * gk;
            return x - band * (1f - g);
        }
    }

    /** Màu giọng: rõ & sáng (nhấn 3–4 kHz), ấm (dày 200–300 Hz), mềm (dịu dải chói). */
    public static final class VoiceColor {
        final Biquad presence, air, warm, soft;
        final float fs;
        boolean active;

        public VoiceColor(float fs) {
            this.fs = fs;
            presence = new Biquad(2, 3500, 0.9, 0, fs);
            air = new Biquad(4, 10000, 0.7, 0, fs);
            warm = new Biquad(2, 250, 0.8, 0, fs);
            soft = new Biquad(2, 3000, 0.7, 0, fs);
        }

        public void set(float enhancer, float warmAmt, float softAmt) {
            presence.set(3500, 0.9, 6 * enhancer, fs);
            air.set(10000, 0.7, 3 * enhancer, fs);
            warm.set(250, 0.8, 5 * warmAmt, fs);
            soft.set(3000, 0.7, -6 * softAmt, fs);
            active = enhancer > 0 || warmAmt > 0 || softAmt > 0;
        }

        public float process(float x) {
            if (!active) return x;
            return soft.process(warm.process(air.process(presence.process(x))));
        }
    }

    /**
     * Chỉnh cao độ nhẹ: dò cao độ (YIN trên tín hiệu giảm mẫu 2×, mỗi 1024 mẫu một lần), kéo về
     * nửa cung gần nhất theo amount, tốc độ theo speed, dịch bằng hai đầu đọc đường trễ.
     */
    public static final class PitchCorrector {
        public boolean on;
        public float amount = 0.6f, speed = 0.5f;
        final float fs;
        static final int DMASK = 8191, AN = 1024, HOP = 512, WIN = 512;
        final float[] line = new float[DMASK + 1];
        final float[] an = new float[AN], d = new float[AN / 2];
        int wp, anPos, anCount;
        float half, ratio = 1, target = 1, rk, phase;
        final float L;
        final int minLag, maxLag;

        public PitchCorrector(float fs) {
            this.fs = fs;
            L = Math.min(DMASK - 4, (int) (0.03f * fs));
            minLag = (int) (fs / 2 / 1000);
            maxLag = Math.min(AN - WIN - 2, (int) (fs / 2 / 70));
        }

        public float process(float x) {
            if (!on) return x;
            line[wp & DMASK] = x;
            // Decimated analysis feed: the mean of each sample pair.
            if ((wp & 1) == 1) {
                an[anPos] = (half + x) * 0.5f;
                anPos = (anPos + 1) % AN;
                if (++anCount >= HOP) { anCount = 0; track(); }
            } else half = x;
            ratio += (target - ratio) * rk;
            phase += (1 - ratio) / L;
            // Held at no shift, the taps drift slowly to where one of them carries all the signal.
            if (Math.abs(1 - ratio) < 0.002f) {
                float toward = phase < 0.25f ? 0f : phase < 0.75f ? 0.5f : 1f;
                phase += Math.signum(toward - phase) * Math.min(Math.abs(toward - phase), 0.001f / L);
            }
            phase -= (float) Math.floor(phase);
            float p2 = phase + 0.5f; if (p2 >= 1) p2 -= 1;
            float w1 = (float) Math.sin(Math.PI * phase);
            w1 *= w1;
            float y = w1 * tap(phase * L + 2) + (1 - w1) * tap(p2 * L + 2);
            wp++;
            return y;
        }

        float tap(float delay) {
            float pos = wp - delay;
            int i = (int) Math.floor(pos);
            float fr = pos - i;
            return line[i & DMASK] * (1 - fr) + line[(i + 1) & DMASK] * fr;
        }

        void track() {
            float fd = fs / 2;
            // Speed 1 settles in ~10 ms, speed 0 in ~300 ms; the smoothing runs per input sample.
            rk = coef(10 + 290 * (1 - speed), fs);
            int start = anPos;   // oldest sample of the ring
            double e = 0;
            for (int i = 0; i < WIN; i++) { float v = an[(start + i) % AN]; e += v * v; }
            if (e / WIN < 1e-6) { target = 1; return; }
            double sum = 0;
            int best = -1;
            for (int lag = 1; lag <= maxLag; lag++) {
                double s = 0;
                for (int i = 0; i < WIN; i++) {
                    float dv = an[(start + i) % AN] - an[(start + i + lag) % AN];
                    s += dv * dv;
                }
                sum += s;
                d[lag] = (float) (s * lag / (sum + 1e-20));
            }
            for (int lag = minLag; lag < maxLag; lag++) {
                if (d[lag] < 0.15f) {
                    while (lag + 1 < maxLag && d[lag + 1] < d[lag]) lag++;
                    best = lag;
                    break;
                }
            }
            if (best < 0) { target = 1; return; }
            double lag = best + peakOffset(d[best - 1], d[best], d[best + 1]);
            double cents = 1200 * Math.log(fd / lag / 440.0) / Math.log(2);
            double off = cents - 100 * Math.round(cents / 100);
            target = (float) Math.pow(2, -off * amount / 1200);
        }
    }

    /** Echo: chỉ trả về phần lặp, mỗi lần cách delayMs và nhỏ đi theo feedback. */
    public static final class Echo {
        public float delayMs = 230, feedback = 0.3f;
        final float fs;
        final float[] buf;
        final int mask;
        int wp;

        public Echo(float fs) {
            this.fs = fs;
            int n = 1;
            while (n < fs * 0.65f) n <<= 1;
            buf = new float[n]; mask = n - 1;
        }

        public float process(float x) {
            int d = Math.max(1, Math.min(mask, Math.round(delayMs * fs / 1000f)));
            float y = buf[(wp - d) & mask];
            buf[wp & mask] = x + y * feedback;
            wp++;
            return y;
        }

        public void clear() { Arrays.fill(buf, 0f); }
    }

    /**
     * Reverb kiểu Schroeder/Moorer: pre-delay, 8 comb có lọc tắt dần theo damping và 4 all-pass
     * cho mỗi kênh; kênh phải lệch độ dài để tạo độ rộng.
     */
    public static final class Reverb {
        public float timeS = 1.8f, preDelayMs = 25, damping = 0.45f, width = 0.85f;
        public float outL, outR;
        static final int[] COMB = {1116, 1188, 1277, 1356, 1422, 1491, 1557, 1617};
        static final int[] AP = {556, 441, 341, 225};
        static final int SPREAD = 23;
        final float fs;
        final float[][] comb = new float[16][], ap = new float[8][];
        final int[] combPos = new int[16], apPos = new int[8];
        final float[] combStore = new float[16], combG = new float[16];
        final float[] pre;
        int preW;
        float gTime = -1;

        public Reverb(float fs) {
            this.fs = fs;
            float sc = fs / 44100f;
            for (int i = 0; i < 16; i++) comb[i] = new float[(int) ((COMB[i % 8] + (i >= 8 ? SPREAD : 0)) * sc)];
            for (int i = 0; i < 8; i++) ap[i] = new float[(int) ((AP[i % 4] + (i >= 4 ? SPREAD : 0)) * sc)];
            pre = new float[(int) (fs * 0.16f)];
        }

        public void process(float x) {
            pre[preW] = x;
            int pd = Math.min(pre.length - 1, (int) (preDelayMs * fs / 1000f));
            int r = preW - pd; if (r < 0) r += pre.length;
            float in = pre[r] * 0.05f;
            if (++preW == pre.length) preW = 0;
            // Comb feedback for a 60 dB decay over timeS, recomputed only when timeS changes.
            if (timeS != gTime) {
                gTime = timeS;
                for (int i = 0; i < 16; i++) combG[i] = (float) Math.pow(10, -3.0 * comb[i].length / (timeS * fs));
            }
            float l = 0, rr = 0;
            for (int i = 0; i < 16; i++) {
                float[] b = comb[i];
                float y = b[combPos[i]];
                // The lowpass in the loop eats the highs of the tail as it decays.
                combStore[i] = y * (1 - damping) + combStore[i] * damping;
                b[combPos[i]] = in + combStore[i] * combG[i];
                if (++combPos[i] == b.length) combPos[i] = 0;
                if (i < 8) l += y; else rr += y;
            }
            for (int i = 0; i < 8; i++) {
                float[] b = ap[i];
                float bo = b[apPos[i]];
                float v = i < 4 ? l : rr;
                float y = bo - v;
                b[apPos[i]] = v + bo * 0.5f;
                if (++apPos[i] == b.length) apPos[i] = 0;
                if (i < 4) l = y; else rr = y;
            }
            float w1 = (1 + width) / 2, w2 = (1 - width) / 2;
            outL = l * w1 + rr * w2;
            outR = rr * w1 + l * w2;
        }

        public void clear() {
            for (float[] b : comb) Arrays.fill(b, 0f);
            for (float[] b : ap) Arrays.fill(b, 0f);
            Arrays.fill(pre, 0f);
            Arrays.fill(combStore, 0f);
            outL = outR = 0;
        }
    }

    /** Limiter đỉnh: kéo đỉnh về trần ngay lập tức, nhả chậm. */
    public static final class Limiter {
        public float ceilDb = -1;
        float g = 1;
        final float rel;

        public Limiter(float fs) { rel = coef(150, fs); }

        public float gain(float peak) {
            float ceil = toGain(ceilDb);
            float target = peak > ceil ? ceil / peak : 1f;
            g = target < g ? target : g + (target - g) * rel;
            return g;
        }

        public static float clip(float x, float ceil) { return x > ceil ? ceil : x < -ceil ? -ceil : x; }
    }

    /**
     * Chống hú: phân tích phổ mỗi 1024 mẫu; một tông hẹp nổi hẳn khỏi phổ (không có họa âm) và
     * giữ liền ~110 ms là tiếng hú: đếm, ghi tần số, và đặt một notch hẹp vào đó.
     */
    public static final class AntiFeedback {
        public boolean on;
        public volatile int events;
        public volatile float lastHz;
        public volatile boolean lastSevere;
        static final int N = 2048, HOP = 1024, HOLD = 5, SLOTS = 6;
        final float fs;
        final float[] ring = new float[N], re = new float[N], im = new float[N], win = new float[N];
        final Biquad[] notch = new Biquad[SLOTS];
        final float[] notchHz = new float[SLOTS];
        int pos, count, used, candBin = -1, candHold;

        public AntiFeedback(float fs) {
            this.fs = fs;
            for (int i = 0; i < N; i++) win[i] = (float) (0.5 - 0.5 * Math.cos(2 * Math.PI * i / (N - 1)));
            for (int i = 0; i < SLOTS; i++) notch[i] = new Biquad(5, 1000, 12, 0, fs);
        }

        public float process(float x) {
            if (!on) return x;
            ring[pos] = x;
            pos = (pos + 1) & (N - 1);
            if (++count >= HOP) { count = 0; analyze(); }
            for (int i = 0; i < used; i++) x = notch[i].process(x);
            return x;
        }

        float power(int k) { return re[k] * re[k] + im[k] * im[k]; }

        void analyze() {
            for (int i = 0; i < N; i++) { re[i] = ring[(pos + i) & (N - 1)] * win[i]; im[i] = 0; }
            fft(re, im);
            int lo = (int) (100f * N / fs), hi = Math.min(N / 2 - 2, (int) (8000f * N / fs));
            int k = lo;
            double total = 0;
            for (int i = lo; i <= hi; i++) { float p = power(i); total += p; if (p > power(k)) k = i; }
            double pk = power(k);
            double mean = (total - pk) / (hi - lo);
            // Howl: 20 dB over the mean, and no harmonics at half or twice the frequency.
            boolean tone = Math.sqrt(pk) * 4 / N > 0.01 && pk > 100 * mean
                && power(k / 2) * 100 < pk && (2 * k > hi || power(2 * k) * 100 < pk);
            if (!tone) { candBin = -1; candHold = 0; return; }
            if (Math.abs(k - candBin) > 1) { candBin = k; candHold = 0; return; }
            if (++candHold < HOLD) return;
            candHold = 0;
            float hz = (float) ((k + peakOffset(Math.log(power(k - 1) + 1e-20), Math.log(pk),
                Math.log(power(k + 1) + 1e-20))) * fs / N);
            for (int i = 0; i < used; i++) if (Math.abs(notchHz[i] - hz) < hz * 0.02f) return;
            int slot = used < SLOTS ? used++ : events % SLOTS;
            notchHz[slot] = hz;
            notch[slot].set(hz, 12, 0, fs);
            notch[slot].clear();
            // Hann-windowed sine of amplitude A peaks at (A·N/4)²: severe means louder than -12 dBFS.
            lastSevere = Math.sqrt(pk) * 4 / N > 0.25;
            lastHz = hz;
            events++;
        }
    }
}
