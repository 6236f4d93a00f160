/*
 * The app's one way to its server. post sends a JSON body to the server's base address plus a
 * path, with the token as a bearer credential when there is one, and returns the JSON reply ({}
 * when the reply is empty). A reply outside 2xx throws with the server's "error" text, else with
 * the HTTP status. The base is https://share-host.example unless the system property
 * tracker.server names another.
 */
package com.norlania.tracker;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

final class Net {
    static JSONObject post(String path, JSONObject body, String token) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("tracker.server", "https://share-host.example") + path).openConnection();
        try {
            connection.setRequestMethod("POST"); connection.setDoOutput(true); connection.setConnectTimeout(15000); connection.setReadTimeout(30000);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
            try (OutputStream out = connection.getOutputStream()) { out.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
            int code = connection.getResponseCode();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            // A failed reply's body comes from the error stream, which is null when there is none.
            try (InputStream in = code / 100 == 2 ? connection.getInputStream() : connection.getErrorStream()) {
                byte[] buffer = new byte[8192]; for (int n; in != null && (n = in.read(buffer)) > 0; ) reply.write(buffer, 0, n);
            }
            String text = reply.toString("UTF-8").trim();
            if (code / 100 != 2) {
                String error = null; try { error = new JSONObject(text).optString("error", null); } catch (JSONException ignored) {}
                throw new Exception(error != null ? error : "HTTP " + code);
            }
            return text.isEmpty() ? new JSONObject() : new JSONObject(text);
        } finally { connection.disconnect(); }
    }
}
