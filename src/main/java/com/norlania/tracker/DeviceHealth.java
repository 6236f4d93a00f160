/*
 * Turns the saved tracking mode into a sampling interval or a display label, and builds a JSON
 * health report. The report covers the GPS provider, location permission, notifications, charging
 * state, the mode, and how many points are waiting in PointQueue under the current token.
 */
package com.norlania.tracker;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Build;

import org.json.JSONObject;

final class DeviceHealth {
    static long interval(String mode) {
        // Anything other than "economy" or "normal", including null, maps to the live 1000 ms
        // interval. label below uses the same mapping.
        return "economy".equals(mode) ? 60000L : "normal".equals(mode) ? 10000L : 1000L;
    }
    static String label(String mode) {
        return "economy".equals(mode) ? "Econômico • 60 segundos"
            : "normal".equals(mode) ? "Normal • 10 segundos" : "Ao vivo • 1 segundo";
    }
    static JSONObject snapshot(Context context) throws Exception {
        JSONObject o = new JSONObject();
        o.put("version", "2.0.0");
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        o.put("gpsEnabled", lm != null && lm.isProviderEnabled(LocationManager.GPS_PROVIDER));
        o.put("locationPermission", context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
            || context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        o.put("notifications", Build.VERSION.SDK_INT < 24 || nm.areNotificationsEnabled());
        // Passing a null receiver returns the last sticky battery broadcast without registering
        // anything.
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // EXTRA_PLUGGED is 0 when running on battery, so any non-zero source counts as charging.
        o.put("charging", battery != null && battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0);
        SharedPreferences sp = context.getSharedPreferences("tracker", Context.MODE_PRIVATE);
        o.put("mode", sp.getString("mode", "live"));
        String token = sp.getString("token", null); int pending = 0;
        // The queue is keyed by the token's first 16 characters, so a missing or shorter token
        // reports 0. try-with-resources closes the queue.
        if (token != null && token.length() >= 16) try (PointQueue queue = new PointQueue(context)) { pending = queue.count(token.substring(0, 16)); }
        o.put("pending", pending);
        return o;
    }
}
