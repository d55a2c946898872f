/*
 * Exercises CueBle through the bridge with Bluetooth enabled and the adapter named Stage.
 * StubGattServer plays the connected central, and connect starts the peripheral and announces one
 * fixed remote device. Tests read each state or message the helper pushes to the page as the last
 * evaluated script. They drive the GATT callbacks by hand to check chunked receive, MTU reporting
 * and notification pacing.
 */
package com.velsatia.cuebox;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.velsatia.cuebox.stubs.StubGattServer;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BleTest {

    BluetoothAdapter adapter;
    BluetoothDevice central;
    Page page;

    static BluetoothAdapter adapter() {
        return ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    @Before public void bluetoothOn() {
        adapter = adapter();
        adapter.setName("Stage");
        shadowOf(adapter).setEnabled(true);
        central = adapter.getRemoteDevice("11:22:33:44:55:66");
        page = new Page();
    }

    /** Starts the peripheral and lets the central connect. */
    StubGattServer connect() {
        page.bridge.bleStart();
        StubGattServer server = (StubGattServer) shadowOf(page.app.ble.gattServer);
        server.notifyConnection(central);
        return server;
    }

    /**
     * Builds one wire chunk: a leading flag byte, 0 when more follows and 1 for the last chunk,
     * then the UTF-8 text.
     */
    static byte[] chunk(int last, String s) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8), c = new byte[b.length + 1];
        c[0] = (byte) last;
        System.arraycopy(b, 0, c, 1, b.length);
        return c;
    }

    @Test public void nameIsTheAdapters() {
        assertEquals("Stage", page.bridge.bleName());
    }

    @Test public void startAdvertisesTheServiceAndReportsEachState() {
        page.bridge.bleStart();
        assertEquals("window.CueBLE&&CueBLE._st(\"adv\")", page.js());
        assertArrayEquals(new String[] {Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT},
            shadowOf(page.app).getLastRequestedPermission().requestedPermissions);
        // One advertising set was requested, and the GATT service with its INFO characteristic
        // exists before any central connects.
        assertEquals(1, shadowOf(page.app.ble.adv).getAdvertisingSetRequestCount());
        StubGattServer server = (StubGattServer) shadowOf(page.app.ble.gattServer);
        assertNotNull(page.app.ble.gattServer.getService(CueBle.SVC).getCharacteristic(CueBle.INFO));
        server.notifyConnection(central);
        assertEquals("window.CueBLE&&CueBLE._st(\"on\")", page.js());
        server.notifyDisconnection(central);
        assertEquals("window.CueBLE&&CueBLE._st(\"off\")", page.js());
        page.bridge.bleStop();
        assertTrue(server.isClosed());
    }

    @Test public void startReportsBluetoothOff() {
        shadowOf(adapter).setEnabled(false);
        page.bridge.bleStart();
        assertEquals("window.CueBLE&&CueBLE._st(\"err:폰의 블루투스를 켜 주세요 (설정 › 블루투스)\")", page.js());
        // With Bluetooth off, the error goes to the page and no GATT server is opened.
        assertNull(page.app.ble.gattServer);
    }

    @Test public void receiveJoinsTheChunksAndInfoAnswersTheMtu() {
        StubGattServer server = connect();
        BluetoothGattServerCallback cb = server.getGattServerCallback();
        var svc = page.app.ble.gattServer.getService(CueBle.SVC);
        // The first chunk, with flag 0, is held back, so the page gets nothing. Only the flag-1
        // chunk completes {"cue":7}, which arrives as a JSON-escaped string.
        server.notifyOnCharacteristicWriteRequest(central, 1, svc.getCharacteristic(CueBle.RX), false, true, 0, chunk(0, "{\"cue\":"));
        page.js();
        server.notifyOnCharacteristicWriteRequest(central, 2, svc.getCharacteristic(CueBle.RX), false, true, 0, chunk(1, "7}"));
        assertEquals("window.CueBLE&&CueBLE._msg(\"{\\\"cue\\\":7}\")", page.js());

        cb.onMtuChanged(central, 185);
        // The write requests above asked for responses, so the list is cleared to make the INFO
        // read's reply the first entry.
        server.clearResponses();
        cb.onCharacteristicReadRequest(central, 3, 0, svc.getCharacteristic(CueBle.INFO));
        assertEquals("185", new String(server.getResponses().get(0), StandardCharsets.UTF_8));
    }

    @Test public void sendSplitsTheJsonIntoChunksSizedFromTheMtu() {
        StubGattServer server = connect();
        // At the default MTU of 23, 3 bytes go to the ATT header and 1 to the flag, which leaves
        // 19 text bytes per chunk.
        String json = "{\"cue\":12,\"name\":\"Intro music\"}";   // 32 bytes: 19 + 13 at the default MTU of 23
        page.bridge.bleSend(json);
        // Only the first chunk is notified until the stack reports it sent; onNotificationSent
        // then releases the second chunk.
        assertEquals(1, server.notified.size());
        server.getGattServerCallback().onNotificationSent(central, 0);
        assertEquals(List.of(Arrays.toString(chunk(0, json.substring(0, 19))), Arrays.toString(chunk(1, json.substring(19)))),
            server.notified.stream().map(Arrays::toString).toList());
    }
}
