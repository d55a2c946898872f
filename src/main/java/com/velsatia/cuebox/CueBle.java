/*
 * Runs the phone as a BLE peripheral: start opens a GATT server with TX, RX and INFO
 * characteristics and advertises the service UUID. State strings are reported to the page through
 * st. send splits outgoing JSON into packets whose first byte marks the last chunk and queues
 * them. pump sends those packets one notification at a time, and onNotificationSent drives it to
 * the next one. Incoming RX writes collect in rxBuffer until a last-chunk flag arrives, then the
 * page receives the decoded text. Only one central, dev, is tracked, and queue and busy are
 * guarded by this object's lock.
 */
package com.velsatia.cuebox;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.UUID;

import org.json.JSONObject;

/**
 * 안드로이드를 BLE 페리퍼럴(GATT 서버)로 쓰는 보조.
 *
 * 광고 + GATT 서버 + RX 수신 + TX notify 송신. 상태는 CueBLE._st, 수신 메시지는 CueBLE._msg 로 웹에 전달.
 * 페이로드 = JSON 문자열을 청크로 나눈 것, 각 청크의 첫 바이트 1 = 메시지의 마지막 청크.
 */
class CueBle {

    interface Js { void run(String js); }

    final Context ctx;
    final Js js;   // 웹뷰로 JS 를 보내는 출구

    CueBle(Context ctx, Js js) { this.ctx = ctx; this.js = js; }

    /**
     * JSONObject.quote turns s into a JSON string literal that is also valid JS, so any text can
     * be passed to _st.
     */
    void st(String s) { js.run("window.CueBLE&&CueBLE._st(" + JSONObject.quote(s) + ")"); }

