/*
 * Stand-in for the Tap to Mobile token server (the JwtAuthenticationUrl of the TMS answer): takes
 * the client-credentials form POST on 127.0.0.1 and, when the client ID and secret match the ones it
 * was made with, answers a signed JWT (HS256) whose claims come from the request, with its lifetime.
 */
package com.tellalix.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Runs an HTTP server on the loopback address, on a port the system picks, which url() reports.
 * The server answers POSTs to /token: it decodes the form body into a map, then checks the grant
 * type before the client ID and secret. A match yields an HS256 JWT signed with a random key made
 * for each instance and adds one to a count kept under the instance lock.
 */
public final class TokenServer implements AutoCloseable {
    private final HttpServer server;
    private final String clientId, clientSecret;
    private final long lifetimeSeconds;
    private final byte[] key = new byte[32];
    private int issued;

    public TokenServer(String clientId, String clientSecret, long lifetimeSeconds) throws IOException {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.lifetimeSeconds = lifetimeSeconds;
        new SecureRandom().nextBytes(key);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/token", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/token";
    }

    /** The number of tokens handed out. */
    public synchronized int issued() {
        return issued;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
        }
        if (!"POST".equals(exchange.getRequestMethod()) || !"client_credentials".equals(form.get("grant_type"))) {
            answer(exchange, 400, "{\"error\":\"unsupported_grant_type\"}");
        } else if (!clientId.equals(form.get("client_id")) || !clientSecret.equals(form.get("client_secret"))) {
            answer(exchange, 401, "{\"error\":\"invalid_client\"}");
        } else {
            long now = System.currentTimeMillis() / 1000;
            String claims = "{\"sub\":\"" + form.get("client_id") + "\",\"aud\":\"" + form.getOrDefault("audience", "")
                    + "\",\"country\":\"" + form.getOrDefault("country_code", "") + "\",\"iat\":" + now
                    + ",\"exp\":" + (now + lifetimeSeconds) + "}";
            String unsigned = base64("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                    + base64(claims.getBytes(StandardCharsets.UTF_8));
            String jwt = unsigned + "." + base64(sign(unsigned));
            synchronized (this) {
                issued++;
            }
            answer(exchange, 200, "{\"access_token\":\"" + jwt + "\",\"token_type\":\"Bearer\",\"expires_in\":" + lifetimeSeconds + "}");
        }
    }

    private byte[] sign(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String base64(byte[] data) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
