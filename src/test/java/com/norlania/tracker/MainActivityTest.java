/*
 * The main screen, started as the launcher starts it: status, linking, start with and without
 * the terms, and unlinking.
 */
package com.norlania.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends TestSupport {
    /**
     * Resolves the package's launcher intent and checks that it names MainActivity, then builds
     * the activity through setup, so onResume has already run refresh and the status text is
     * filled.
     */
    MainActivity launch() throws Exception {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage("com.norlania.tracker");
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }
    String status(MainActivity activity) { return activity.status.getText().toString(); }

    @Test public void showsModeAndBootStatusOnBothScreens() throws Exception {
        // mode and boot_status are stored before either screen is built, because refresh reads
        // them when the screen resumes; economy's label carries its 60-second interval.
        prefs.edit().putString("mode", "economy").putString("boot_status", "Retomada solicitada após reinício/atualização.").apply();
        // HomeActivity fits in a MainActivity array, so it is a subclass and must show the same
        // status lines.
        for (MainActivity activity : new MainActivity[]{launch(), Robolectric.buildActivity(HomeActivity.class).setup().get()}) {
            assertTrue(status(activity).contains("Modo: Econômico • 60 segundos"));
            assertTrue(status(activity).contains("Retomada solicitada após reinício/atualização."));
        }
    }
    @Test public void linksWithTheServersCodeOnly() throws Exception {
        MainActivity activity = launch();
        // An empty code is rejected before link starts its thread, so the server sees no request.
        click(activity.root, "VINCULAR");
        assertTrue(status(activity).contains("Digite o código de vinculação."));
        assertEquals(0, server.requests.get());
        activity.code.setText("wrong");
        click(activity.root, "VINCULAR");
        // link posts on a background thread and reports through runOnUiThread, so until has to
        // idle the main looper; the text after the colon is the server's error field as Net passes
        // it on.
        until(() -> status(activity).contains("Não foi possível vincular: Código de vinculação inválido."));
        assertFalse(prefs.contains("token"));
        activity.code.setText(server.code);
        click(activity.root, "VINCULAR");
        until(() -> status(activity).contains("Aparelho vinculado."));
        assertTrue(server.tokens.contains(prefs.getString("token", null)));
    }
    @Test public void startsTrackingOnlyWithTheTerms() throws Exception {
        link();
        // With all four grants held, ask falls through every step to launch without opening a
        // dialog, and the device is linked, so the terms are the only thing left to report.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        MainActivity activity = launch();
        click(activity.root, "INICIAR RASTREAMENTO");
        assertTrue(status(activity).contains("Não iniciado: falta aceitar os termos de uso."));
        assertNull(shadowOf(app).getNextStartedService());
        // Clicking the checkbox's text toggles it, and its listener stores eula at once, so the
        // next start sees it.
        click(activity.root, "Aceito os termos de uso");
        click(activity.root, "INICIAR RASTREAMENTO");
        assertEquals(TrackingService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
    @Test public void unlinkEmptiesTheQueueAndForgetsTheToken() throws Exception {
        // The owner is the token's first 16 characters, the same key unlink clears; the test's
        // queue is closed before the screen opens and counts it.
        String owner = link().substring(0, 16);
        try (PointQueue queue = new PointQueue(app)) { queue.put(owner, new JSONObject().put("time", System.currentTimeMillis()).put("lat", 1).put("lon", 2).put("accuracy", 3)); }
        MainActivity activity = launch();
        assertTrue(status(activity).contains("Pontos pendentes: 1"));
        click(activity.root, "DESVINCULAR");
        assertFalse(prefs.contains("token"));
        try (PointQueue queue = new PointQueue(app)) { assertEquals(0, queue.count(owner)); }
    }
}
