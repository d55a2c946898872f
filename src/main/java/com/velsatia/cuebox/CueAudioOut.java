/*
 * Plays PCM pushed from the web view on one USB output device through a single streaming
 * AudioTrack. start picks the device by uid, builds a stereo 16-bit track and launches a writer
 * thread. pcm decodes base64 chunks into a queue that the writer drains with blocking writes. The
 * on flag and the thread reference are shared: a writer continues only while on is true and it is
 * still the current thread. stop clears on and joins the writer before anything is reopened.
 */
package com.velsatia.cuebox;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Base64;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * USB 오디오 인터페이스 하나를 전용 출력으로 잡아, 웹뷰가 보낸 PCM 을 그 장치로 직접 재생한다.
 *
 *  · 출력 장치 목록 : AudioManager.getDevices(OUTPUTS) 중 USB 만 → {uid,name,outCh}
 *  · 출력 스트림    : CHANNEL_OUT_STEREO + PCM16, 샘플레이트는 호출부가 지정
 *  · 재생 스레드    : 웹뷰가 밀어 넣은 base64 PCM 을 큐에 쌓고 AudioTrack 으로 write()
 *
 * 필터: TYPE_USB_DEVICE / USB_HEADSET / USB_ACCESSORY.
 */
class CueAudioOut {

    final Context ctx;
    /**
     * Decoded chunks waiting to be written; pcm calls produce them and the single writer thread
     * consumes them.
     */
    final LinkedBlockingQueue<byte[]> queue = new LinkedBlockingQueue<>();
    AudioTrack track;
    /**
     * Volatile because the writer compares itself against this field to detect that it has been
     * replaced.
     */
    volatile Thread thread;
    volatile boolean on;
    /** 현재 붙어 있는 전용 출력 장치 uid. */
    String currentUid = "";

    CueAudioOut(Context ctx) { this.ctx = ctx; }

    // ── 출력 장치 목록 ──────────────────────────

    AudioDeviceInfo[] outs() {
        AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        return am == null ? new AudioDeviceInfo[0] : am.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
    }

    /** USB 출력 장치만 골라 JSON. */
    String list() {
        JSONArray arr = new JSONArray();
        try {
            for (AudioDeviceInfo d : outs()) {
                if (!CueAudioIn.usb(d)) continue;
                JSONObject o = new JSONObject();
                o.put("uid", "android:" + d.getId());
                o.put("name", String.valueOf(d.getProductName()));
                o.put("outCh", CueAudioIn.maxOf(d.getChannelCounts(), 2));
                arr.put(o);
            }
        } catch (Exception ignored) {}
        return arr.toString();
    }

    // ── 출력 시작/중지 ──────────────────────────

    /** 장치 deviceUid(비어 있으면 첫 USB 출력)를 rate 로 열어 재생 스레드 시작.
     *  결과 = {result:{name,uid,rate}} 또는 {error}. */
    synchronized String start(String deviceUid, int rate) {
        // Stops and joins any previous writer first, so only one track plays at a time.
        stop();
        try {
            AudioDeviceInfo dev = null;
            for (AudioDeviceInfo d : outs()) {
                if (!CueAudioIn.usb(d)) continue;
                if (deviceUid == null || deviceUid.isEmpty() || deviceUid.equals("android:" + d.getId())) { dev = d; break; }
            }
            if (dev == null) return CueAudioIn.err("USB 출력 장치가 꽂혀 있지 않아요");
            // The track is always stereo whatever the device's channel count, so incoming PCM must
            // be interleaved stereo 16-bit.
            final int outCh = 2;
            int minBuf = AudioTrack.getMinBufferSize(rate, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
            // Buffer is the larger of the platform minimum and rate/25 stereo 16-bit frames; e.g.
            // 48000 gives 1920*2*2 = 7680 bytes.
            AudioTrack t = new AudioTrack.Builder()
                .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
                .setAudioFormat(new AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(rate).setChannelMask(AudioFormat.CHANNEL_OUT_STEREO).build())
                .setBufferSizeInBytes(Math.max(minBuf, rate / 25 * 2 * outCh)) // ≈40ms 여유
                .setTransferMode(AudioTrack.MODE_STREAM).build();
            // An uninitialized track is released and reported before any field is changed.
            if (t.getState() != AudioTrack.STATE_INITIALIZED) { t.release(); return CueAudioIn.err("출력을 열지 못했어요"); }
            t.setPreferredDevice(dev);
            t.play();
            track = t;
            on = true;
            // Drops chunks left from an earlier session; pcm ignores data while on is false.
            queue.clear();
            currentUid = "android:" + dev.getId();
            String name = String.valueOf(dev.getProductName());
            thread = new Thread(() -> {
                try {
                    // stop 이 on 을 끄면 이 스레드는 빠져나와 자기 트랙을 정리한다
                    while (on && thread == Thread.currentThread()) {
                        // The timed poll lets the loop recheck its exit conditions every 200 ms
                        // even with no data, so the join in stop returns.
                        byte[] b = queue.poll(200, TimeUnit.MILLISECONDS);
                        if (b == null) continue;
                        // Rechecked after the wait so that a chunk taken after stop is not written
                        // to a track being torn down.
                        if (!on || thread != Thread.currentThread()) break;
                        t.write(b, 0, b.length);
                    }
                } catch (Exception ignored) {}
                // The thread owns t and stops and releases it itself, never through the track
                // field.
                try { t.stop(); } catch (Exception ignored) {}
                try { t.release(); } catch (Exception ignored) {}
            });
            thread.start();
            JSONObject res = new JSONObject();
            res.put("name", name); res.put("uid", currentUid); res.put("rate", rate);
            return new JSONObject().put("result", res).toString();
        } catch (Exception e) { return CueAudioIn.err(String.valueOf(e.getMessage())); }
    }

    /** 웹이 밀어 넣은 base64 PCM 을 디코드해 큐에 쌓고 재생 스레드가 write 한다.
     *  큐가 길게 밀리면 쌓인 것을 버림. */
    void pcm(String b64) {
        if (!on) return;
        // More than 30 pending chunks discards the whole backlog, accepting a gap in exchange for
        // lower latency.
        if (queue.size() > 30) queue.clear();
        try {
            // Malformed base64 throws and the chunk is skipped.
            queue.offer(Base64.decode(b64, Base64.NO_WRAP));
        } catch (Exception ignored) {}
    }

    synchronized void stop() {
        on = false;
        // 재생 스레드는 on=false 를 보고 루프를 빠져나와 자기 트랙을 stop/release 한다.
        // 다음 start 가 on 을 다시 켜기 전에 그 스레드가 끝나도록 기다린다.
        if (thread != null) try { thread.join(); } catch (InterruptedException ignored) {}
        // Only the reference is dropped; once join has returned, the writer has already released
        // the track.
        track = null;
        currentUid = "";
        queue.clear();
    }
}
