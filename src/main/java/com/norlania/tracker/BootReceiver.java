/*
 * When the device finishes booting or the app is replaced, this receiver decides whether to
 * restart TrackingService from the saved "tracker" preferences. It restarts only if a token
 * exists, the user had tracking on and auto-resume is set. It checks the current location,
 * background-location and notification grants through StartPolicy. The outcome is recorded in
 * "boot_status" either way.
 */
package com.norlania.tracker;

import android.Manifest;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

public class BootReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        // Returns early on a null intent or any other broadcast action.
        if (intent == null || (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())
            && !Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction()))) return;
        SharedPreferences prefs = context.getSharedPreferences("tracker", Context.MODE_PRIVATE);
        boolean location = context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
            || context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        // Below API 29 there is no separate background-location permission, so the foreground
        // grant is enough.
        boolean always = Build.VERSION.SDK_INT < 29
            || context.checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Both must hold: the runtime grant, which exists only from API 33, and the app-level
        // switch, which can only be queried from API 24.
        boolean notifications = (Build.VERSION.SDK_INT < 33
            || context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)
            && (Build.VERSION.SDK_INT < 24 || notificationManager.areNotificationsEnabled());
        // "user_enabled" falls back to the "running" key when it is absent. For example, if there
        // is no user_enabled, running is true and a token is present, then started is true.
        boolean started = prefs.contains("token") && prefs.getBoolean("user_enabled", prefs.getBoolean("running", false));
        if (started && prefs.getBoolean("auto_resume", false)) {
            if (!StartPolicy.shouldResume(true, true, true, location, always, notifications)) {
                // commit writes synchronously, so the status is stored before onReceive returns
                // and the process may end.
                prefs.edit().putString("boot_status", "Retomada pendente: abra o LSF Rastreador e confira localização o tempo todo e notificações.").commit();
                return;
            }
            try {
                prefs.edit().putString("boot_status", "Retomada solicitada após reinício/atualização.").commit();
                Intent service = new Intent(context, TrackingService.class);
                // From API 26 a background start must go through startForegroundService.
                if (Build.VERSION.SDK_INT >= 26) context.startForegroundService(service);
                else context.startService(service);
            } catch (RuntimeException e) {
                // The simple class name of the thrown exception is stored so the app can show why
                // the resume failed.
                prefs.edit().putString("boot_status", "Android bloqueou a retomada: " + e.getClass().getSimpleName() + ". Abra o aplicativo para retomar.").commit();
            }
        }
    }
}
