/*
 * Records a sung test take and turns it into suggested microphone settings. add() appends incoming
 * samples and updates a decaying peak for the level meter. analyze() works on a copy of the take:
 * it measures level per frame, finds the frames that contain voice, compares band energies using
 * an FFT and estimates the median pitch, all in one Result. suggest() maps a successful Result
 * onto a clone of the current VocalParams, adds one note per decision and clamps the result.
 */
package vn.torvatec.karaoke;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Tự động tinh chỉnh âm: thu vài giây giọng hát thử, phân tích rồi đề xuất bộ
 * tham số micro.
 *
 * <p>{@link #add} gom mẫu và theo dõi mức đỉnh trong lúc thu; {@link #analyze}
 * đo trên bản thu:</p>
 * <ul>
 *   <li>cao độ trung bình (ước lượng bằng autocorrelation) → loại giọng;</li>
 *   <li>mức tín hiệu lớn nhất/thường/nhỏ, % khung có tiếng, tạp âm nền;</li>
 *   <li>phổ năng lượng theo dải → độ lệch so với dải 500–2000 Hz;</li>
 *   <li>chênh lệch to/nhỏ → dải động.</li>
 * </ul>
 * <p>{@link #suggest} dựng bộ {@link VocalParams} phù hợp và liệt kê lý do từng
 * gợi ý (kèm cảnh báo nếu micro bị quá tải).</p>
 */
public final class AutoSound {

    /** Tối đa 36 s ở 48 kHz. */
    private static final int CAPACITY = 48000 * 36;

    /**
     * Sample rate used to convert between samples, seconds, FFT bins and pitch lags; the buffer
     * capacity stays fixed at 36 s worth of 48 kHz samples whatever this is set to.
     */
    public int rate = 48000;
    float[] buf = new float[CAPACITY];
    /**
     * Number of valid samples in buf; it only grows, so a take cannot be shortened through this
     * class.
     */
    int len = 0;
    /** Đỉnh tín hiệu gần nhất (theo dõi nhanh trong lúc thu), dùng để vẽ VU. */
    public volatile float lastPeak = 0f;

    /** Nối thêm {@code n} mẫu vào bản thu (bỏ phần vượt dung lượng) và cập nhật đỉnh. */
    public synchronized void add(float[] x, int n) {
        float peak = 0;
        // Once len reaches capacity the remaining input is silently dropped, but the peak still
        // reflects only the samples actually stored.
        for (int i = 0; i < n && len < buf.length; i++) {
            buf[len++] = x[i];
            float av = Math.abs(x[i]);
            if (av > peak) peak = av;
        }
        // With no louder block arriving, the meter falls by 20% per call, e.g. 0.5 → 0.4 → 0.32,
        // giving a hold-and-release display.
        lastPeak = Math.max(peak, lastPeak * 0.8f); // giữ đỉnh + rã nhả
    }

    /**
     * Returns a snapshot so analysis can run while add() keeps recording.
     */
    public synchronized float[] samples() {
        return Arrays.copyOf(buf, len);
    }

    public synchronized double seconds() {
        return len / (double) rate;
    }

    /** Kết quả phân tích (cách dB: mức số, 0 = trần kỹ thuật). */
    public static final class Result {
        public double seconds;
        public double peakDb, voiceDb /* mức hát thường */, noiseDb, quietDb;
        public double voicedPct, clip;        // % khung có tiếng; số mẫu cháy đỉnh
        public double f0;                     // cao độ trung bình đoạn có hát
        public String voiceType = "";         // nam trầm / nam / nữ / nữ cao
        public double lowRel, lowMidRel, presRel, airRel, sibRel;
        // năng lượng dải so với dải 500–2000 Hz (dB tương đối; âm = lõm, dương = nhô)
        public boolean ok;
        public String error = "";
    }

    /**
     * Phân tích bản thu: trả về các chỉ số đo ({@link Result}); khi bản thu quá
     * ngắn hoặc không nghe rõ giọng thì {@code ok} là {@code false} và
     * {@code error} chứa thông báo.
     */
    public Result analyze() {
        float[] a = samples();
        Result r = new Result();
        r.seconds = a.length / (double) rate;
        // Five seconds is the minimum; below it only seconds and error are filled, and ok stays
        // false.
        if (r.seconds < 5) {
            r.error = "Bản hát thử quá ngắn (cần ít nhất 5 giây, nên 15–30 giây).";
            return r;
        }
        final int FRAME = 2048;       // ~43 ms @48k
        final int HOP = FRAME / 2;
        // 512 samples after 4× decimation span exactly one 2048-sample frame, so pitch detection
        // reads no further than the frame does.
        final int DECIMATED_LEN = 512;

        // Frames overlap by half: a 10 s take at 48 kHz gives (480000 − 2048) / 1024 = 466 frames.
        int nf = (a.length - FRAME) / HOP;
        double[] rmsDb = new double[nf];
        int clip = 0;
        double peak = 0;
        for (float v : a) {
            double av = Math.abs(v);
            // Any sample at or above 0.98 full scale counts as clipped; suggest() only checks
            // whether this count is non-zero.
            if (av >= 0.98) clip++;
            if (av > peak) peak = av;
        }
        for (int f = 0; f < nf; f++) {
            double s = 0;
            for (int i = 0; i < FRAME; i++) {
                double v = a[f * HOP + i];
                s += v * v;
            }
            // The 1e-12 floor keeps log10 finite, so a digitally silent frame reads −120 dB
            // instead of −infinity.
            rmsDb[f] = 10 * Math.log10(s / FRAME + 1e-12);
        }
        double[] sorted = rmsDb.clone();
        Arrays.sort(sorted);
        // The quietest 10% of frames are taken as background noise; with 466 frames this is
        // sorted[46].
        r.noiseDb = sorted[(int) (sorted.length * 0.10)];
        double gate = r.noiseDb + 12; // khung có tiếng = cao hơn nền 12 dB
        List<Integer> voiced = new ArrayList<>();
        for (int f = 0; f < nf; f++)
            if (rmsDb[f] > gate && rmsDb[f] > -70) voiced.add(f);
        r.voicedPct = 100.0 * voiced.size() / nf;
        r.peakDb = 20 * Math.log10(peak + 1e-12);
        r.clip = clip;
        // At 48 kHz this requires 140 voiced frames, about 3 s of singing, before anything else is
        // measured.
        if (voiced.size() < rate * 3 / HOP) {
            r.error = "Chưa nghe rõ giọng hát (giọng quá nhỏ hoặc micro chưa bật). "
                    + "Hãy hát gần micro hơn rồi thử lại.";
            return r;
        }
        // mức hát thường = P90 của khung có tiếng; mức nhỏ = P30
        double[] vd = new double[voiced.size()];
        for (int i = 0; i < vd.length; i++) vd[i] = rmsDb[voiced.get(i)];
        Arrays.sort(vd);
        // The loud reference is the 90th percentile and the quiet one the 30th, which keeps single
        // spikes and pauses from skewing either value.
        r.voiceDb = vd[(int) (vd.length * 0.90)];
        r.quietDb = vd[(int) (vd.length * 0.30)];

        // ---- phổ năng lượng theo dải (chỉ trên khung có tiếng, cửa sổ Hann) --
        final int N = FRAME;
        float[] win = new float[N];
        for (int i = 0; i < N; i++) win[i] = (float) (0.5 - 0.5 * Math.cos(2 * Math.PI * i / (N - 1)));
        double[] E = new double[N / 2];
        float[] re = new float[N], im = new float[N];
        // The stride caps the spectrum at roughly 400 frames however long the take is.
        int stride = Math.max(1, voiced.size() / 400);
        for (int vi = 0; vi < voiced.size(); vi += stride) {
            int off = voiced.get(vi) * HOP;
            for (int i = 0; i < N; i++) {
                re[i] = a[off + i] * win[i];
                im[i] = 0;
            }
            Dsp.fft(re, im);
            // Bin 0 (DC) is skipped and power is summed across frames, so only the ratios between
            // bands matter, not the absolute scale.
            for (int k = 1; k < N / 2; k++) E[k] += re[k] * re[k] + im[k] * im[k];
        }
        // Every band is expressed in dB relative to 500–2000 Hz, so overall loudness cancels out
        // and only the tonal balance remains.
        r.lowRel = band(E, N, 90, 250) - band(E, N, 500, 2000);
        r.lowMidRel = band(E, N, 250, 500) - band(E, N, 500, 2000);
        r.presRel = band(E, N, 2000, 5000) - band(E, N, 500, 2000);
        r.airRel = band(E, N, 5000, 10000) - band(E, N, 500, 2000);
        r.sibRel = band(E, N, 5500, 9000) - band(E, N, 500, 2000);

        // ---- cao độ trung bình (autocorrelation trên tín hiệu giảm mẫu 4×) --------------
        List<Double> pitches = new ArrayList<>();
        stride = Math.max(1, voiced.size() / 300);
        for (int vi = 0; vi < voiced.size(); vi += stride) {
            int off = voiced.get(vi) * HOP;
            float[] d = new float[DECIMATED_LEN];
            for (int i = 0; i < DECIMATED_LEN; i++)
                d[i] = (a[off + i * 4] + a[off + i * 4 + 1] + a[off + i * 4 + 2] + a[off + i * 4 + 3]) * 0.25f;
            double fs2 = rate / 4.0;
            // At 12 kHz the lags run from 20 (600 Hz) to 171 (about 70 Hz); the cap of 256 keeps i
            // + lag inside d.
            int lagMin = (int) (fs2 / 600), lagMax = (int) (fs2 / 70);
            lagMax = Math.min(lagMax, DECIMATED_LEN / 2);
            double r0 = 0;
            // The correlation window is 512 − lagMax samples, the same for every lag, so scores
            // for different lags can be compared.
            for (int i = 0; i < DECIMATED_LEN - lagMax; i++) r0 += d[i] * d[i];
            double best = 0;
            int bestLag = -1;
            for (int lag = lagMin; lag <= lagMax; lag++) {
                double c = 0, rl = 0;
                for (int i = 0; i < DECIMATED_LEN - lagMax; i++) {
                    c += d[i] * d[i + lag];
                    rl += d[i + lag] * d[i + lag];
                }
                // Normalising by both energies limits the score to about ±1, independent of
                // loudness; the small constant prevents 0/0.
                double nc = c / Math.sqrt(rl * r0 + 1e-20);
                if (nc > best) {
                    best = nc;
                    bestLag = lag;
                }
            }
            // Only clearly periodic frames (score above 0.6) count; for example, best lag 100
            // gives 12000 / 100 = 120 Hz.
            if (bestLag > 0 && best > 0.60) pitches.add(fs2 / bestLag);
        }
        if (pitches.size() > 5) {
            Collections.sort(pitches);
            // The median pitch ignores octave errors in a minority of frames; with five or fewer
            // detections f0 stays 0 and the type is left undetermined.
            r.f0 = pitches.get(pitches.size() / 2);
        }
        r.voiceType = r.f0 <= 0 ? "chưa xác định"
                : r.f0 < 120 ? "giọng nam trầm"
                : r.f0 < 175 ? "giọng nam"
                : r.f0 < 260 ? "giọng nữ" : "giọng nữ cao";
        r.ok = true;
        return r;
    }

    /** Năng lượng trung bình (dB) của các bin FFT trong dải [lo, hi] Hz. */
    double band(double[] E, int N, double lo, double hi) {
        // Hz are converted to FFT bins; at 48 kHz, 500–2000 Hz covers bins 21–85, and the average
        // is taken per bin, so wide and narrow bands can be compared. Bins above Nyquist are left
        // out, as at 16 kHz, where 10 kHz would be bin 1280.
        int klo = (int) (N * lo / rate), khi = Math.min((int) (N * hi / rate), E.length - 1);
        double s = 0;
        for (int k = klo; k <= khi; k++) s += E[k];
        return 10 * Math.log10(s / (khi - klo + 1) + 1e-20);
    }

    /**
     * Formats with a '.' decimal separator whatever the device locale.
     */
    static String fmt(String f, double v) {
        // cố định Locale.US — mặc định thiết bị có thể dùng "," làm dấu thập phân
        return String.format(Locale.US, f, v);
    }

    /** Đề xuất bộ tham số từ kết quả phân tích; ghi từng lý do vào {@code notes}. */
    public static VocalParams suggest(VocalParams cur, Result r, List<String> notes) {
        // The caller's params are never modified; every change goes to the clone.
        VocalParams p = cur.clone();

        // ---- 1. Mic Gain: đưa mức hát thường về ngưỡng sạch, chừa headroom
        double targetVoice = -18;                       // mức hát thường đích (dBFS)
        double needGain = targetVoice - r.voiceDb;
        // không để đỉnh vượt ~-3 dBFS
        double headroom = -3 - r.peakDb;
        // Whichever limit is lower wins: a voice at −30 and a peak at −10 need +12 dB but have
        // only 7 dB of headroom, so the gain is +7 dB.
        double gain = Math.min(needGain, headroom);
        gain = Math.max(-12, Math.min(30, gain));
        p.micGainDb = Math.round(gain);
        notes.add("Độ lớn giọng: " + fmt("%.0f", r.voiceDb) + " dBFS → Mic Gain "
                + fmt("%+.0f", p.micGainDb) + " dB.");
        if (r.clip > 0) notes.add("⚠ Micro bị quá tải – hãy giảm GAIN trên micro hoặc hát xa micro hơn một chút.");

        // ---- 2. Cổng chống ồn: nằm giữa tạp nền và tiếng hát nhỏ
        double nf2 = r.noiseDb + p.micGainDb;           // tạp nền SAU gain
        double th = nf2 + 9;                            // ngay trên tạp
        double th2 = r.quietDb + p.micGainDb - 8;       // dưới hát nhỏ 8 dB
        // With noise at −60, quiet singing at −40 and a gain of 7: the options are −44 and −41,
        // the lower is −44, which lies within [−80, −30].
        p.gateDb = (float) Math.max(-80, Math.min(-30, Math.min(th, th2)));
        notes.add("Tạp âm nền: " + fmt("%.0f", r.noiseDb) + " dBFS"
                + (nf2 > -48 ? " (khá ồn)" : " (yên tĩnh)") + " → Chống ồn "
                + fmt("%.0f", p.gateDb) + " dB.");

        // ---- 3. Lọc trầm theo giọng: ≈0.62 × F0, kẹp 70–160 Hz, làm tròn 5 Hz
        if (r.f0 > 0) {
            double hp = Math.max(70, Math.min(160, r.f0 * 0.62));
            // Example: f0 = 150 gives 93 Hz, rounded to the nearest 5 Hz as 95 Hz.
            p.highPassHz = Math.round(hp / 5) * 5;
            notes.add("Cao độ trung bình " + fmt("%.0f", r.f0) + " Hz – " + r.voiceType
                    + " → lọc trầm " + fmt("%.0f", p.highPassHz) + " Hz.");
        }

        // ---- 4. Cân bằng dải so với mức tham chiếu (giọng nam được chừa nhiều trầm hơn)
        double lowRef = r.f0 > 0 && r.f0 < 175 ? -1 : -4;
        final double presRef = -7;                      // dải 2–5 kHz tham chiếu
        final double airRef = -17;                      // dải 5–10 kHz tham chiếu
        // For a male voice with lowRel = 3, the result is −(3 + 1) × 0.5 = −2 dB of bass.
        p.bassDb = Math.round(Math.max(-6, Math.min(4, -(r.lowRel - lowRef) * 0.5)));
        p.midDb = Math.round(Math.max(-3, Math.min(4, r.lowMidRel * 0.4 + (presRef - r.presRel) * 0.2)));
        p.trebleDb = Math.round(Math.max(-4, Math.min(5, -(r.airRel - airRef) * 0.45)));
        notes.add("Cân bằng → Trầm " + fmt("%+.0f", p.bassDb) + ", Trung "
                + fmt("%+.0f", p.midDb) + ", Cao " + fmt("%+.0f", p.trebleDb) + " dB.");

        // ---- 5. Giọng tối → bật làm rõ; giọng mỏng → bật làm ấm
        p.enhancerOn = r.presRel < presRef - 4;
        if (p.enhancerOn) {
            p.enhancerAmt = 0.4f;
            notes.add("Giọng hơi tối → bật Rõ & sáng.");
        }
        p.warmOn = r.lowRel < lowRef - 5;
        if (p.warmOn) {
            p.warmAmt = 0.35f;
            notes.add("Giọng hơi mỏng → bật Giọng ấm.");
        }

        // ---- 6. De-esser theo mức chói (dải 5,5–9 kHz)
        p.deEsserOn = true;
        // Sibilance above −11 dB gives 0.65, above −15 dB gives 0.45, otherwise 0.3; the de-esser
        // is always turned on.
        p.deEsser = r.sibRel > airRef + 6 ? 0.65f : r.sibRel > airRef + 2 ? 0.45f : 0.3f;

        // ---- 7. Nén theo dải động
        double range = r.voiceDb - r.quietDb;
        // A loud-to-quiet gap over 18 dB gives 0.6 compression, over 12 dB gives 0.45, otherwise
        // 0.3.
        p.compressor = range > 18 ? 0.6f : range > 12 ? 0.45f : 0.3f;
        notes.add("Chênh to/nhỏ " + fmt("%.0f", range) + " dB → Nén "
                + fmt("%.0f", p.compressor * 100f) + "%.");

        // ---- 8. Echo/reverb: giới hạn mức vang, giảm thêm khi phòng ồn
        float wetScale = nf2 > -48 ? 0.8f : 1.0f;
        p.echoLevel = Math.min(0.4f, p.echoLevel * wetScale);
        p.echoFeedback = Math.min(0.45f, p.echoFeedback);
        p.reverbLevel = Math.min(0.45f, wetScale * p.reverbLevel);
        if (r.f0 >= 175) p.reverbTimeS = Math.min(p.reverbTimeS + 0.2f, 3.2f);
        notes.add("Vang: Echo " + fmt("%.0f", p.echoLevel * 100f)
                + "%, Reverb " + fmt("%.0f", p.reverbLevel * 100f)
                + "% – đủ chiều sâu, không lấn lời.");

        // Final clamp in case any value above falls outside the allowed parameter ranges.
        p.clamp();
        return p;
    }
}
