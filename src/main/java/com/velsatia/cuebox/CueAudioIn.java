/*
 * Lists USB audio inputs as JSON and runs one capture thread per tap key. Each thread pulls
 * interleaved 16-bit frames from an AudioRecord pinned to a chosen device. start resolves the
 * device by its "android:" plus id uid and opens a recorder, falling back from all channels to
 * stereo to mono. It then hands the recorder to a Tap thread stored in taps under the key. Each
 * Tap copies out only its channel slice and pushes it to the page as base64 through the Js
 * callback.
 */
package com.velsatia.cuebox;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Base64;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 안드로이드 오디오 "입력" 보조. USB 오디오 인터페이스를 장치(uid)로 직접 고르고,
 * 그 장치의 채널을 AudioRecord 로 읽어 웹뷰로 밀어 넣는다.
 *
 *  · 입력 목록     : AudioManager.getDevices(INPUTS) 중 USB 만 → {uid,name,inCh,rate,...}
 *  · 녹음          : 16비트 interleaved 중 고른 채널만 16비트 PCM base64 로 웹뷰에 전달
 *  · 채널          : 장치의 전체 채널을 받아 index 부터 n 채널만 골라냄
 *
 * 안드로이드가 USB 입력을 공개하는지는 기기/OS 마다 다름. 안 보이면 목록이 비어 있을 수 있음.
 */
class CueAudioIn {

    /**
     * Sink for JavaScript strings aimed at the web view; Tap threads call it from their own
     * thread, not from the caller's.
     */
    interface Js { void run(String js); }

    final Context ctx;
    final Js js;
    /**
     * Live capture threads by tap key; only touched inside the synchronized start, stop and
     * stopAll, so one key has at most one Tap.
     */
    final HashMap<String, Tap> taps = new HashMap<>();

    CueAudioIn(Context ctx, Js js) { this.ctx = ctx; this.js = js; }

    // ── 입력 장치 목록 (USB 만) ──────────────────────

    static boolean usb(AudioDeviceInfo d) {
        int t = d.getType();
        return t == AudioDeviceInfo.TYPE_USB_DEVICE
            || t == AudioDeviceInfo.TYPE_USB_HEADSET
            || t == AudioDeviceInfo.TYPE_USB_ACCESSORY;
    }

    /**
     * Largest positive entry of a, or def when a is null, empty or has nothing above zero; e.g.
     * {1,2,8} gives 8, and {} with def 2 gives 2.
     */
    static int maxOf(int[] a, int def) {
        int m = 0; if (a != null) for (int v : a) m = Math.max(m, v);
        return m > 0 ? m : def;
    }

    AudioDeviceInfo[] inputs() {
        AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        // With no audio service the result is an empty array, so callers loop over nothing and
        // list returns [].
        return am == null ? new AudioDeviceInfo[0] : am.getDevices(AudioManager.GET_DEVICES_INPUTS);
    }

    /** USB 입력 장치 목록 JSON. 없으면 []. */
    String list() {
        JSONArray arr = new JSONArray();
        // Any exception mid-loop keeps the entries built so far and still returns valid JSON.
        try {
            for (AudioDeviceInfo d : inputs()) {
                if (!usb(d)) continue;
                JSONObject o = new JSONObject();
                // The uid is "android:" plus the platform device id; start here and in CueAudioOut
                // match against this same form.
                o.put("uid", "android:" + d.getId());
                o.put("name", String.valueOf(d.getProductName()));
                o.put("mfr", "");
                o.put("model", "");
                o.put("inCh", maxOf(d.getChannelCounts(), 2));   // 가능한 입력 채널 중 최대
                o.put("outCh", 0);
                // Highest advertised sample rate, or 48000 when the device reports none; start
                // chooses its capture rate separately.
                o.put("rate", maxOf(d.getSampleRates(), 48000));
                o.put("def", false);
                o.put("loose", true);
                arr.put(o);
            }
        } catch (Exception ignored) {}
        return arr.toString();
    }

