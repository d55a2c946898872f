/*
 * Shows the CueBox page in a WebView and lets its script reach the device's audio, BLE and MIDI
 * through one bridge. onCreate builds the helpers and gives the input, BLE and MIDI ones the js
 * method, so their own threads can call back into the page. It then registers Bridge before the
 * first load. Each page call on Bridge goes to one helper, and that helper's string goes straight
 * back to the page. onDestroy stops all four helpers before the activity is torn down.
 */
package com.velsatia.cuebox;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

/**
 * 시작 화면: CueBox 웹 페이지를 띄우는 전체 화면 웹뷰.
 * 네 보조(오디오 입력·출력, BLE, MIDI)를 만들고, 페이지에는 브리지 객체 하나(window.CueApp)를 건넨다.
 */
public class MainActivity extends Activity {

    /** CueBox 웹 페이지 주소 (이 저장소에 없음). 이 기계를 가리킨다. */
    static final String PAGE = "http://localhost:8080/";

    WebView web;
    CueAudioIn audioIn;
    CueAudioOut audioOut;
    CueBle ble;
    CueMidi midi;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        setContentView(web);
        audioIn = new CueAudioIn(this, this::js);
        audioOut = new CueAudioOut(this);
        ble = new CueBle(this, this::js);
        midi = new CueMidi(this, this::js);
        // Registered before loadUrl because an interface added to a WebView is only visible to
        // pages loaded after it. Its methods then run on a WebView background thread, not the UI
        // thread, which is why js and ask post their work with runOnUiThread.
        web.addJavascriptInterface(new Bridge(), "CueApp");
        web.loadUrl(PAGE);
    }

    /** 보조들이 웹뷰로 보내는 JS 출구 — UI 스레드에서 실행. */
    void js(String s) { runOnUiThread(() -> web.evaluateJavascript(s, null)); }

    /** 아직 없는 권한을 사용자에게 묻는다. */
    void ask(String... perms) {
        // If any one permission is missing, the whole list is requested once. The request is
        // posted to the UI thread and not awaited, so the caller's start call runs before the user
        // has answered.
        for (String p : perms)
            if (checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) { runOnUiThread(() -> requestPermissions(perms, 1)); return; }
    }

    @Override
    protected void onDestroy() {
        audioIn.stopAll();
        audioOut.stop();
        ble.stop();
        midi.stopAll();
        super.onDestroy();
    }

    /** 페이지가 부르는 브리지: 각 호출을 그 일의 보조에 넘기고 결과 문자열을 돌려준다. */
    class Bridge {
        @JavascriptInterface public String audioInList() { return audioIn.list(); }
        @JavascriptInterface public String audioInStart(String tap, String uid, int index, int n) {
            ask(Manifest.permission.RECORD_AUDIO);
            return audioIn.start(tap, uid, index, n);
        }
        @JavascriptInterface public void audioInStop(String tap) { audioIn.stop(tap); }
        @JavascriptInterface public String audioOutList() { return audioOut.list(); }
        @JavascriptInterface public String audioOutStart(String uid, int rate) { return audioOut.start(uid, rate); }
        @JavascriptInterface public void audioOutPcm(String b64) { audioOut.pcm(b64); }
        @JavascriptInterface public void audioOutStop() { audioOut.stop(); }
        @JavascriptInterface public String bleName() { return ble.name(); }
        @JavascriptInterface public void bleStart() {
            // Below Android 12 these Bluetooth permissions are not runtime permissions, so nothing
            // is asked there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ask(Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT);
            ble.start();
        }
        @JavascriptInterface public void bleSend(String json) { ble.send(json); }
        @JavascriptInterface public void bleStop() { ble.stop(); }
        @JavascriptInterface public String midiList() { return midi.list(); }
        @JavascriptInterface public void midiSend(String port, String bytes) { midi.send(port, bytes); }
    }
}
