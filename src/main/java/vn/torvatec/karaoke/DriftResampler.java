/*
 * Connects two audio clocks through a ring buffer: write() stores source samples at writePos, and
 * read() produces output samples by stepping a fractional read position through the buffer and
 * interpolating with Catmull-Rom. Each read() compares the buffered amount with targetFill and
 * adjusts the step size using a clamped proportional term plus a slowly integrating term. If the
 * buffer grows too full, the read position jumps forward; if it runs dry, read() outputs silence
 * and re-primes.
 */
package vn.torvatec.karaoke;

import java.util.Arrays;

/**
 * Bộ đệm vòng kèm resample nội suy bậc ba (Catmull-Rom) giữa hai đồng hồ âm
 * thanh. Tỉ lệ đọc được hiệu chỉnh theo mức đệm để bù trôi tần số giữa nguồn
 * và đầu ra, giữ mức đệm quanh {@link #targetFill}.
 */
public final class DriftResampler {

    /**
     * Positions are absolute longs, and masking them gives the ring index, so the buffer size must
     * stay a power of two.
     */
    static final int MASK = (1 << 17) - 1;   // 131072 floats
    final float[] buf = new float[MASK + 1];
    volatile long writePos = 0; // vị trí ghi (tuyệt đối, tăng đơn điệu)
    long readPos = 0;         // phần nguyên vị trí đọc (tuyệt đối, tăng đơn điệu)
    double frac = 0;          // phần thập phân của vị trí đọc
    public double targetFill; // mức đệm đích (số mẫu nguồn)
    final double fsIn;        // tần số mẫu nguồn
    final double baseRatio;   // tỉ lệ danh định nguồn/đầu ra
    /** Chưa đủ đệm thì phát im lặng cho tới khi đạt mức đích. */
    boolean primed = false;
    /** Số lần đệm quá đầy (nhảy vị trí đọc) / cạn đệm. */
    public int overruns = 0, underruns = 0;

    public DriftResampler(double fsIn, double fsActual,
                          double targetMs) {
        this.fsIn = fsIn;
        // Source samples consumed per output sample, e.g. 48000 / 44100 ≈ 1.088.
        baseRatio = fsIn / fsActual;
        targetFill = targetMs * fsIn / 1000.0;
    }

    /** Mức đệm hiện tại (ms). */
    public double fillMs() {
        // Buffered source samples not yet read, including the fractional part, converted to
        // milliseconds at the source rate.
        return (writePos - readPos - frac) / fsIn * 1000.0;
    }

    /** Ghi {@code n} mẫu nguồn vào bộ đệm vòng. */
    public void write(float[] src, int n) {
        long wp = writePos;
        for (int i = 0; i < n; i++) buf[(int)(wp++ & MASK)] = src[i];
        writePos = wp;
    }

    /** Đọc {@code n} mẫu đầu ra đã resample. */
    public void read(float[] dst, int n) {
        long wp = writePos;
        if (!primed) {
            // Until the buffer reaches targetFill, the output is silence and the read position
            // does not move.
            if ((wp - readPos - frac) < targetFill) { Arrays.fill(dst, 0, n, 0f); return; }
            primed = true;
        }
        // đệm quá đầy: nhảy vị trí đọc về mức đích
        if ((wp - readPos - frac) > targetFill + fsIn * 0.08
                + n * baseRatio) {
            // The overrun limit is target + 80 ms plus the source samples this call will consume;
            // when it is passed, the read position jumps back to the target and the integral term
            // resets so it does not push against the jump.
            readPos = (long) (wp - targetFill);
            frac = 0; overruns++; corr = 0;
        }
        // sai lệch mức đệm (giây) → hiệu chỉnh tích phân + tỉ lệ
        double err = ((wp - readPos - frac) - targetFill) / fsIn;
        // The integral term grows by 20e-6 per second of error on each call and is held within
        // ±0.4%, which absorbs steady clock drift.
        corr += 20e-6 * err;
        corr = Math.max(-MAXCORR, Math.min(MAXCORR, corr));
        // The proportional term is 0.5 per second of error, capped at ±1%: a buffer 10 ms over
        // target reads about 0.5% faster.
        double step = baseRatio * (1 + corr
                + Math.max(-MAXRATE, Math.min(MAXRATE, err * RATE_GAIN)));
        for (int i = 0; i < n; i++) {
            // The interpolator needs samples from readPos − 1 to readPos + 2; if they are missing,
            // zeros are output, and only a shortfall on the first sample counts as an underrun and
            // re-primes.
            if (readPos + 3 >= wp) { dst[i] = 0; if (i == 0) { underruns++; primed = false; } continue; }
            float p0 = buf[(int)((readPos - 1) & MASK)], p1 = buf[(int)(readPos & MASK)],
                  p2 = buf[(int)((readPos + 1) & MASK)], p3 = buf[(int)((readPos + 2) & MASK)];
            float t = (float) frac;
            // Catmull-Rom polynomial between p1 and p2 at position t in [0, 1), written in Horner
            // form.
            dst[i] = p1 + t * ((0.5f * (p2 - p0)) + t * ((p0 - 2.5f * p1 + 2 * p2 - 0.5f * p3)
                    + t * ((1.5f * (p1 - p2) + 0.5f * (p3 - p0)))));
            frac += step;
            // Carries the whole part of frac into readPos, so frac always stays within [0, 1).
            long di = (long) frac; readPos += di; frac -= di;
        }
    }
    /** Thành phần tích phân của hiệu chỉnh tỉ lệ. */
    double corr = 0;
    static final double MAXCORR = 4e-3;   // giới hạn thành phần tích phân
    static final double MAXRATE = 0.01;   // giới hạn thành phần tỉ lệ
    static final double RATE_GAIN = 0.5;  // hệ số tỉ lệ theo sai lệch đệm (1/s)
}
