/*
 * Holds the vocal effect settings as public fields with defaults, and converts them to and from
 * JSON. toJson and apply walk the same name lists F and B by reflection, so each JSON key equals
 * its field name. eq10 and outputKind are handled on their own. apply overwrites only the keys
 * present and then calls clamp, while fromJson starts from a fresh default instance. clone
 * deep-copies eq10 so copies can be edited independently.
 */
package vn.torvatec.karaoke;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Tập hợp tham số hiệu ứng giọng hát.
 * Có clone() để sao chép, apply(JSONObject) để nạp từ JSON.
 */
public final class VocalParams implements Cloneable {

    // --- 1. Âm lượng & chống hú ---
    public float micGainDb = 6.0f;
    public float micVolume = 0.9f;
    /**
     * musicVolume uses a 0..100 scale, clamped to that range, unlike micVolume and master, which
     * are clamped to 0..1.5 and 0..1.2.
     */
    public float musicVolume = 70.0f;
    public float master = 0.8f;
    public boolean limiterOn = true;
    public boolean antiFeedback = true;

    // --- 2. EQ ---
    public float bassDb = 0.0f, midDb = 0.0f, trebleDb = 0.0f;

    // --- 3. Echo ---
    public float echoLevel = 0.25f, echoDelayMs = 230.0f, echoFeedback = 0.32f;
    public boolean echoOn = true;

    // --- 4. Reverb ---
    public float reverbLevel = 0.30f, reverbTimeS = 1.8f, reverbPreDelayMs = 25.0f,
                 reverbDamping = 0.45f, reverbWidth = 0.85f;
    public boolean reverbOn = true;

    // --- 5. Dynamics ---
    public float gateDb = -55.0f, compressor = 0.4f, limiterDb = -1.0f,
                 deEsser = 0.35f, highPassHz = 90.0f, balance = 0.0f;
    public boolean deEsserOn = true;

    // --- 6. Mute / thiết bị ---
    public boolean muteMic = false;
    public boolean muteMusic = false;
    public boolean muteAll = false;
    /** Tránh giọng đôi. */
    public boolean avoidDoubleVoice = false;

    // --- 7. Phân tích ---
    public boolean eqAdvanced = false;   // bật EQ 10 dải độc lập
    /**
     * clamp requires exactly ten entries and bounds each one to -12..12.
     */
    public float[] eq10 = new float[10]; // -12..+12 dB mỗi dải

    // --- Âm ra ---
    /** Loại đầu ra, 0..4 (ngoài khoảng thì về 0). */
    public int outputKind = 0;

    // --- Hiệu ứng giọng ---
    // Bộ tăng cường micro
    public boolean enhancerOn = false;
    public float   enhancerAmt = 0.4f;     // lượng áp dụng 0..1
    // Ấm giọng
    public boolean warmOn = false;
    public float   warmAmt = 0.4f;
    // Mềm giọng
    public boolean softOn = false;
    public float   softAmt = 0.4f;
    // Chỉnh cao độ nhẹ
    public boolean pitchOn = false;
    public float   pitchAmt = 0.6f;        // lượng dịch cao độ 0..1
    public float   pitchSpeed = 0.5f;      // tốc độ/độ tự nhiên 0..1

    @Override
    public VocalParams clone() {
        try {
            VocalParams c = (VocalParams) super.clone();
            // super.clone copies only the array reference; without this line the clone and the
            // original would share eq10, and a band change in one would show in both.
            c.eq10 = eq10.clone();
            return c;
        } catch (CloneNotSupportedException e) {
            // The class implements Cloneable, so super.clone does not throw here.
            throw new RuntimeException(e); // không xảy ra
        }
    }

    /** Tên các trường float, đọc/ghi qua reflection. */
    static final String[] F = {
        "micGainDb", "micVolume", "musicVolume", "master",
        "bassDb", "midDb", "trebleDb",
        "echoLevel", "echoDelayMs", "echoFeedback",
        "reverbLevel", "reverbTimeS", "reverbPreDelayMs", "reverbDamping", "reverbWidth",
        "gateDb", "compressor", "limiterDb", "deEsser", "highPassHz", "balance",
        "enhancerAmt", "warmAmt", "softAmt", "pitchAmt", "pitchSpeed"
    };
    /** Tên các trường boolean, đọc/ghi qua reflection. */
    static final String[] B = {
        "limiterOn", "antiFeedback", "muteMic", "muteMusic", "muteAll",
        "echoOn", "reverbOn", "eqAdvanced", "deEsserOn", "avoidDoubleVoice",
        "enhancerOn", "warmOn", "softOn", "pitchOn"
    };