    // ── 녹음: 장치 d 의 채널 ch 를 읽어 웹뷰로 ──────────

    AudioRecord open(AudioDeviceInfo d, int rate, int ch) {
        try {
            AudioFormat.Builder fb = new AudioFormat.Builder()
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setSampleRate(rate);
            // One or two channels use the positional mono or stereo masks; more use an index mask
            // with the low ch bits set, e.g. ch=4 gives 0b1111.
            if (ch <= 2) fb.setChannelMask(ch == 1 ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO);
            else fb.setChannelIndexMask((1 << ch) - 1);      // 전체 채널 장치 인덱스 마스크
            AudioFormat fmt = fb.build();
            // The minimum is always queried with a mono or stereo mask and then scaled by ch/2;
            // e.g. min 3840 with ch=8 gives 15360 bytes.
            int min = AudioRecord.getMinBufferSize(rate, ch == 1 ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT);
            int buf = min > 0 ? min * Math.max(1, ch / 2) : 0;
            // Floor of 480 frames times 4 bytes per channel, e.g. 480*4*2 = 3840 bytes for stereo.
            buf = Math.max(buf, 480 * 4 * ch);
            AudioRecord rec = new AudioRecord.Builder()
                .setAudioSource(MediaRecorder.AudioSource.UNPROCESSED) // 가공 없는 원음
                .setAudioFormat(fmt).setBufferSizeInBytes(buf).build();
            // An uninitialized recorder is released and null is returned, so start can retry with
            // fewer channels.
            if (rec.getState() != AudioRecord.STATE_INITIALIZED) { rec.release(); return null; }
            // The preferred device is set only after a successful build; a null d leaves routing
            // to the system.
            if (d != null) rec.setPreferredDevice(d);
            return rec;
        } catch (Exception e) { return null; }
    }

    /** 장치 deviceUid 의 인덱스 index 채널부터 n 채널을 전용으로 녹음해 웹뷰에 전달.
     *  결과 = {result:{rate,n,total,name}} */
    synchronized String start(String tapKey, String deviceUid, int index, int n) {
        // Removes any tap with the same key and joins its thread, so its recorder is released
        // before the device is opened again.
        stop(tapKey);
        try {
            AudioDeviceInfo dev = null;
            for (AudioDeviceInfo d : inputs()) {
                if (!usb(d)) continue;
                // A null or empty uid takes the first USB input found.
                if (deviceUid == null || deviceUid.isEmpty() || deviceUid.equals("android:" + d.getId())) { dev = d; break; }
            }
            if (dev == null) return err("그 장치가 지금 꽂혀 있지 않아요");
            int total = maxOf(dev.getChannelCounts(), 2);
            // 48000 is kept whenever the device lists it or lists no rates at all.
            int rate = 48000;
            int[] rates = dev.getSampleRates();
            if (rates != null && rates.length > 0) {
                boolean has48 = false; for (int r : rates) if (r == 48000) has48 = true;
                if (!has48) rate = rates[0];         // 48k 가 없으면 장치가 지원하는 첫 rate
            }
            // 전체 채널 장치 마스크를 AudioRecord 가 거부할 수 있음 → 단계적으로 시도:
            // 전체 채널 → 스테레오 → 모노. 열린 채널 수가 total 이 된다.
            AudioRecord rec = open(dev, rate, total);
            // Above 2 drops to 2, then 2 drops to 1; e.g. an 8-channel device tries 8, then 2,
            // then 1, and total ends as whatever opened.
            while (rec == null && total > 1) {
                total = total > 2 ? 2 : 1;
                rec = open(dev, rate, total);
            }
            if (rec == null) return err("입력을 열지 못했어요");
            // index is zero-based; with total 2 and index 2, the message reports input 3 as
            // missing.
            if (index >= total) { rec.release(); return err("이 기기에서는 이 장치를 " + total + "채널까지만 받을 수 있어요 (" + (index+1) + "번 입력 없음)"); }
            // Clamps n to at least 1 and to the channels left after index; e.g. total 2, index 1,
            // n 4 gives n=1.
            n = Math.max(1, Math.min(n, total - index));
            Tap tap = new Tap(tapKey, rec, total, index, n);
            // The entry is stored before the thread starts, so a later stop for this key can find
            // and join it.
            taps.put(tapKey, tap);
            tap.start();
            JSONObject res = new JSONObject();
            res.put("rate", rate); res.put("n", n); res.put("total", total);
            res.put("name", String.valueOf(dev.getProductName()));
            return new JSONObject().put("result", res).toString();
        } catch (Exception e) { return err(String.valueOf(e.getMessage())); }
    }

