/*
 * Tests CueMidi against StubMidi, which install registers as the MIDI service before each Page is
 * built. settle runs both the work posted to CueMidi's handler thread and the scripts it then
 * queues on the UI thread, so each check follows one plug, send or unplug.
 */
package com.velsatia.cuebox;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import com.velsatia.cuebox.stubs.StubMidi;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MidiTest {

    /**
     * Port ids join i or o, the device id and the port index; a second plug gets id 2, as Keys
     * does below.
     */
    static final String PADS = "[{\"id\":\"i1_0\",\"name\":\"Pads\",\"type\":\"input\"},{\"id\":\"o1_0\",\"name\":\"Pads\",\"type\":\"output\"}]";

    StubMidi device;
    Page page;

    @Before public void plugIn() throws Exception {
        device = StubMidi.install();
        device.plug("Pads");
        page = new Page();
        page.bridge.midiList();
        settle();
    }

    /** Lets CueMidi's thread finish what it was given, then the UI thread run the scripts it sent. */
    void settle() {
        shadowOf(page.app.midi.handler.getLooper()).idle();
        page.js();
    }

    @Test public void listShowsThePortsAndFollowsTheDevice() throws Exception {
        assertEquals(PADS, page.bridge.midiList());
        assertEquals("window.CueAppMidi&&CueAppMidi._state()", page.js());
        device.plug("Keys");
        settle();
        assertTrue(page.bridge.midiList().contains("{\"id\":\"i2_0\",\"name\":\"Keys\",\"type\":\"input\"}"));
    }

    @Test public void bytesFromTheDeviceReachThePage() throws Exception {
        // The status byte 0x90 reaches the page as the decimal 144, together with the input port's
        // id.
        device.play((byte) 0x90, (byte) 60, (byte) 127);
        assertEquals("window.CueAppMidi&&CueAppMidi._in('i1_0',[144,60,127])", page.js());
    }

    @Test public void sendDeliversThePagesBytes() {
        page.bridge.midiSend("o1_0", "[176,7,100]");
        settle();
        assertArrayEquals(new byte[] {(byte) 176, 7, 100}, device.heard());
    }

    @Test public void aDeviceRemovedWhileOpenLeavesTheList() throws Exception {
        // The first send reaches the device before the unplug. After it the list empties, _state
        // is called again, and the later send is dropped, so only {1} was heard.
        page.bridge.midiSend("o1_0", "[1]");
        device.unplug();
        settle();
        assertEquals("[]", page.bridge.midiList());
        assertEquals("window.CueAppMidi&&CueAppMidi._state()", page.js());
        page.bridge.midiSend("o1_0", "[144,60,0]");
        settle();
        assertArrayEquals(new byte[] {1}, device.heard());
    }
}
