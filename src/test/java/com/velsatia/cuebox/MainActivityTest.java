/*
 * Checks that the activity loads the page with JavaScript on, the bridge attached and the Cue
 * theme set. Its second test leaves every helper running first: a capture thread, playback, a GATT
 * server and an open MIDI device. It then checks that destroying the activity stops all of them.
 */
package com.velsatia.cuebox;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import com.velsatia.cuebox.stubs.StubGattServer;
import com.velsatia.cuebox.stubs.StubMidi;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test public void startShowsThePageWithTheBridge() {
        Page p = new Page();
        assertEquals("Cue", p.app.getResources().getResourceEntryName(shadowOf(p.app).callGetThemeResId()));
        assertTrue(p.app.web.getSettings().getJavaScriptEnabled());
        assertNotNull(p.bridge);
        assertEquals(MainActivity.PAGE, shadowOf(p.app.web).getLastLoadedUrl());
    }

    @Test public void destroyStopsEveryHelper() throws Exception {
        AudioTest.audio().setInputDevices(List.of(AudioTest.DESK));
        AudioTest.audio().setOutputDevices(List.of(AudioTest.DESK));
        shadowOf(BleTest.adapter()).setEnabled(true);
        StubMidi midi = StubMidi.install();
        midi.plug("Pads");
        Page p = new Page();
        p.bridge.audioInStart("t", "", 0, 1);
        p.bridge.audioOutStart("", 48000);
        p.bridge.bleStart();
        StubGattServer server = (StubGattServer) shadowOf(p.app.ble.gattServer);
        p.bridge.midiList();
        // Idling CueMidi's looper lets it act on the plugged device before the activity is
        // destroyed.
        shadowOf(p.app.midi.handler.getLooper()).idle();
        Thread tap = p.app.audioIn.taps.get("t");

        p.controller.destroy();
        // The capture thread may need a moment to end after destroy, so the test waits up to 2 s
        // before checking it.
        tap.join(2000);
        assertFalse(tap.isAlive());
        assertFalse(p.app.audioOut.on);
        assertTrue(server.isClosed());
        assertEquals("[]", p.bridge.midiList());
    }
}
