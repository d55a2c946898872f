/*
 * Keeps notification bytes in notified instead of sending them, and ignores confirm, which on
 * Android asks for an indication.
 */
package com.velsatia.cuebox.stubs;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothGattServer;

/**
 * Stand-in for the Bluetooth stack's notify path, which Robolectric's GATT server shadow leaves out;
 * not real hardware. Registered in robolectric.properties: a notification to a connected central is
 * kept in notified, as the central would receive it.
 */
@Implements(BluetoothGattServer.class)
public class StubGattServer extends ShadowBluetoothGattServer {

    public final List<byte[]> notified = new ArrayList<>();

    @Implementation
    protected boolean notifyCharacteristicChanged(BluetoothDevice device, BluetoothGattCharacteristic c, boolean confirm) {
        if (!isConnectedToDevice(device)) return false;
        notified.add(c.getValue().clone());
        return true;
    }
}
