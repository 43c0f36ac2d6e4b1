/*
 * Turns a preset name into a complete, clamped VocalParams for the vocal chain. get starts each
 * preset from build's fourteen positional values, then switches on extra voice-colour, width,
 * output or master settings for that preset, and clamps the result. Any name it does not recognise
 * gets the "Karaoke gia đình" values. NAMES feeds namesJson for the list of choices, and
 * setsOutput marks the only two presets whose branches assign outputKind.
 */
package vn.torvatec.karaoke;

import org.json.JSONArray;

// =====================================================================================
//  CÁC PRESET THIẾT BỊ ÂM THANH
// =====================================================================================
public final class Presets {

    /**
     * The order here is the order namesJson emits. The first entry has no branch of its own in get
     * and uses the final else, so renaming it changes nothing, while renaming any other entry
     * without changing get silently sends it to the default.
     */
    public static final String[] NAMES = {
        "Karaoke gia đình", "Hát bằng tai nghe", "Hát bằng loa điện thoại",
        "Bolero và nhạc trữ tình", "Giọng hát ngọt ngào", "Nhạc trẻ", "Giọng nam", "Giọng nữ",
        "Giọng hát tự nhiên", "Giọng hát ấm áp", "Giọng hát sáng rõ", "Giọng hát dày, có chiều sâu",
        "Vang phòng trà", "Vang sân khấu", "Vang karaoke chuyên nghiệp"
    };

    /** Dựng một bộ tham số đầy đủ. */
    static VocalParams build(float micGain, float bass, float mid, float treble, float echoA,
            float echoD, float echoFb, float revA, float revT, float revPre, float revDamp,
            float comp, float deess, float hpf) {
        // Values are mapped purely by position, so swapping two adjacent floats at a call site
        // still compiles but puts the value in the wrong field. For example, echo delay 230 in ms
        // sits right after echo level 0.28.
        VocalParams p = new VocalParams();
        p.micGainDb = micGain; p.bassDb = bass; p.midDb = mid; p.trebleDb = treble;
        p.echoLevel = echoA; p.echoDelayMs = echoD; p.echoFeedback = echoFb;
        p.reverbLevel = revA; p.reverbTimeS = revT; p.reverbPreDelayMs = revPre; p.reverbDamping = revDamp;
        p.compressor = comp; p.deEsser = deess; p.highPassHz = hpf;
        return p;
    }

