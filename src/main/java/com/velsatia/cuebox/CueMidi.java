/*
 * Connects Android MIDI devices to a JavaScript page through the Js callback. start() opens every
 * device already present and registers a device callback on a private handler thread, so devices
 * that are added later are opened and removed ones are closed there. Ports of each open device are
 * stored under keys: "i<id>_<port>" for ports the app reads and "o<id>_<port>" for ports it
 * writes. Incoming bytes become CueAppMidi._in calls, and device changes become CueAppMidi._state
 * calls. list() reports the ports as JSON, and send() writes a JSON byte array to a port.
 */
package com.velsatia.cuebox;

// Android MidiManager ↔ JS 브리지.
class CueMidi {
    /**
     * Receives JavaScript source text; this class only builds calls on window.CueAppMidi and hands
     * them over.
     */
    interface Js { void run(String js); }
    final android.media.midi.MidiManager midiManager;
    final android.os.Handler handler;
    final Js js;
    /**
     * devs and infos are keyed by MidiDeviceInfo id; close(id) removes the entry from both.
     */
    final java.util.Map<Integer, android.media.midi.MidiDevice> devs = new java.util.HashMap<>();
    final java.util.Map<Integer, android.media.midi.MidiDeviceInfo> infos = new java.util.HashMap<>();
    /**
     * ins holds device outputs (which the app reads) and outs holds device inputs (which the app
     * writes); names shares its keys with both maps.
     */
    final java.util.Map<String, android.media.midi.MidiOutputPort> ins = new java.util.HashMap<>();
    final java.util.Map<String, android.media.midi.MidiInputPort> outs = new java.util.HashMap<>();
    final java.util.Map<String, String> names = new java.util.HashMap<>();
    boolean started = false;
    android.media.midi.MidiManager.DeviceCallback callback;

    /**
     * False when getSystemService returned no MIDI service.
     */
    boolean ok() { return midiManager != null; }

    CueMidi(android.content.Context ctx, Js js) {
        this.midiManager = (android.media.midi.MidiManager) ctx.getSystemService(android.content.Context.MIDI_SERVICE);
        this.js = js;
        // Device callbacks, openDevice results and send() work all run one after another on this
        // thread.
        android.os.HandlerThread th = new android.os.HandlerThread("cuemidi");
        th.start();
        this.handler = new android.os.Handler(th.getLooper());
    }

    // 현재 장치를 모두 열고, 이후 장치 추가·제거를 감시(한 번만 실행).
    synchronized void start() {
        // started is set under the lock, so repeated list() calls neither reopen devices nor
        // register the callback twice.
        if (midiManager == null || started) return;
        started = true;
        for (android.media.midi.MidiDeviceInfo info : midiManager.getDevices()) open(info);
        midiManager.registerDeviceCallback(callback = new android.media.midi.MidiManager.DeviceCallback() {
            @Override public void onDeviceAdded(android.media.midi.MidiDeviceInfo info) { open(info); }
            @Override public void onDeviceRemoved(android.media.midi.MidiDeviceInfo info) { close(info.getId()); changed(); }
        }, handler);
    }

    /**
     * Uses PROPERTY_NAME, then PROPERTY_PRODUCT if the name is null or empty, then the id. For
     * example, with no name, no product and id 3, it returns "미디 장치 3".
     */
    static String nameOf(android.media.midi.MidiDeviceInfo info) {
        android.os.Bundle p = info.getProperties();
        String n = p.getString(android.media.midi.MidiDeviceInfo.PROPERTY_NAME);
        if (n == null || n.isEmpty()) n = p.getString(android.media.midi.MidiDeviceInfo.PROPERTY_PRODUCT);
        return n != null ? n : ("미디 장치 " + info.getId());
    }

