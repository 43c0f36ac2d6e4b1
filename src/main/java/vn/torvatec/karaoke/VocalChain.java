/*
 * Runs microphone samples one at a time through a fixed chain: input gain, high-pass and hum
 * filters, gate, pitch, tone and 10-band EQ, voice colour, compressor, de-esser and anti-feedback.
 * The result is then split into dry, echo and reverb paths, mixed to stereo and held under a
 * ceiling. setParams only publishes a clamped parameter set. applyBlock translates that set into
 * filter settings, module fields and smoothing targets, so a change reaches the audio only when
 * applyBlock runs. process reads the smoothers every sample, which makes gain changes glide
 * instead of stepping.
 */
package vn.torvatec.karaoke;

// =====================================================================================
//  VOCAL CHAIN — chuỗi xử lý giọng hát.
//  Mỗi process() xử lý MỘT mẫu. setParams() chỉ gán volatile; applyBlock() áp bộ
//  tham số hiện tại vào các module và mục tiêu làm mượt.
//  outputKind: 0 = tai nghe, 1 = loa điện thoại.
// =====================================================================================
public final class VocalChain {

    // tần số dải EQ 10
    public static final float[] EQ_HZ = {31, 62, 125, 250, 500, 1000, 2000, 4000, 8000, 16000};

    /**
     * Sample rate shared by every filter, module and smoother; applyBlock recomputes filter
     * coefficients with it.
     */
    final float fs;
    /**
     * Volatile so a parameter set published from another thread is seen whole by applyBlock.
     */
    volatile VocalParams p;

    // ---- bộ lọc ----
    final Dsp.Biquad hpf1, hpf2, hum50, hum100, bass, mid, treble;
    /**
     * One peaking or shelving filter per EQ_HZ entry, applied in ascending frequency order.
     */
    final Dsp.Biquad[] eq = new Dsp.Biquad[10];
    public final Dsp.NoiseGate gate;
    public final Dsp.Compressor comp;
    public final Dsp.DeEsser deEss;
    public final Dsp.Echo echo;
    public final Dsp.Reverb rev;
    public final Dsp.Limiter lim;
    public final Dsp.AntiFeedback afb;
    public final Dsp.VoiceColor color;
    public final Dsp.PitchCorrector pitch;

    // ---- bộ làm mượt tham số ----
    final Dsp.Smooth sIn, sVol, sEcho, sRev, sMaster, sBalL, sBalR, sMute, sDry;
    /**
     * Soft-start multiplier from 0 to 1 applied at the master stage; restartRamp sets it back to
     * 0.
     */
    float startRamp;
    final float rampStep;   // 1 / (3*fs)
    /**
     * process only raises these peaks and sets clipped, never lowers or clears them.
     */
    public volatile float peakIn, peakOut;
    public volatile boolean clipped;
    public float outL, outR;

    public VocalChain(float fs, VocalParams p) {
        this.fs = fs;
        hpf1 = new Dsp.Biquad(1, 90, 0.54, 0, fs);   // một cặp cắt bậc 4
        hpf2 = new Dsp.Biquad(1, 90, 1.31, 0, fs);
        hum50  = new Dsp.Biquad(5, 50,  8, 0, fs);
        hum100 = new Dsp.Biquad(5, 100, 8, 0, fs);
        bass = new Dsp.Biquad(3, 120, 0.7, 0, fs);
        mid  = new Dsp.Biquad(2, 1200, 0.8, 0, fs);
        treble = new Dsp.Biquad(4, 7000, 0.7, 0, fs);
        for (int i = 0; i < 10; i++) {
            // Band 0 uses the same filter type and Q (0.7) as bass and band 9 the same as treble;
            // bands 1 to 8 use the mid type with a narrower Q of 1.1. All start at 0 dB until
            // applyBlock sets their gains.
            int type = (i == 0) ? 3 : (i == 9) ? 4 : 2;
            eq[i] = new Dsp.Biquad(type, EQ_HZ[i], (i == 0 || i == 9) ? 0.7 : 1.1, 0, fs);
        }
        gate = new Dsp.NoiseGate(fs);
        comp = new Dsp.Compressor(fs);
        deEss = new Dsp.DeEsser(fs);
        echo = new Dsp.Echo(fs);
        rev = new Dsp.Reverb(fs);
        lim = new Dsp.Limiter(fs);
        afb = new Dsp.AntiFeedback(fs);
        color = new Dsp.VoiceColor(fs);
        pitch = new Dsp.PitchCorrector(fs);
        // Gain smoothers start at 0 so input, volume, effects and master fade in from silence.
        // Balance, mute and dry start at 1 so they pass the signal from the first sample.
        sIn = new Dsp.Smooth(0, 20, fs);
        sVol = new Dsp.Smooth(0, 20, fs);
        sEcho = new Dsp.Smooth(0, 30, fs);
        sRev = new Dsp.Smooth(0, 30, fs);
        sMaster = new Dsp.Smooth(0, 30, fs);
        sBalL = new Dsp.Smooth(1, 30, fs);
        sBalR = new Dsp.Smooth(1, 30, fs);
        sMute = new Dsp.Smooth(1, 8, fs);
        sDry = new Dsp.Smooth(1, 30, fs);
        // At 48000 Hz this gives 1/144000 per sample, so startRamp climbs from 0 to 1 in 144000
        // samples, which is 3 s.
        rampStep = 1f / (3f * fs);
        // The constructor clamps and stores a clone exactly as setParams does, then calls
        // applyBlock so the modules start from real settings instead of the 0 dB placeholders.
        VocalParams init = p.clone();
        init.clamp();
        this.p = init;
        applyBlock();
    }

