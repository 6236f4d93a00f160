/*
 * TrackingService as Android starts it, with fixes fed through the shadow LocationManager and
 * the stand-in as its server; the boot broadcast through the manifest; and PointQueue's rules.
 */
package com.norlania.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class TrackingServiceTest extends TestSupport {
    /**
     * Holding all four grants makes the service's background-location check pass at any API level.
     */
    static final String[] grants = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.POST_NOTIFICATIONS};
    /**
     * Stores a token with eula and user_enabled set, the inputs the service hands to StartPolicy,
     * then runs onCreate and onStartCommand with flags 0 and start id 1.
     */
    ServiceController<TrackingService> start(String token) {
        shadowOf(app).grantPermissions(grants);
        prefs.edit().putString("token", token).putBoolean("eula", true).putBoolean("user_enabled", true).apply();
        return Robolectric.buildService(TrackingService.class, new Intent(app, TrackingService.class)).create().startCommand(0, 1);
    }
    void feed(int fixes) {
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        for (int i = 0; i < fixes; i++) {
            // Each fix is timed within the last ten seconds, one second apart, and moves one
            // degree north, so no two points share a time and the queue keeps all of them.
            Location fix = new Location(LocationManager.GPS_PROVIDER); fix.setTime(System.currentTimeMillis() - 10000 + 1000 * i); fix.setLatitude(-23.5 + i); fix.setLongitude(-46.6); fix.setAccuracy(5); fix.setElapsedRealtimeNanos(1_000_000_000L * i);
            // Only the first fix has a speed: 10 m/s times 3.6 gives the 36.0 km/h asserted below,
            // while the others send speedKmh as null.
            if (i == 0) fix.setSpeed(10);
            // The service's listener runs on the main looper, so it is idled after each fix to
            // deliver it.
            shadowOf(manager).simulateLocation(fix); shadowOf(Looper.getMainLooper()).idle();
        }
    }
    /**
     * Opens its own PointQueue and counts under the token's first 16 characters, the owner the
     * service uses.
     */
    int pending(String token) { try (PointQueue queue = new PointQueue(app)) { return queue.count(token.substring(0, 16)); } }

    @Test public void uploadsAndAcknowledgesFixes() throws Exception {
        String token = link();
        ServiceController<TrackingService> controller = start(token);
        assertTrue(prefs.getBoolean("running", false));
        feed(3);
        // The server keeps points per token; pending reaches 0 only once the acknowledged times
        // have been removed from the queue.
        until(() -> server.points.containsKey(token) && server.points.get(token).size() == 3 && pending(token) == 0);
        assertEquals(36.0, server.points.get(token).values().stream().filter(p -> !p.isNull("speedKmh")).findFirst().get().getDouble("speedKmh"), 0.001);
        controller.destroy();
        // onDestroy must clear running, since the main screen reads it to show whether tracking is
        // active.
        assertFalse(prefs.getBoolean("running", true));
    }
    @Test public void refusedUploadKeepsThePoints() {
        // A token the server never issued gets its posts refused, so nothing is acknowledged and
        // all three points stay queued after destroy.
        String token = "0123456789abcdef0123456789abcdef";
        ServiceController<TrackingService> controller = start(token);
        feed(3); controller.destroy();
        assertEquals(3, pending(token));
        assertTrue(server.points.isEmpty());
    }
    @Test public void withoutTermsTheServiceStopsItself() {
        shadowOf(app).grantPermissions(grants);
        // eula is unset and user_enabled is absent, so the service falls back to running, true
        // here, for the user flag; the missing terms still make it stop itself and reset running.
        prefs.edit().putString("token", "0123456789abcdef0123456789abcdef").putBoolean("running", true).apply();
        TrackingService service = Robolectric.buildService(TrackingService.class).create().startCommand(0, 1).get();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(prefs.getBoolean("running", true));
    }
    @Test public void migratesALegacyQueueAndKeepsAMalformedOne() throws Exception {
        String token = "0123456789abcdef0123456789abcdef"; long now = System.currentTimeMillis();
        // Two legacy points with different times both move into PointQueue, and the queue key is
        // removed afterwards.
        JSONArray legacy = new JSONArray().put(new JSONObject().put("time", now).put("lat", 1).put("lon", 2).put("accuracy", 3)).put(new JSONObject().put("time", now - 1).put("lat", 1).put("lon", 2).put("accuracy", 3));
        prefs.edit().putString("queue", legacy.toString()).apply();
        start(token).destroy();
        assertFalse(prefs.contains("queue"));
        assertEquals(2, pending(token));
        // A point holding only a time makes migrate throw, so the key is left as it was for a
        // later start.
        prefs.edit().putString("queue", "[{\"time\":1}]").apply();
        start(token).destroy();
        assertEquals("[{\"time\":1}]", prefs.getString("queue", null));
    }
    @Test public void bootBroadcastResumesOnlyWithAllGrants() {
        prefs.edit().putString("token", "0123456789abcdef0123456789abcdef").putBoolean("eula", true).putBoolean("user_enabled", true).putBoolean("auto_resume", true).apply();
        // Without background location the resume is refused: boot_status names what to check and
        // no service starts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        // The broadcast is limited to the app's package, and the looper is idled so it is
        // delivered before the asserts.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName())); shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Retomada pendente: abra o LSF Rastreador e confira localização o tempo todo e notificações.", prefs.getString("boot_status", null));
        assertNull(shadowOf(app).getNextStartedService());
        shadowOf(app).grantPermissions(grants);
        // After all grants the same broadcast requests the resume, rewrites boot_status and starts
        // TrackingService.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName())); shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Retomada solicitada após reinício/atualização.", prefs.getString("boot_status", null));
        assertEquals(TrackingService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
    @Test public void pointQueueRules() throws Exception {
        long now = System.currentTimeMillis();
        try (PointQueue queue = new PointQueue(app)) {
            // Five puts: now twice, now-1, now-2 and one eight days old; the count of 4 shows that
            // a second point with an existing time is not stored again.
            for (long time : new long[]{now, now, now - 1, now - 2, now - 8L * 24 * 60 * 60 * 1000}) queue.put("owner", new JSONObject().put("time", time).put("lat", 1).put("lon", 2).put("accuracy", 3));
            assertEquals(4, queue.count("owner"));
            // prune drops the eight-day-old point, leaving 3.
            queue.prune();
            assertEquals(3, queue.count("owner"));
            // Acknowledging by time removes now and now-1, so the oldest left, now-2, heads the
            // batch and the count is 1.
            queue.acknowledge("owner", new JSONArray().put(new JSONObject().put("time", now)).put(new JSONObject().put("time", now - 1)));
            assertEquals(now - 2, queue.batch("owner", 100).getJSONObject(0).getLong("time"));
            assertEquals(1, queue.count("owner"));
            // The second point lacks lat, lon and accuracy; a count of 0 for other shows that none
            // of the array is stored, not even its valid first point.
            try { queue.migrate("other", new JSONArray().put(new JSONObject().put("time", now).put("lat", 1).put("lon", 2).put("accuracy", 3)).put(new JSONObject().put("time", now - 1))); } catch (org.json.JSONException expected) {}
            assertEquals(0, queue.count("other"));
        }
    }
}
