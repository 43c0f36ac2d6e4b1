/*
 * Checks that VocalParams.apply changes only the keys a JSON object names and then clamps them. It
 * also checks that toJson and fromJson round-trip and that clone copies the EQ array. Finally,
 * Presets must give each name its own settings and fall back to the first.
 */
package vn.torvatec.karaoke;

import static org.junit.Assert.*;

import org.json.JSONObject;
import org.junit.Test;

/** The settings' JSON and ranges, and the presets built from them. */
public class ParamsTest {
    @Test public void applyPatchesOnlyGivenKeysThenClamps() throws Exception {
        VocalParams p = new VocalParams();
        p.apply(new JSONObject("{\"echoLevel\":0.5,\"master\":9,\"eq10\":[20,-3],\"outputKind\":5,\"pitchOn\":true}"));
        assertEquals(0.5f, p.echoLevel, 0);
        // master 9 is clamped to 1.2 and eq10[0] 20 to 12. A two-element eq10 leaves eq10[2] at 0.
        assertEquals(1.2f, p.master, 0);
        assertEquals(12f, p.eq10[0], 0);
        assertEquals(-3f, p.eq10[1], 0);
        assertEquals(0f, p.eq10[2], 0);
        // An outputKind of 5 comes back as 0.
        assertEquals(0, p.outputKind);
        assertTrue(p.pitchOn);
        assertEquals(new VocalParams().reverbTimeS, p.reverbTimeS, 0);
        VocalParams back = VocalParams.fromJson(p.toJson());
        assertEquals(p.toJson().toString(), back.toJson().toString());
        VocalParams c = p.clone();
        // Writing to the clone's array leaves the original's value, so the two do not share the
        // array.
        c.eq10[1] = 5;
        assertEquals(-3f, p.eq10[1], 0);
        // The string given for muteMic makes apply throw after micGainDb has already been written.
        try { p.apply(new JSONObject("{\"micGainDb\":99,\"muteMic\":\"x\"}")); fail(); } catch (RuntimeException expected) {}
        assertEquals(99f, p.micGainDb, 0);                     // a bad value stops before the clamp
    }

    @Test public void presetsBuildTheirOwnSetsAndUnknownNamesGetTheDefault() {
        String def = Presets.get(Presets.NAMES[0]).toJson().toString();
        assertEquals(def, Presets.get("không có").toJson().toString());
        for (int i = 1; i < Presets.NAMES.length; i++)
            assertNotEquals(Presets.NAMES[i], def, Presets.get(Presets.NAMES[i]).toJson().toString());
        VocalParams phone = Presets.get("Hát bằng loa điện thoại");
        assertEquals(1, phone.outputKind);
        assertTrue(Presets.setsOutput("Hát bằng loa điện thoại") && Presets.setsOutput("Hát bằng tai nghe"));
        assertFalse(Presets.setsOutput("Nhạc trẻ"));
        VocalParams young = Presets.get("Nhạc trẻ");
        assertTrue(young.enhancerOn);
        assertEquals(180, young.echoDelayMs, 0);
    }
}