    public JSONObject toJson() {
        JSONObject j = new JSONObject();
        try {
            // getField finds only public fields, so every name in F and B must match a public
            // field of the right primitive type, or the lookup fails and is rethrown as
            // RuntimeException.
            for (String k : F)
                j.put(k, getClass().getField(k).getFloat(this));
            for (String k : B)
                j.put(k, getClass().getField(k).getBoolean(this));
            JSONArray arr = new JSONArray();
            for (float v : eq10) arr.put(v);
            j.put("eq10", arr);
            // outputKind is an int, not in F or B, so it is written separately; eq10 becomes a
            // JSON array of ten numbers.
            j.put("outputKind", outputKind);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return j;
    }

    /** Ghi đè các tham số có trong JSONObject rồi giới hạn lại. */
    public void apply(JSONObject j) {
        try {
            for (String k : F) {
                // Keys absent from j leave the current value untouched, so a partial JSON updates
                // only those fields. If a value has the wrong type, the exception aborts apply
                // midway: earlier fields stay written and clamp is skipped.
                if (j.has(k)) getClass().getField(k).setFloat(this, (float) j.getDouble(k));
            }
            for (String k : B) {
                if (j.has(k)) getClass().getField(k).setBoolean(this, j.getBoolean(k));
            }
            if (j.has("eq10")) {
                JSONArray arr = j.getJSONArray("eq10");
                // Both bounds limit the copy: a 4-element array sets eq10[0..3] and keeps bands
                // 4..9, while entries past index 9 are ignored.
                for (int i = 0; i < 10 && i < arr.length(); i++)
                    eq10[i] = (float) arr.getDouble(i);
            }
            // No range check is done here; clamp afterwards resets out-of-range kinds.
            if (j.has("outputKind")) outputKind = j.getInt("outputKind");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // Runs only after all parsing succeeded, so values loaded from JSON are bounded before
        // use.
        clamp();
    }

    /** Giới hạn giá trị về khoảng an toàn. */
    public void clamp() {
        micGainDb = Dsp.clamp(micGainDb, -12f, 30f);
        micVolume = Dsp.clamp(micVolume, 0f, 1.5f);
        musicVolume = Dsp.clamp(musicVolume, 0f, 100f);
        master = Dsp.clamp(master, 0f, 1.2f);
        bassDb = Dsp.clamp(bassDb, -12f, 12f);
        midDb = Dsp.clamp(midDb, -12f, 12f);
        trebleDb = Dsp.clamp(trebleDb, -12f, 12f);
        echoLevel = Dsp.clamp(echoLevel, 0f, 1f);
        // Each field passes through Dsp.clamp with its own bounds; for echo the delay bounds are
        // 40 and 600 ms and the feedback bounds are 0 and 0.85.
        echoDelayMs = Dsp.clamp(echoDelayMs, 40f, 600f);
        echoFeedback = Dsp.clamp(echoFeedback, 0f, 0.85f);
        reverbLevel = Dsp.clamp(reverbLevel, 0f, 1f);
        reverbTimeS = Dsp.clamp(reverbTimeS, 0.3f, 6f);
        reverbPreDelayMs = Dsp.clamp(reverbPreDelayMs, 0f, 150f);
        reverbDamping = Dsp.clamp(reverbDamping, 0f, 0.95f);
        reverbWidth = Dsp.clamp(reverbWidth, 0f, 1f);
        gateDb = Dsp.clamp(gateDb, -80f, -25f);
        compressor = Dsp.clamp(compressor, 0f, 1f);
        limiterDb = Dsp.clamp(limiterDb, -12f, 0f);
        deEsser = Dsp.clamp(deEsser, 0f, 1f);
        highPassHz = Dsp.clamp(highPassHz, 20f, 300f);
        balance = Dsp.clamp(balance, -1f, 1f);
        // eq10 is public and can be replaced with null or a different length; resetting it to ten
        // zeros protects the loop below, which indexes 0..9.
        if (eq10 == null || eq10.length != 10) eq10 = new float[10];
        for (int i = 0; i < 10; i++) eq10[i] = Dsp.clamp(eq10[i], -12f, 12f);
        // Out-of-range kinds go to 0, not to the nearest bound: 5 becomes 0, not 4.
        if (outputKind < 0 || outputKind > 4) outputKind = 0;
        enhancerAmt = Dsp.clamp(enhancerAmt, 0f, 1f);
        warmAmt = Dsp.clamp(warmAmt, 0f, 1f);
        softAmt = Dsp.clamp(softAmt, 0f, 1f);
        pitchAmt = Dsp.clamp(pitchAmt, 0f, 1f);
        pitchSpeed = Dsp.clamp(pitchSpeed, 0f, 1f);
    }

    public static VocalParams fromJson(JSONObject j) {
        // The new instance holds the field defaults, so any key missing from j keeps its default
        // value.
        VocalParams p = new VocalParams();
        p.apply(j);
        return p;
    }
}
