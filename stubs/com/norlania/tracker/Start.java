/*
 * The start: runs the app under Robolectric, its host here, as a phone would. It starts the
 * server stand-in, points tracker.server at it, resolves the MAIN/LAUNCHER activity through the
 * package manager, creates and resumes it, and prints the texts of its screen.
 */
package com.norlania.tracker;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] args) { System.exit(JUnitCore.runClasses(Start.class).wasSuccessful() ? 0 : 1); }

    @Test public void start() throws Exception {
        StandInServer server = new StandInServer(); System.setProperty("tracker.server", server.url());
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.norlania.tracker");
        Activity activity = Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup().get();
        print(activity.getWindow().getDecorView()); server.stop();
    }
    static void print(View view) {
        if (view instanceof TextView) System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }
}