    /**
     * Does no module work and is safe to call at any rate. The new values take effect at the next
     * applyBlock.
     */
    public void setParams(VocalParams p) {
        VocalParams c = p.clone();
        c.clamp();
        this.p = c;
    }

    /** Kích hoạt lại việc vào mềm 3 giây. */
    public void restartRamp() { startRamp = 0; }

    /** Xả đuôi echo/reverb. */
    public void clearTails() { echo.clear(); rev.clear(); }

    /** Đặt mục tiêu làm mượt và cấu hình các module. */
    public void applyBlock() {
        // Reads the volatile field once, so one call never mixes two parameter sets if setParams
        // runs concurrently.
        VocalParams p = this.p;
        boolean speaker = p.outputKind == 1;
        // Low-end boost cap by output kind: 3 dB for the phone speaker, 6 dB for kind 2, and 12 dB
        // otherwise. It applies to bass and EQ bands 0 to 2.
        float cap = speaker ? 3 : p.outputKind == 2 ? 6 : 12;
        float hpf = speaker ? 130 : p.outputKind == 2 ? 100 : 20;
        // The user's high-pass can only be raised. For example, highPassHz 85 on the speaker
        // becomes 130 Hz, and on headphones stays 85 because the floor is 20.
        float hpfHz = Math.max(p.highPassHz, hpf);
        hpf1.set(hpfHz, 0.54, 0, fs);
        hpf2.set(hpfHz, 1.31, 0, fs);

        bass.set(120, 0.7, Math.min(p.bassDb, cap), fs);
        mid.set(1200, 0.8, p.midDb, fs);
        treble.set(7000, 0.7, p.trebleDb, fs);

        for (int i = 0; i < 10; i++) {
            float g = p.eqAdvanced ? p.eq10[i] : 0f;
            if (i <= 2) g = Math.min(g, cap);
            eq[i].set(EQ_HZ[i], (i == 0 || i == 9) ? 0.7 : 1.1, g, fs);
        }

        gate.on = p.gateDb > -79;   // ngưỡng từ -79 trở xuống nghĩa là "tắt"
        gate.thrDb = p.gateDb;

        float c = p.compressor;
        if (speaker) c = Math.max(c, 0.35f);
        // With c = 0.45 the threshold is -17.9 dB and the ratio 3.25. Makeup is
        // 17.9*(1-1/3.25)*0.45 ≈ 5.58 dB. On the speaker, c is at least 0.35, giving -15.7 dB and
        // 2.75:1.
        comp.thrDb = -8 - 22 * c;
        comp.ratio = 1 + 5 * c;
        // Bù âm lượng: -thr*(1-1/ratio)*0.45 — khôi phục ~45% mức nén.
        comp.makeupDb = c > 0.01f ? (-comp.thrDb) * (1f - 1f / comp.ratio) * 0.45f : 0f;
        // At or below 0.01 the makeup is 0 and the ratio is forced to 1, so the compressor applies
        // no gain reduction.
        if (c <= 0.01f) comp.ratio = 1f;   // không dùng đến compressor

        deEss.amount = p.deEsserOn ? p.deEsser : 0f;
        color.set(p.enhancerOn ? p.enhancerAmt : 0f,
                  p.warmOn ? p.warmAmt : 0f,
                  p.softOn ? p.softAmt : 0f);
        pitch.on = p.pitchOn;
        pitch.amount = p.pitchAmt;
        pitch.speed = p.pitchSpeed;

        echo.delayMs = p.echoDelayMs;
        echo.feedback = p.echoFeedback;
        rev.timeS = p.reverbTimeS;
        rev.preDelayMs = p.reverbPreDelayMs;
        rev.damping = p.reverbDamping;
        rev.width = p.reverbWidth;

        // The limiter ceiling is the user value, or -0.1 dB when the limiter is off. Kinds 0 and 1
        // are then held to at most -3 dB and kind 2 to -2 dB, so even limiter off ends at -3 dB on
        // headphones.
        float ceil = p.limiterOn ? p.limiterDb : -0.1f;
        if (p.outputKind == 0 || p.outputKind == 1)
            ceil = Math.min(ceil, -3);
        else if (p.outputKind == 2)
            ceil = Math.min(ceil, -2);
        lim.ceilDb = ceil;

        // chống hú — tắt ở chế độ tai nghe
        afb.on = p.antiFeedback && p.outputKind != 0;

        sIn.t = Dsp.toGain(p.micGainDb);
        sVol.t = p.muteMic ? 0 : p.micVolume;
        sEcho.t = p.echoOn ? p.echoLevel * 0.8f : 0;
        sRev.t = p.reverbOn ? p.reverbLevel * 1.2f : 0;
        sMaster.t = p.master;
        // Balance pans by attenuating only the far side: 0.4 gives L 0.6 and R 1, and -0.4 gives L
        // 1 and R 0.6.
        sBalL.t = p.balance > 0 ? (1 - p.balance) : 1;
        sBalR.t = p.balance < 0 ? (1 + p.balance) : 1;
        sMute.t = p.muteAll ? 0 : 1;
        sDry.t = p.avoidDoubleVoice ? 0 : 1;
    }

