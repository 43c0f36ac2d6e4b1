/*
 * Checks how AudioEngine ranks the attached outputs into a kind number and which microphone it
 * picks. Devices are added to and removed from Robolectric's AudioManager shadow between queries.
 * The engine must therefore read the current device list on each call.
 */
package vn.torvatec.karaoke;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;

/** How the engine ranks the attached devices. */
@RunWith(RobolectricTestRunner.class)
public class AudioEngineTest {
    final AudioEngine eng = new AudioEngine(RuntimeEnvironment.getApplication());
    final AudioManager am = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);

    /**
     * Registers an output with callbacks off (the false argument), so the engine finds it only by
     * asking AudioManager again.
     */
    AudioDeviceInfo out(int type) {
        AudioDeviceInfo d = AudioDeviceInfoBuilder.newBuilder().setType(type).build();
        shadowOf(am).addOutputDevice(d, false);
        return d;
    }

    @Test public void suggestsTheKindOfTheBestOutput() {
        assertEquals(1, eng.suggestKind());                    // the phone speaker
        AudioDeviceInfo hdmi = out(AudioDeviceInfo.TYPE_HDMI);
        assertEquals(4, eng.suggestKind());
        out(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP);
        assertEquals(4, eng.suggestKind());                    // the first of Bluetooth or HDMI
        shadowOf(am).removeOutputDevice(hdmi, false);
        // With only Bluetooth left the kind is 0, the same kind a wired headset gives further
        // down.
        assertEquals(0, eng.suggestKind());
        out(AudioDeviceInfo.TYPE_USB_DEVICE);
        assertEquals(2, eng.suggestKind());                    // USB before Bluetooth
        out(AudioDeviceInfo.TYPE_WIRED_HEADSET);
        assertEquals(AudioDeviceInfo.TYPE_WIRED_HEADSET, eng.activeOutputType());
        assertEquals(0, eng.suggestKind());
    }

    @Test public void picksThePreferredThenUsbThenWiredMicrophone() {
        assertNull(eng.pickInput());
        AudioDeviceInfo wired = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build();
        shadowOf(am).addInputDevice(wired, false);
        assertSame(wired, eng.pickInput());
        AudioDeviceInfo usb = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_USB_HEADSET).build();
        shadowOf(am).addInputDevice(usb, false);
        assertSame(usb, eng.pickInput());
        // The engine was never started in this test, so measureLatency returns an object that
        // carries this note.
        assertEquals("Âm thanh chưa chạy", eng.measureLatency().optString("note"));
    }
}