    /** 이 안드로이드 장치의 블루투스 이름. 어댑터가 없거나 실패하면 빈 문자열. */
    String name() {
        try {
            BluetoothAdapter a = ((BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
            return a == null ? "" : a.getName();
        } catch (Exception e) { return ""; }
    }

    // ── BLE 상수 ──────────────────
    static final UUID SVC  = UUID.fromString("6b3e0001-8f1c-4c2a-9d6e-5a1c0b7e2f41"); // 서비스
    static final UUID TX   = UUID.fromString("6b3e0002-8f1c-4c2a-9d6e-5a1c0b7e2f41"); // notify:  이쪽→상대
    static final UUID RX   = UUID.fromString("6b3e0003-8f1c-4c2a-9d6e-5a1c0b7e2f41"); // write:   상대→이쪽
    static final UUID INFO = UUID.fromString("6b3e0004-8f1c-4c2a-9d6e-5a1c0b7e2f41"); // read: 현재 mtu
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"); // notify 구독 디스크립터(표준)

    BluetoothManager manager;
    BluetoothGattServer gattServer;
    BluetoothGattCharacteristic tx;
    BluetoothDevice dev;          // 붙은 상대 장치 (없으면 null)
    /**
     * 23 is the default ATT MTU, reset on each new connection until onMtuChanged reports a larger
     * value.
     */
    int mtu = 23;                 // INFO 읽기 응답 + 송신 청크 크기 기준
    BluetoothLeAdvertiser adv;
    // 송신 큐: notify 는 전송 완료(onNotificationSent) 후 다음 청크.
    final ArrayDeque<byte[]> queue = new ArrayDeque<>();
    /**
     * busy is true while one notification is in flight; on is set by start and cleared by stop.
     */
    boolean busy = false, on = false;
    /**
     * Main-looper handler, used here only to retry pump after a failed notify.
     */
    final Handler h = new Handler(Looper.getMainLooper());
    // 광고 결과 콜백
    final AdvertiseCallback advCb = new AdvertiseCallback() {
        // Reports "on" when a central is already attached, otherwise "adv".
        @Override public void onStartSuccess(AdvertiseSettings s) { st(dev != null ? "on" : "adv"); }
        @Override public void onStartFailure(int e) {
            if (e == ADVERTISE_FAILED_ALREADY_STARTED) { st(dev != null ? "on" : "adv"); return; } // 이미 켜짐 → 연결 상태 유지
            // 광고 데이터가 너무 크면 스캔 응답(이름) 없이 한 번 재시도.
            if (e == ADVERTISE_FAILED_DATA_TOO_LARGE) {
                try {
                    // The retry drops the scan response and the high TX power setting and reuses
                    // this callback, so its result also arrives here.
                    adv.startAdvertising(new AdvertiseSettings.Builder()
                            .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                            .setConnectable(true).setTimeout(0).build(),
                        new AdvertiseData.Builder().addServiceUuid(new ParcelUuid(SVC)).build(), null, this);
                    return;
                } catch (Exception ignored) {}
            }
            st("err:블루투스 광고를 못 했어요 (" + e + ")");
        }
    };

    /** 광고 + GATT 서버 시작. 결과는 CueBLE._st 로 — "adv"(광고 중·연결 대기) → 붙으면 "on".
     *  권한 부족이면 err. */
    synchronized void start() {
        try {
            manager = (BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
            if (adapter == null) { st("err:이 폰은 블루투스가 없어요"); return; }
            if (!adapter.isEnabled()) { st("err:폰의 블루투스를 켜 주세요 (설정 › 블루투스)"); return; }
            adv = adapter.getBluetoothLeAdvertiser();
            if (adv == null) { st("err:이 폰은 블루투스 장치 역할(광고)을 못 해요"); return; }
            // Closes any previous advertising, server, link and queue, so repeated start calls do
            // not stack servers.
            stopQuiet(); // 이전 서버/광고 잔재 제거 후 재시작
            gattServer = manager.openGattServer(ctx, gattCallback);
            if (gattServer == null) { st("err:블루투스 서버를 못 열었어요"); return; }

            BluetoothGattService svc = new BluetoothGattService(SVC, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            // TX is readable and notifiable; the CCCD descriptor added next lets a central
            // subscribe to it.
            tx = new BluetoothGattCharacteristic(TX,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
            tx.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            // RX accepts writes with or without response, and both kinds arrive in
            // onCharacteristicWriteRequest.
            BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(RX,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
            BluetoothGattCharacteristic info = new BluetoothGattCharacteristic(INFO,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
            svc.addCharacteristic(tx); svc.addCharacteristic(rx); svc.addCharacteristic(info);
            gattServer.addService(svc);

            AdvertiseSettings settings = new AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                .setConnectable(true).setTimeout(0).build(); // 0 = 무기한
            AdvertiseData data = new AdvertiseData.Builder()
                .addServiceUuid(new ParcelUuid(SVC)).setIncludeDeviceName(false).build(); // 광고엔 서비스 UUID만
            // 광고 최대 31B 라 이름은 스캔 응답으로.
            AdvertiseData scanResp = new AdvertiseData.Builder().setIncludeDeviceName(true).build();
            // on is set before the advertising result is known; a failure is reported only through
            // advCb.
            on = true;
            adv.startAdvertising(settings, data, scanResp, advCb); // 콜백→"adv"→(붙으면)"on"
        } catch (SecurityException se) {
            // SecurityException covers missing Bluetooth permissions at any of the steps above.
            st("err:블루투스 권한이 필요해요 — 다시 눌러 허락해 주세요");
        } catch (Exception e) { st("err:" + e.getMessage()); }
    }

    /** JSON 문자열을 TX notify 청크로 나눠 큐에 넣고 송신. */
    void send(String json) {
        // Without a connected central or an open server the message is dropped, not queued.
        if (dev == null || gattServer == null) return;
        byte[] b = json.getBytes(StandardCharsets.UTF_8);
        // Payload is capped at MTU minus 3 ATT bytes, and at 500, less the header byte; e.g. mtu
        // 185 gives 181 bytes per packet.
        int payMax = Math.min(500, mtu - 3) - 1; // 헤더 1바이트 뺀 패킷당 페이로드(기본 MTU면 19)
        if (payMax < 1) payMax = 1;
        synchronized (this) {
            // e.g. 45 bytes at payMax 19 become packets with 19, 19 and 7 payload bytes, and only
            // the last carries header 1.
            for (int off = 0; off < b.length || off == 0; ) { // 빈 페이로드도 1개(마지막 표시) 보냄
                int len = Math.min(payMax, b.length - off);
                byte[] pkt = new byte[1 + len];
                boolean isLast = (off + len) >= b.length;
                pkt[0] = (byte) (isLast ? 1 : 0); // [hdr] 0x01 = 메시지 꼬리
                System.arraycopy(b, off, pkt, 1, len);
                queue.add(pkt);
                off += len;
                // An empty message yields one 1-byte packet with header 1, and this break keeps
                // the off == 0 condition from looping forever.
                if (b.length == 0) break;
            }
        }
        // Called outside the lock; pump takes the lock itself and does nothing while a packet is
        // in flight.
        pump();
    }

    /** 큐에서 하나 꺼내 TX notify — 끝나면 콜백(onNotificationSent)에서 다음. */
    void pump() {
        boolean sent; byte[] pkt;
        synchronized (this) {
            if (busy || dev == null || queue.isEmpty()) return;
            // busy is claimed under the lock so only one caller notifies at a time; the notify
            // itself runs unlocked.
            pkt = queue.poll(); busy = true; sent = false;
        }
        try {
            tx.setValue(pkt);
            sent = gattServer.notifyCharacteristicChanged(dev, tx, false); // confirm=false: notification
        } catch (Exception ignored) {}
        // On failure the packet returns to the front to keep order, unless the central has gone,
        // and pump retries after 15 ms.
        if (!sent) {
            // notify 실패 — 패킷을 큐 앞에 되돌리고 잠시 후 재시도.
            synchronized (this) { busy = false; if (dev != null) queue.addFirst(pkt); }
            h.postDelayed(this::pump, 15);
        }
    }

    final BluetoothGattServerCallback gattCallback = new BluetoothGattServerCallback() {
        @Override public void onConnectionStateChange(BluetoothDevice d, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // A new connection resets the MTU and drops stale outgoing packets and any partial
                // incoming message.
                dev = d; mtu = 23;
                synchronized (CueBle.this) { queue.clear(); busy = false; }
                rxBuffer.reset();
                st("on");
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Disconnects from any device other than the current one are ignored.
                if (d.equals(dev)) {
                    dev = null; // 큐 비우고 상태만 전달, 광고는 다시 켜지 않음
                    synchronized (CueBle.this) { queue.clear(); busy = false; }
                    st("off");
                }
            }
        }
        // Only later send calls size packets from this value; packets already queued keep their
        // size.
        @Override public void onMtuChanged(BluetoothDevice d, int newMtu) { mtu = newMtu; }
        @Override public void onCharacteristicReadRequest(BluetoothDevice d, int reqId, int offset, BluetoothGattCharacteristic c) {
            // INFO 는 현재 협상 mtu 를 문자열로, 나머지는 빈 값. offset 부터 잘라 응답.
            byte[] v = INFO.equals(c.getUuid()) ? String.valueOf(mtu).getBytes(StandardCharsets.UTF_8) : new byte[0];
            // An offset past the end is clamped, giving an empty response instead of an exception;
            // e.g. mtu 185 read at offset 2 returns "5".
            int o = offset > v.length ? v.length : offset;
            byte[] out = new byte[v.length - o]; System.arraycopy(v, o, out, 0, out.length);
            gattServer.sendResponse(d, reqId, BluetoothGatt.GATT_SUCCESS, o, out);
        }
        @Override public void onCharacteristicWriteRequest(BluetoothDevice d, int reqId, BluetoothGattCharacteristic c, boolean pre, boolean resp, int offset, byte[] value) {
            // The response goes out for any characteristic, before the check that this is RX.
            if (resp) gattServer.sendResponse(d, reqId, BluetoothGatt.GATT_SUCCESS, offset, null); // 처리 전에 ACK
            if (!RX.equals(c.getUuid()) || value == null || value.length == 0) return;
            // The header byte is skipped, and the rest is appended whatever the header value is.
            rxBuffer.write(value, 1, value.length - 1);  // 청크 조립
            // Only header 1 completes a message; any other value waits for more chunks.
            if (value[0] == 1) { // 메시지 꼬리 → 문자열 디코드 후 웹에 전달
                String s = new String(rxBuffer.toByteArray(), StandardCharsets.UTF_8);
                rxBuffer.reset();
                js.run("window.CueBLE&&CueBLE._msg(" + JSONObject.quote(s) + ")");
            }
        }
        @Override public void onDescriptorWriteRequest(BluetoothDevice d, int reqId, BluetoothGattDescriptor desc, boolean pre, boolean resp, int offset, byte[] value) {
            // CCCD write = notify 구독. ACK 만 하고 구독 상태는 추적하지 않음.
            if (resp) gattServer.sendResponse(d, reqId, BluetoothGatt.GATT_SUCCESS, offset, null);
        }
        @Override public void onDescriptorReadRequest(BluetoothDevice d, int reqId, int offset, BluetoothGattDescriptor desc) {
            // Gives the same answer for every descriptor and ignores the requested offset.
            gattServer.sendResponse(d, reqId, BluetoothGatt.GATT_SUCCESS, 0, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE); // "notify 켜짐"
        }
        // status is not checked: any completion frees busy and sends the next queued packet.
        @Override public void onNotificationSent(BluetoothDevice d, int status) { synchronized (CueBle.this) { busy = false; } pump(); } // 이전 청크 완료 → 다음
    };
    /**
     * An instance field set during construction, so it exists before any callback from the server
     * that start opens.
     */
    final ByteArrayOutputStream rxBuffer = new ByteArrayOutputStream(); // RX 청크 누적 버퍼

    /** 광고/GATT 리소스 정리(예외 삼킴) — start 재시작·stop 공용. 상태 콜백은 안 보냄. */
    void stopQuiet() {
        try { if (adv != null) adv.stopAdvertising(advCb); } catch (Exception ignored) {}
        // A connected central is disconnected before the server is closed.
        try { if (gattServer != null) { if (dev != null) gattServer.cancelConnection(dev); gattServer.close(); } } catch (Exception ignored) {}
        // Fields are cleared even if closing threw, so the next start opens a fresh server.
        gattServer = null; dev = null;
        synchronized (this) { queue.clear(); busy = false; }
    }
    /** 광고·GATT 정리. */
    synchronized void stop() { on = false; stopQuiet(); }
}
