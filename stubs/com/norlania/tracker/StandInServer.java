/*
 * A stand-in for the app's server, not the real one: a JDK HttpServer on 127.0.0.1 at a free
 * port that serves only what the app calls. It makes and prints a pairing code; /api/device/link
 * trades that code for a fresh token, /api/points stores points under a token it issued and
 * acknowledges them, /api/media/open opens a consented share session and /api/media/device/end
 * ends it. Anything else is refused with an "error" text.
 */
package com.norlania.tracker;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StandInServer {
    static final SecureRandom random = new SecureRandom();
    public final String code = String.format("%06d", random.nextInt(1_000_000));
    public final Set<String> tokens = ConcurrentHashMap.newKeySet();
    /** Points by token, each keyed by its time. */
    public final Map<String, Map<Long, JSONObject>> points = new ConcurrentHashMap<>();
    /** Open share sessions: share token to the linked token that opened it. */
    public final Map<String, String> shares = new ConcurrentHashMap<>();
    public final AtomicInteger requests = new AtomicInteger();
    final HttpServer server;

    public StandInServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle); server.start();
        System.out.println("Servidor substituto em " + url() + " • código de vinculação: " + code);
    }
    public String url() { return "http://127.0.0.1:" + server.getAddress().getPort(); }
    public void stop() { server.stop(0); }

    static String fresh() { StringBuilder hex = new StringBuilder(); for (int i = 0; i < 32; i++) hex.append(Character.forDigit(random.nextInt(16), 16)); return hex.toString(); }

    void handle(HttpExchange exchange) throws IOException {
        requests.incrementAndGet();
        int status = 200; JSONObject reply = new JSONObject();
        try {
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            JSONObject body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            String token = authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : "";
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/api/device/link")) {
                if (!code.equals(body.optString("code"))) { status = 403; reply.put("error", "Código de vinculação inválido."); }
                else { String issued = fresh(); tokens.add(issued); reply.put("token", issued); }
            } else if (path.equals("/api/points") && tokens.contains(token)) {
                Map<Long, JSONObject> stored = points.computeIfAbsent(token, key -> new ConcurrentHashMap<>());
                JSONArray received = body.getJSONArray("points"), acknowledged = new JSONArray();
                for (int i = 0; i < received.length(); i++) {
                    JSONObject point = received.getJSONObject(i); stored.put(point.getLong("time"), point);
                    acknowledged.put(new JSONObject().put("time", point.getLong("time")));
                }
                JSONObject health = body.optJSONObject("health");
                System.out.println("Pontos recebidos: " + received.length() + " • guardados: " + stored.size()
                    + " • modo " + (health == null ? "?" : health.optString("mode")) + " • pendentes " + (health == null ? "?" : health.optInt("pending")));
                reply.put("acknowledged", acknowledged);
            } else if (path.equals("/api/media/open") && tokens.contains(token)) {
                if (!body.optBoolean("consent")) { status = 403; reply.put("error", "Consentimento ausente."); }
                else { String share = fresh(); shares.put(share, token); reply.put("token", share); }
            } else if (path.equals("/api/media/device/end") && shares.remove(token) != null) {
                System.out.println("Sessão de compartilhamento encerrada.");
            } else { status = path.startsWith("/api/") ? 401 : 404; reply.put("error", status == 401 ? "Token não reconhecido." : "Não encontrado."); }
        } catch (Exception exception) { status = 400; reply = new JSONObject(); try { reply.put("error", "Pedido inválido: " + exception.getMessage()); } catch (Exception ignored) {} }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }
}