    void open(android.media.midi.MidiDeviceInfo info) {
        // openDevice is asynchronous and devs is filled only in its callback.
        if (devs.containsKey(info.getId())) return;
        midiManager.openDevice(info, (dev) -> {
            // A null device means opening failed, so nothing is stored and no _state call is made.
            if (dev == null) return;
            synchronized (CueMidi.this) {
                int id = info.getId();
                devs.put(id, dev);
                infos.put(id, info);
                String dn = nameOf(info);
                for (android.media.midi.MidiDeviceInfo.PortInfo pi : info.getPorts()) {
                    String pn = dn;
                    // The port name is appended only when the device has more than two ports. A
                    // two-port device "Pad" names both ports "Pad", but with four ports, port
                    // "MIDI 2" becomes "Pad MIDI 2".
                    if (pi.getName() != null && !pi.getName().isEmpty() && info.getPorts().length > 2) pn = dn + " " + pi.getName();
                    if (pi.getType() == android.media.midi.MidiDeviceInfo.PortInfo.TYPE_OUTPUT) {
                        // 장치의 출력 = 앱이 수신하는 '입력' 포트 → JS 프로그램으로 바이트 전달
                        final String key = "i" + id + "_" + pi.getPortNumber();
                        android.media.midi.MidiOutputPort p = dev.openOutputPort(pi.getPortNumber());
                        if (p != null) {
                            ins.put(key, p);
                            names.put(key, pn);
                            p.connect(new android.media.midi.MidiReceiver() {
                                @Override public void onSend(byte[] data, int o, int count, long ts) {
                                    StringBuilder sb = new StringBuilder("window.CueAppMidi&&CueAppMidi._in('").append(key).append("',[");
                                    // Masking yields 0 to 255. For example, note-on bytes 0x90
                                    // 0x40 0x64 on key i5_0 produce
                                    // CueAppMidi._in('i5_0',[144,64,100]).
                                    for (int q = 0; q < count; q++) { if (q > 0) sb.append(','); sb.append(data[o + q] & 0xff); }
                                    sb.append("])");
                                    CueMidi.this.js.run(sb.toString());
                                }
                            });
                        }
                    } else {
                        // 장치의 입력 = 앱이 송신하는 '출력' 포트
                        final String key = "o" + id + "_" + pi.getPortNumber();
                        android.media.midi.MidiInputPort p = dev.openInputPort(pi.getPortNumber());
                        if (p != null) { outs.put(key, p); names.put(key, pn); }
                    }
                }
            }
            // Called outside the lock, once every port of the device is stored.
            changed();
        }, handler);
    }

    synchronized void close(int id) {
        // Keys are copied before removal so the map is not changed while it is iterated. The
        // trailing "_" keeps id 1 from matching key "i12_0". A failing close is ignored so the
        // other ports are still released.
        for (String k : ins.keySet().toArray(new String[0])) if (k.startsWith("i" + id + "_")) { try { ins.remove(k).close(); } catch (Exception e) {} names.remove(k); }
        for (String k : outs.keySet().toArray(new String[0])) if (k.startsWith("o" + id + "_")) { try { outs.remove(k).close(); } catch (Exception e) {} names.remove(k); }
        android.media.midi.MidiDevice d = devs.remove(id); infos.remove(id);
        if (d != null) { try { d.close(); } catch (Exception e) {} }
    }

    void changed() { js.run("window.CueAppMidi&&CueAppMidi._state()"); }

    // 연결된 포트를 JSON 배열로 반환. 필요 시 start(지연).
    synchronized String list() {
        start();
        org.json.JSONArray arr = new org.json.JSONArray();
        try {
            // Each entry has the form {"id","name","type"}.
            for (String k : ins.keySet()) arr.put(new org.json.JSONObject().put("id", k).put("name", names.get(k)).put("type", "input"));
            for (String k : outs.keySet()) arr.put(new org.json.JSONObject().put("id", k).put("name", names.get(k)).put("type", "output"));
        } catch (Exception e) {}
        return arr.toString();
    }

    // JS → 장치: '출력' 포트로 바이트 송신(핸들러 스레드에서 처리).
    void send(String portId, String bytesJson) {
        // The caller returns at once, and the port lookup happens later on the handler thread.
        handler.post(() -> {
            android.media.midi.MidiInputPort p;
            synchronized (CueMidi.this) { p = outs.get(portId); }
            if (p == null) return;
            try {
                org.json.JSONArray a = new org.json.JSONArray(bytesJson);
                byte[] buf = new byte[a.length()];
                // The cast keeps the low 8 bits, so 144 is sent as 0x90 and 256 as 0. Any parse
                // error drops the whole message.
                for (int i = 0; i < buf.length; i++) buf[i] = (byte) a.getInt(i);
                p.send(buf, 0, buf.length);
            } catch (Exception e) {}
        });
    }

    // 장치 감시를 멈추고 핸들러 스레드를 끝낸 뒤, 열린 모든 장치·포트 해제(액티비티 종료 시).
    synchronized void stopAll() {
        // callback is still null if start() never ran.
        if (callback != null) midiManager.unregisterDeviceCallback(callback);
        handler.getLooper().quitSafely();
        // Ids are copied because close() removes entries from devs.
        for (Integer id : devs.keySet().toArray(new Integer[0])) close(id);
    }
}
