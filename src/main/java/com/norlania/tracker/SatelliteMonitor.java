/*
 * Tracks how many GNSS satellites are visible and how many are used in the fix. On API 24 and
 * above the counts come from a GnssStatus callback, and below that from a GpsStatus listener. Both
 * paths feed set, which records the counts with an elapsed-realtime stamp. snapshot hands them out
 * only while they are fresh. start registers the source and stop removes it, and -1 marks the
 * counts as unknown.
 */
package com.norlania.tracker;

import android.location.GnssStatus;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.json.JSONException;
import org.json.JSONObject;

class SatelliteMonitor {
    private final LocationManager manager;
    /**
     * -1 means there is no valid measurement, and snapshot returns null for it.
     */
    private int visible = -1, used = -1;
    private long measuredAt = 0;
    private GpsStatus.Listener legacy;
    private GnssStatus.Callback modern;

    SatelliteMonitor(LocationManager manager) { this.manager = manager; }
    /**
     * Synchronized with snapshot, so a reader never sees counts from one update mixed with the
     * stamp of another.
     */
    private synchronized void set(int totalVisible, int totalUsed) {
        visible = totalVisible; used = totalUsed; measuredAt = SystemClock.elapsedRealtime();
    }
    synchronized JSONObject snapshot() throws JSONException {
        long age = SystemClock.elapsedRealtime() - measuredAt;
        // A reading older than 15,000 ms counts as stale. For example, counts set 20 s ago give
        // null.
        if (visible < 0 || age > 15_000) return null;
        JSONObject point = new JSONObject(); point.put("visible", visible); point.put("used", used);
        // elapsedRealtime is not wall time, so the age is taken off the current clock. A reading
        // 3,000 ms old at wall time T reports T−3000.
        point.put("time", System.currentTimeMillis() - age); return point;
    }
    void start() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                modern = new GnssStatus.Callback() {
                    @Override public void onSatelliteStatusChanged(GnssStatus status) {
                        // Counts the satellites whose usedInFix flag is set. Every satellite in
                        // the status counts as visible.
                        int fixed = 0; for (int i = 0; i < status.getSatelliteCount(); i++) if (status.usedInFix(i)) fixed++;
                        set(status.getSatelliteCount(), fixed);
                    }
                    @Override public void onStopped() { set(-1, -1); }
                };
                // Callbacks are delivered on the main looper.
                manager.registerGnssStatusCallback(modern, new Handler(Looper.getMainLooper()));
            } else {
                legacy = event -> {
                    if (event == GpsStatus.GPS_EVENT_STOPPED) { set(-1, -1); return; }
                    if (event != GpsStatus.GPS_EVENT_SATELLITE_STATUS) return;
                    try {
                        // The listener only signals an event, so the counts are pulled from a
                        // fresh getGpsStatus.
                        GpsStatus status = manager.getGpsStatus(null); if (status == null) return;
                        int count = 0, fixed = 0; for (GpsSatellite satellite : status.getSatellites()) { count++; if (satellite.usedInFix()) fixed++; }
                        set(count, fixed);
                    } catch (SecurityException ignored) { set(-1, -1); }
                };
                manager.addGpsStatusListener(legacy);
            }
        } catch (Exception ignored) { set(-1, -1); }
    }
    void stop() {
        try {
            // The version check keeps the GnssStatus call off older platforms.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && modern != null) manager.unregisterGnssStatusCallback(modern);
            if (legacy != null) manager.removeGpsStatusListener(legacy);
        } catch (Exception ignored) {}
        set(-1, -1);
    }
}
