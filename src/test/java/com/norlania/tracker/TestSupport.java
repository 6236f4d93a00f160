/*
 * What the tests share: a stand-in server started for each test with tracker.server pointed at
 * it, a wait that idles the main looper until a condition holds, and a click on the view that
 * shows a given text.
 */
package com.norlania.tracker;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

abstract class TestSupport {
    StandInServer server; Application app; SharedPreferences prefs;
    @Before public void startServer() throws Exception {
        server = new StandInServer(); System.setProperty("tracker.server", server.url());
        app = RuntimeEnvironment.getApplication(); prefs = app.getSharedPreferences("tracker", 0);
    }
    @After public void stopServer() { server.stop(); }
    /** Links at the stand-in as the app does and stores the token. */
    String link() throws Exception {
        String token = Net.post("/api/device/link", new JSONObject().put("code", server.code), null).getString("token");
        prefs.edit().putString("token", token).apply(); return token;
    }
    static void until(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle(); if (System.currentTimeMillis() > end) fail("condition not reached");
        }
    }
    static boolean click(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view.performClick();
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) if (click(((ViewGroup) view).getChildAt(i), text)) return true;
        return false;
    }
}