    /**
     * Names are compared with String.equals on name, so a null name throws NullPointerException,
     * and an unknown or misspelled name falls through to the family-karaoke values.
     */
    public static VocalParams get(String name) {
        VocalParams p;

        if (name.equals("Hát bằng tai nghe")) {
            p = build(+4,+1,0,+1, 0.20f,220, 0.30f, 0.25f,1.6f,20, 0.5f, 0.4f,0.4f,85);
            // Output kind 0 is headphones, and VocalChain forces anti-feedback off for kind 0
            // anyway, so antiFeedback=false here matches what the chain would do.
            p.outputKind = 0; p.antiFeedback = false; p.master = 0.7f;
        } else if (name.equals("Hát bằng loa điện thoại")) {
            // loa nhỏ: rút trầm, nâng trung, chống hú
            p = build(+6,0,+2,+1, 0.22f,220,0.30f, 0.25f,1.5f,20,0.5f, 0.55f,0.45f,130);
            // For kind 1, VocalChain raises the high-pass to at least 130 Hz, caps bass and the
            // three lowest EQ bands at +3 dB, and floors the compressor at 0.35. This preset's 130
            // Hz and 0.55 already satisfy those limits.
            p.outputKind = 1; p.antiFeedback = true; p.master = 0.7f;
        } else if (name.equals("Bolero và nhạc trữ tình")) {
            p = build(+6,+2,+1,+1, 0.38f,270,0.45f, 0.34f,2.3f,30,0.5f, 0.45f,0.35f,90);
            p.warmOn = true; p.warmAmt = 0.30f;
        } else if (name.equals("Giọng hát ngọt ngào")) {
            p = build(+6,+1,-1,+1, 0.25f,230,0.35f, 0.36f,2.2f,30,0.55f, 0.45f,0.5f,100);
            p.softOn = true; p.softAmt = 0.40f; p.enhancerOn = true; p.enhancerAmt = 0.20f;
        } else if (name.equals("Nhạc trẻ")) {
            p = build(+6,0,+1,+3, 0.18f,180,0.25f, 0.28f,1.4f,15,0.35f, 0.55f,0.45f,110);
            p.enhancerOn = true; p.enhancerAmt = 0.35f;
        } else if (name.equals("Giọng nam")) {
            p = build(+6,+2,0,+1, 0.28f,235,0.35f, 0.30f,1.8f,25,0.48f, 0.45f,0.35f,85);
        } else if (name.equals("Giọng nữ")) {
            p = build(+5,-1,+1,+2, 0.28f,220,0.35f, 0.34f,1.9f,30,0.4f,  0.4f,0.5f,130);
            p.softOn = true; p.softAmt = 0.25f;
        } else if (name.equals("Giọng hát tự nhiên")) {
            // This preset has the lightest effects: echo level 0.08 becomes a mix weight of
            // 0.08*0.8 = 0.064 in VocalChain, and reverb 0.18 becomes 0.18*1.2 = 0.216.
            p = build(+6,0,0,0, 0.08f,200,0.15f, 0.18f,1.2f,15,0.5f,  0.25f,0.3f,80);
            p.reverbWidth = 0.6f;
        } else if (name.equals("Giọng hát ấm áp")) {
            p = build(+6,+2,0,-1, 0.22f,240,0.32f, 0.30f,2.0f,25,0.6f, 0.45f,0.35f,80);
            p.warmOn = true; p.warmAmt = 0.60f;
        } else if (name.equals("Giọng hát sáng rõ")) {
            p = build(+6,-1,+1,+2, 0.18f,200,0.25f, 0.22f,1.4f,15,0.4f, 0.5f,0.45f,110);
            p.enhancerOn = true; p.enhancerAmt = 0.60f;
        } else if (name.equals("Giọng hát dày, có chiều sâu")) {
            p = build(+6,+3,+1,0, 0.25f,260,0.35f, 0.40f,2.8f,40,0.5f, 0.6f,0.4f,80);
            p.warmOn = true; p.warmAmt = 0.40f; p.reverbWidth = 1.0f;
        } else if (name.equals("Vang phòng trà")) {
            p = build(+6,+2,0,+1, 0.12f,200,0.20f, 0.32f,1.3f,20,0.55f, 0.35f,0.35f,90);
            p.warmOn = true; p.warmAmt = 0.25f;
        } else if (name.equals("Vang sân khấu")) {
            // This preset has the longest reverb time (3.0 s) and echo delay (300 ms). Its reverb
            // level 0.45 reaches the mix at 0.45*1.2 = 0.54, the highest reverb weight among the
            // presets.
            p = build(+6,+1,+1,+2, 0.25f,300,0.35f, 0.45f,3.0f,45,0.35f, 0.5f,0.4f,110);
            p.reverbWidth = 1.0f; p.enhancerOn = true; p.enhancerAmt = 0.25f;
        } else if (name.equals("Vang karaoke chuyên nghiệp")) {
            p = build(+6,+1,+1,+1, 0.35f,240,0.42f, 0.30f,1.7f,20,0.45f, 0.5f,0.4f,100);
            p.reverbWidth = 0.9f;
        } else { // "Karaoke gia đình" & mặc định
            p = build(+6,+1,+1,+1, 0.28f,230,0.35f, 0.30f,1.8f,25,0.45f, 0.45f,0.4f,95);
        }
        // clamp runs after the per-preset overrides, so the warm, soft, enhancer, width and master
        // values set in the branches are bounded as well.
        p.clamp();
        return p;
    }

    /** Preset thiết bị có cố ý áp kênh ra. */
    public static boolean setsOutput(String name) {
        // Must list exactly the branches of get that assign outputKind; a preset added there with
        // its own output kind needs adding here too.
        return name.equals("Hát bằng tai nghe") || name.equals("Hát bằng loa điện thoại");
    }

    /**
     * Builds a JSON array string of NAMES in their declared order, one string element per preset.
     */
    public static String namesJson() {
        JSONArray a = new JSONArray();
        for (String n : NAMES) a.put(n);
        return a.toString();
    }
}