    /** Xử lý MỘT mẫu, ghi tổng đã giới hạn vào outL/outR (đọc ngay sau khi gọi). */
    public void process(float x) {
        // Each call takes one value from every smoother it reads, so one call per sample keeps
        // their ramp times correct.
        float s = x * sIn.next();   // gain vào của mic

        float ax = Math.abs(s);
        if (ax > peakIn) peakIn = ax;

        s = hpf1.process(s); s = hpf2.process(s);      // HPF bậc 4
        s = hum50.process(s); s = hum100.process(s);
        s = gate.process(s);
        s = pitch.process(s);
        s = bass.process(s); s = mid.process(s); s = treble.process(s);
        for (int i = 0; i < 10; i++) s = eq[i].process(s);
        s = color.process(s);
        s = comp.process(s);
        s = deEss.process(s);
        // Mic volume is applied before the split, so it scales the dry signal and what feeds echo
        // and reverb alike.
        s = afb.process(s) * sVol.next();   // âm lượng mic

        float dry = s;
        float eo = echo.process(s);
        // The reverb is fed the voice plus 35% of the echo output, so the echoes also gain a
        // reverb tail.
        rev.process(s + eo * 0.35f);

        float wE = sEcho.next(), wR = sRev.next();
        float voiceDry = dry * sDry.next();
        // Echo is mono and added equally to both sides; only the reverb differs between L and R.
        // With avoidDoubleVoice the dry term fades to 0 and only the effects remain.
        float vL = voiceDry + eo * wE + rev.outL * wR;
        float vR = voiceDry + eo * wE + rev.outR * wR;

        // vào mềm 3 giây ở bước master
        if (startRamp < 1) startRamp = Math.min(1f, startRamp + rampStep);
        // The master gain is the smoothed master times the 3-second soft start, so restartRamp
        // fades output in again without touching the user's master setting.
        float g = sMaster.next() * startRamp;
        float gm = g * sMute.next();     // tắt tiếng tất cả
        vL *= gm * sBalL.next();
        vR *= gm * sBalR.next();

        // ĐẢM BẢO KHÔNG QUÁ TẢI (không được lọt mẫu pop qua trần):
        //  1) limiter theo ĐỈNH trước
        float peak = Math.max(Math.abs(vL), Math.abs(vR));
        // The limiter gain comes from the louder channel and is applied to both, keeping the
        // stereo image while pulling the peak toward the ceiling.
        float L = lim.gain(peak);
        vL *= L; vR *= L;
        //  2) trần tuyệt đối = trần limiter, lưới an toàn cuối cùng
        float ceilLin = Dsp.toGain(lim.ceilDb);
        // The hard clip after the limiter guarantees no sample leaves above the ceiling; clipped
        // records that the limiter alone was not enough and stays set.
        if (Math.abs(vL) > ceilLin || Math.abs(vR) > ceilLin) clipped = true;
        vL = Dsp.Limiter.clip(vL, ceilLin);
        vR = Dsp.Limiter.clip(vR, ceilLin);

        // These are overwritten on every call, so the caller must read them before the next
        // process.
        outL = vL; outR = vR;
        float m = Math.max(Math.abs(vL), Math.abs(vR));
        if (m > peakOut) peakOut = m;
    }
}
