/*
 * Builds a fully set-up MainActivity for each test and takes back the Bridge it registered as
 * CueApp, so tests can call it as the page would. js() drains the main looper so that scripts
 * posted with runOnUiThread are evaluated, then returns the latest one. js(start) polls js() for
 * scripts sent from helper threads.
 */
package com.velsatia.cuebox;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The page's side under Robolectric: a started MainActivity, the bridge it attached, and the scripts it ran. */
class Page {
    final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    final MainActivity app = controller.get();
    final MainActivity.Bridge bridge = (MainActivity.Bridge) shadowOf(app.web).getJavascriptInterface("CueApp");

    /** The last script the helpers had the WebView run. */
    String js() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app.web).getLastEvaluatedJavascript();
    }

    /** Waits, up to five seconds, for a helper's thread to have the WebView run a script that starts so. */
    String js(String start) throws InterruptedException {
        // 500 tries, 10 ms apart, give the five seconds.
        for (int i = 0; i < 500; i++) {
            String s = js();
            if (s != null && s.startsWith(start)) return s;
            Thread.sleep(10);
        }
        throw new AssertionError("no script " + start + ", last: " + js());
    }
}
