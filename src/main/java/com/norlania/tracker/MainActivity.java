/*
 * The main screen, built in code. The status shows whether the device is linked, the mode label,
 * whether tracking runs, the points waiting in PointQueue and the stored boot_status. The controls
 * set the "tracker" preferences that the rest of the app reads: linking with a code stores token,
 * the terms checkbox eula, the mode choice mode, the auto-resume checkbox auto_resume, and start
 * and stop user_enabled. Start asks for the grants one step at a time and starts TrackingService
 * only when StartPolicy.shouldRun holds. Share opens ShareActivity, and unlink clears this owner's
 * queue, forgets the token and stops tracking.
 */
package com.norlania.tracker;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * message holds the outcome of the last action, shown under the status.
     */
    SharedPreferences prefs; LinearLayout root; TextView status; EditText code; String message = "";
    @Override public void onCreate(Bundle state) {
        super.onCreate(state); getWindow().setStatusBarColor(Color.rgb(11, 18, 32)); prefs = getSharedPreferences("tracker", MODE_PRIVATE);
        root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(Color.rgb(11, 18, 32)); root.setPadding(20, 15, 20, 15);
        ScrollView scroll = new ScrollView(this); scroll.setBackgroundColor(Color.rgb(11, 18, 32)); scroll.addView(root); setContentView(scroll);
        status = new TextView(this); status.setTextColor(Color.WHITE); root.addView(status);
        code = new EditText(this); code.setTextColor(Color.WHITE); code.setHintTextColor(Color.LTGRAY); code.setHint("Código de vinculação"); root.addView(code);
        button("VINCULAR", v -> link());
        check("Aceito os termos de uso", "eula");
        RadioGroup modes = new RadioGroup(this); root.addView(modes);
        for (String mode : new String[]{"live", "normal", "economy"}) {
            RadioButton option = new RadioButton(this); option.setText(DeviceHealth.label(mode)); option.setTextColor(Color.WHITE); modes.addView(option);
            option.setChecked(mode.equals(prefs.getString("mode", "live")));
            // A new mode while tracking runs restarts the service, which applies the new interval.
            option.setOnCheckedChangeListener((v, checked) -> { if (!checked) return; prefs.edit().putString("mode", mode).apply(); if (prefs.getBoolean("running", false)) startTracking(); refresh(); });
        }
        check("Retomar após reinício do aparelho", "auto_resume");
        button("INICIAR RASTREAMENTO", v -> { prefs.edit().putBoolean("user_enabled", true).apply(); ask(1); });
        button("PARAR RASTREAMENTO", v -> { prefs.edit().putBoolean("user_enabled", false).apply(); stopService(new Intent(this, TrackingService.class)); show("Rastreamento parado."); });
        button("COMPARTILHAR CÂMERA E MICROFONE", v -> startActivity(new Intent(this, ShareActivity.class)));
        button("DESVINCULAR", v -> unlink());
    }
    @Override protected void onResume() { super.onResume(); refresh(); }
    void button(String text, View.OnClickListener listener) { Button button = new Button(this); button.setText(text); button.setOnClickListener(listener); root.addView(button); }
    /**
     * A checkbox that stores its state under key as soon as it changes.
     */
    void check(String text, String key) {
        CheckBox box = new CheckBox(this); box.setText(text); box.setTextColor(Color.WHITE); box.setChecked(prefs.getBoolean(key, false));
        box.setOnCheckedChangeListener((v, checked) -> { prefs.edit().putBoolean(key, checked).apply(); refresh(); }); root.addView(box);
    }
    void show(String text) { message = text; refresh(); }
    void refresh() {
        int pending = 0; try { pending = DeviceHealth.snapshot(this).getInt("pending"); } catch (Exception ignored) {}
        String boot = prefs.getString("boot_status", null);
        status.setText((prefs.contains("token") ? "Aparelho vinculado" : "Aparelho não vinculado") + "\nModo: " + DeviceHealth.label(prefs.getString("mode", "live"))
            + "\nRastreamento: " + (prefs.getBoolean("running", false) ? "ativo" : "parado") + "\nPontos pendentes: " + pending
            + (boot != null ? "\n" + boot : "") + (message.isEmpty() ? "" : "\n" + message));
    }
    void link() {
        String typed = code.getText().toString().trim();
        if (typed.isEmpty()) { show("Digite o código de vinculação."); return; }
        show("Vinculando…");
        new Thread(() -> { try {
            JSONObject request = new JSONObject(); request.put("code", typed); String token = Net.post("/api/device/link", request, null).getString("token");
            prefs.edit().putString("token", token).apply(); runOnUiThread(() -> show("Aparelho vinculado."));
        } catch (Exception exception) { runOnUiThread(() -> show("Não foi possível vincular: " + exception.getMessage())); } }).start();
    }
    boolean granted(String permission) { return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED; }
    boolean location() { return granted(Manifest.permission.ACCESS_FINE_LOCATION) || granted(Manifest.permission.ACCESS_COARSE_LOCATION); }
    /**
     * Asks for the grants in steps: 1 location, 2 background location (from API 29, asked on its
     * own and only once location is held, as Android requires), 3 notifications (from API 33).
     * Each answer continues with the next step, and after the last one launch runs.
     */
    void ask(int step) {
        if (step <= 1 && !location()) { requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1); return; }
        if (step <= 2 && Build.VERSION.SDK_INT >= 29 && location() && !granted(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) { requestPermissions(new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 2); return; }
        if (step <= 3 && Build.VERSION.SDK_INT >= 33 && !granted(Manifest.permission.POST_NOTIFICATIONS)) { requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 3); return; }
        launch();
    }
    @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] results) { super.onRequestPermissionsResult(code, permissions, results); if (code >= 1 && code <= 3) ask(code + 1); }
    void launch() {
        boolean eula = prefs.getBoolean("eula", false), linked = prefs.contains("token"), always = Build.VERSION.SDK_INT < 29 || granted(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        if (StartPolicy.shouldRun(prefs.getBoolean("user_enabled", false), eula, linked, always)) { startTracking(); show("Rastreamento solicitado."); return; }
        ArrayList<String> missing = new ArrayList<>();
        if (!eula) missing.add("aceitar os termos de uso"); if (!linked) missing.add("vincular o aparelho"); if (!always) missing.add("permitir a localização o tempo todo");
        show("Não iniciado: falta " + String.join(", ", missing) + ".");
    }
    void startTracking() {
        Intent service = new Intent(this, TrackingService.class);
        if (Build.VERSION.SDK_INT >= 26) startForegroundService(service); else startService(service);
    }
    void unlink() {
        String token = prefs.getString("token", null);
        // The queue's owner is the token's first 16 characters, as DeviceHealth counts it.
        if (token != null && token.length() >= 16) try (PointQueue queue = new PointQueue(this)) { queue.clear(token.substring(0, 16)); }
        prefs.edit().remove("token").putBoolean("user_enabled", false).apply(); stopService(new Intent(this, TrackingService.class)); show("Aparelho desvinculado.");
    }
}
