/*
 * The foreground service that records the route. Each start shows the tracking notification at
 * once, then checks StartPolicy.shouldRun against the "tracker" preferences; when it fails the
 * service stops itself. Otherwise it moves an older "queue" array into PointQueue, asks for GPS
 * fixes every DeviceHealth.interval(mode) ms and starts the SatelliteMonitor. Each fix is queued
 * and the queue is uploaded on one background thread: a batch goes to /api/points with the
 * health and satellite snapshots, and the times that the server acknowledges are removed.
 */
package com.norlania.tracker;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrackingService extends Service implements LocationListener {
    /**
     * uploads runs one upload at a time and keeps at most one more waiting; further ones are
     * dropped, since the waiting one sends whatever is queued by then.
     */
    SharedPreferences prefs; LocationManager manager; SatelliteMonitor satellites; PointQueue queue; String owner, token;
    final ThreadPoolExecutor uploads = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(1), new ThreadPoolExecutor.DiscardPolicy());
    @Override public void onCreate() {
        super.onCreate(); prefs = getSharedPreferences("tracker", MODE_PRIVATE); manager = (LocationManager) getSystemService(LOCATION_SERVICE);
        satellites = new SatelliteMonitor(manager); queue = new PointQueue(this);
    }
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        String mode = prefs.getString("mode", "live");
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel("tracking", "Rastreamento", NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, "tracking");
        } else builder = new Notification.Builder(this);
        Notification notification = builder.setContentTitle("LSF Rastreador").setContentText(DeviceHealth.label(mode)).setSmallIcon(android.R.drawable.ic_menu_mylocation).setOngoing(true).build();
        if (Build.VERSION.SDK_INT >= 29) startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION); else startForeground(1, notification);
        token = prefs.getString("token", null);
        boolean always = Build.VERSION.SDK_INT < 29 || checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (!StartPolicy.shouldRun(prefs.getBoolean("user_enabled", prefs.getBoolean("running", false)), prefs.getBoolean("eula", false), token != null && token.length() >= 16, always)) {
            prefs.edit().putBoolean("running", false).apply(); stopSelf(); return START_NOT_STICKY;
        }
        owner = token.substring(0, 16);
        String legacy = prefs.getString("queue", null);
        // The key is removed only after the whole array went in, so a malformed one stays for later.
        if (legacy != null) try { queue.migrate(owner, new JSONArray(legacy)); prefs.edit().remove("queue").apply(); } catch (JSONException ignored) {}
        prefs.edit().putBoolean("running", true).apply();
        // A repeated start replaces this listener's request, so a new mode's interval applies.
        try { manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, DeviceHealth.interval(mode), 0, this, Looper.getMainLooper()); } catch (SecurityException ignored) {}
        satellites.stop(); satellites.start(); upload();
        return START_STICKY;
    }
    @Override public void onLocationChanged(Location location) {
        try {
            JSONObject point = new JSONObject(); point.put("time", location.getTime()); point.put("lat", location.getLatitude()); point.put("lon", location.getLongitude());
            point.put("accuracy", location.getAccuracy()); point.put("speedKmh", location.hasSpeed() ? location.getSpeed() * 3.6 : JSONObject.NULL);
            queue.put(owner, point);
        } catch (JSONException ignored) {}
        upload();
    }
    /**
     * A failed post leaves the batch queued for the next try.
     */
    void upload() {
        String owner = this.owner, token = this.token;
        uploads.execute(() -> { try {
            queue.prune(); JSONArray points = queue.batch(owner, 100); if (points.length() == 0) return;
            JSONObject body = new JSONObject(); body.put("points", points); body.put("health", DeviceHealth.snapshot(this));
            JSONObject satellite = satellites.snapshot(); body.put("satellites", satellite != null ? satellite : JSONObject.NULL);
            queue.acknowledge(owner, Net.post("/api/points", body, token).getJSONArray("acknowledged"));
        } catch (Exception ignored) {} });
    }
    @Override public void onDestroy() {
        manager.removeUpdates(this); satellites.stop(); prefs.edit().putBoolean("running", false).apply();
        uploads.shutdown(); try { uploads.awaitTermination(5, TimeUnit.SECONDS); } catch (InterruptedException ignored) {}
        queue.close(); super.onDestroy();
    }
    @Override public IBinder onBind(Intent intent) { return null; }
}