    synchronized void stop(String tapKey) {
        Tap t = taps.remove(tapKey);
        // 스레드가 녹음기를 놓을 때까지 기다린다: 같은 장치를 곧바로 다시 열 수 있게.
        if (t != null) { t.on = false; try { t.join(); } catch (InterruptedException ignored) {} }
    }

    /**
     * Only clears the flags and the map without joining; each thread releases its recorder when it
     * leaves its loop.
     */
    synchronized void stopAll() {
        for (Tap t : taps.values()) t.on = false;
        taps.clear();
    }

    static String err(String m) {
        // Falls back to a fixed error string if building the JSON throws.
        try { return new JSONObject().put("error", m).toString(); } catch (Exception e) { return "{\"error\":\"?\"}"; }
    }

    // ── 전용 입력 스트림(채널 n개) ─────────────────
    class Tap extends Thread {
        /**
         * total is the recorder's interleaved channel count; firstCh and channels select the
         * contiguous slice sent to the page.
         */
        final String key; final AudioRecord rec; final int total, firstCh, channels;
        /**
         * Volatile so a stop from another thread is seen at the next loop check, after the current
         * read returns.
         */
        volatile boolean on = true;
        Tap(String key, AudioRecord rec, int total, int firstCh, int channels) {
            this.key = key; this.rec = rec; this.total = total; this.firstCh = firstCh; this.channels = channels;
        }
        @Override
        public void run() {
            int frames = total * 480;                       // 480프레임씩(총 채널)
            short[] buf = new short[frames];
            // Sized for a full 480-frame read of the selected channels; e.g. 2 channels need 1920
            // bytes.
            byte[] out = new byte[channels * 480 * 2];       // channels 채널 × 480프레임 × 16bit
            try {
                rec.startRecording();
                while (on) {
                    int s = rec.read(buf, 0, frames);
                    // Zero samples just reads again; a negative error code ends the loop and falls
                    // through to stop and release.
                    if (s <= 0) { if (s < 0) break; continue; }
                    // s counts shorts, so frames read is s/total, and integer division drops any
                    // partial trailing frame.
                    int got = s / total, oo = 0;            // 총 채널에서 firstCh~+channels 만 골라냄
                    // Samples are written low byte first; e.g. total 4, firstCh 1, channels 2
                    // copies shorts 1 and 2 of every frame.
                    for (int fr = 0; fr < got; fr++)
                        for (int c = 0; c < channels; c++) { short v = buf[fr * total + firstCh + c]; out[oo++] = (byte) (v & 0xff); out[oo++] = (byte) ((v >> 8) & 0xff); }
                    String b64 = Base64.encodeToString(out, 0, oo, Base64.NO_WRAP);
                    // key and b64 sit inside single-quoted JS literals; base64 with NO_WRAP
                    // contains no quotes or newlines.
                    js.run("window.__macAudio&&__macAudio._pcm('" + key + "','" + b64 + "')");
                }
            } catch (Exception ignored) {}
            // Runs however the loop ended, whether by stop, a read error or an exception, so this
            // thread always releases its own recorder.
            try { rec.stop(); } catch (Exception ignored) {}
            try { rec.release(); } catch (Exception ignored) {}
        }
    }
}
