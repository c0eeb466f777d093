/*
 * Part of the Hue SDK replacement (outside code that no registry serves): a small working
 * replacement written from its callers in this app. This class is its own plumbing: HTTP + JSON
 * calls to a bridge's REST API v1, and the threads the replacement works and calls back on.
 */
package com.philips.lighting.hue.sdk;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public final class PHHttpClient {

    /** The replacement's own threads: every bridge call and every listener call runs on them. */
    public static final ScheduledExecutorService EXECUTOR = Executors.newScheduledThreadPool(4, runnable -> {
        Thread thread = new Thread(runnable, "hue-sdk");
        thread.setDaemon(true);
        return thread;
    });

    /** An answer of the bridge in its error shape [{"error":{"type":N,"address":..,"description":..}}]. */
    public static class BridgeError extends IOException {
        public final int type;
        public final String description;

        public BridgeError(int type, String description) {
            super(type + ": " + description);
            this.type = type;
            this.description = description;
        }
    }

    private PHHttpClient() {
    }

    /** Sends one request; an IOException means the bridge gave no answer. */
    public static String callText(String method, String url, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(8000);
            connection.setRequestMethod(method);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } finally {
            connection.disconnect();
        }
    }

    /** Sends one request and returns its JSON answer, throwing BridgeError for an error answer. */
    public static JsonElement call(String method, String url, String body) throws IOException {
        JsonElement answer;
        try {
            answer = JsonParser.parseString(callText(method, url, body));
        } catch (RuntimeException e) {
            throw new IOException("no JSON answer from " + url, e);
        }
        if (answer.isJsonArray()) {
            for (JsonElement entry : answer.getAsJsonArray()) {
                JsonObject error = entry.isJsonObject() ? entry.getAsJsonObject().getAsJsonObject("error") : null;
                if (error != null) {
                    throw new BridgeError(error.get("type").getAsInt(), error.get("description").getAsString());
                }
            }
        }
        return answer;
    }
}
