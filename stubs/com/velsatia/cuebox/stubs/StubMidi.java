/*
 * Unlike the system service, which lists every attached device, getDevices here reports at most
 * one device, and each plug replaces the previous one.
 */
package com.velsatia.cuebox.stubs;

import android.content.Context;
import android.media.midi.IMidiDeviceListener;
import android.media.midi.IMidiDeviceOpenCallback;
import android.media.midi.IMidiDeviceServer;
import android.media.midi.IMidiManager;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiInputPort;
import android.media.midi.MidiOutputPort;
import android.media.midi.MidiReceiver;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in MIDI service and device for Robolectric, which has no MIDI service; not real hardware.
 *
 * install() registers it into Robolectric's ServiceManager, so getSystemService(MIDI_SERVICE) gives the
 * framework's own MidiManager over it. It offers one device with one output port (bytes towards the app,
 * play) and one input port (bytes from the app, heard), plugged and unplugged while the app runs.
 * Robolectric cannot make the sockets that carry the bytes, so the two port classes are shadowed here
 * (registered in robolectric.properties) and hand the bytes over directly.
 */
public class StubMidi {

    static StubMidi current;

    final List<IMidiDeviceListener> listeners = new CopyOnWriteArrayList<>();
    final List<MidiReceiver> receivers = new CopyOnWriteArrayList<>();
    final ByteArrayOutputStream heard = new ByteArrayOutputStream();
    final IMidiDeviceServer server = ReflectionHelpers.createDelegatingProxy(IMidiDeviceServer.class, this);
    MidiDeviceInfo info;
    int nextId = 1;

    /** Registers a new stand-in as the MIDI service; call before the activity is built. */
    public static StubMidi install() {
        current = new StubMidi();
        ShadowServiceManager.addBinderService(Context.MIDI_SERVICE, IMidiManager.class,
            ReflectionHelpers.createDelegatingProxy(IMidiManager.class, current));
        return current;
    }

    /** Plugs the device in, under a new id, and tells the listeners. */
    public void plug(String name) throws RemoteException {
        Bundle p = new Bundle();
        p.putString(MidiDeviceInfo.PROPERTY_NAME, name);
        info = new MidiDeviceInfo(MidiDeviceInfo.TYPE_USB, nextId++, 1, 1, new String[] {"in"}, new String[] {"out"},
            p, false, MidiDeviceInfo.PROTOCOL_UNKNOWN);
        for (IMidiDeviceListener l : listeners) l.onDeviceAdded(info);
    }

    /** Pulls the device out: its ports go dead and the listeners are told. */
    public void unplug() throws RemoteException {
        MidiDeviceInfo gone = info;
        info = null;
        receivers.clear();
        for (IMidiDeviceListener l : listeners) l.onDeviceRemoved(gone);
    }

    /** The device sends bytes on its output port. */
    public void play(byte... b) throws IOException {
        for (MidiReceiver r : receivers) r.send(b, 0, b.length);
    }

    /** All bytes the app has sent to the device's input port. */
    public byte[] heard() {
        synchronized (heard) { return heard.toByteArray(); }
    }

    // ── IMidiManager, as MidiManager calls it ──

    public MidiDeviceInfo[] getDevices() {
        return info == null ? new MidiDeviceInfo[0] : new MidiDeviceInfo[] {info};
    }

    public void registerListener(IBinder token, IMidiDeviceListener l) { listeners.add(l); }

    public void unregisterListener(IBinder token, IMidiDeviceListener l) { listeners.remove(l); }

    public void openDevice(IBinder token, MidiDeviceInfo d, IMidiDeviceOpenCallback cb) throws RemoteException {
        cb.onDeviceOpened(info != null && info.getId() == d.getId() ? server : null, new Binder());
    }

    // ── IMidiDeviceServer, as MidiDevice calls it: the ports below never read the descriptor ──

    public FileDescriptor openInputPort(IBinder token, int port) { return new FileDescriptor(); }

    public FileDescriptor openOutputPort(IBinder token, int port) { return new FileDescriptor(); }

    /** The device's output port as the app holds it: connected receivers get what the device plays. */
    @Implements(MidiOutputPort.class)
    public static class OutputPort {
        final List<MidiReceiver> connected = new ArrayList<>();

        /**
         * The empty constructor skips the framework port's socket streams and reader thread, so
         * bytes reach receivers only through play.
         */
        protected void __constructor__(IMidiDeviceServer server, IBinder token, FileDescriptor fd, int port) {}

        @Implementation protected void onConnect(MidiReceiver r) { connected.add(r); current.receivers.add(r); }

        @Implementation protected void close() { current.receivers.removeAll(connected); }
    }

    /** The device's input port as the app holds it: what the app sends is heard by the device. */
    @Implements(MidiInputPort.class)
    public static class InputPort {
        protected void __constructor__(IMidiDeviceServer server, IBinder token, FileDescriptor fd, int port) {}

        /**
         * The timestamp is dropped; only the raw bytes are recorded.
         */
        @Implementation protected void onSend(byte[] msg, int offset, int count, long timestamp) {
            synchronized (current.heard) { current.heard.write(msg, offset, count); }
        }

        /**
         * Closing does nothing here, so the framework's socket close is skipped and bytes sent
         * afterwards are still recorded.
         */
        @Implementation protected void close() {}
    }
}
