/*
 * Part of the Hue SDK replacement (outside code that no registry serves): a small working
 * replacement written from its callers in this app.
 */
package com.philips.lighting.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.philips.lighting.hue.listener.PHBridgeConfigurationListener;
import com.philips.lighting.hue.listener.PHGroupListener;
import com.philips.lighting.hue.listener.PHHTTPListener;
import com.philips.lighting.hue.listener.PHLightListener;
import com.philips.lighting.hue.sdk.PHHttpClient;
import com.philips.lighting.hue.sdk.PHHueSDK;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

/**
 * A connected bridge. Its commands go to the bridge on the SDK's threads; once the bridge has
 * taken one, the SDK reads the bridge again (changes go to onCacheUpdated) and then tells the
 * command's listener. The bridge's error answers reach onError(type, description), no answer
 * onError(46, ...).
 */
public class PHBridge {

    private static final long SEARCH_MILLIS = 60_000;

    private final PHBridgeResourcesCache resourceCache;

    /** Replacement plumbing: a bridge at the address (host:port), used with the username. */
    public PHBridge(String ipAddress, String username) {
        resourceCache = new PHBridgeResourcesCache(ipAddress, username);
    }

    public PHBridgeResourcesCache getResourceCache() {
        return resourceCache;
    }

    /** Sets the light to the values set in the state. */
    public void updateLightState(PHLight light, PHLightState state) {
        command("PUT", "/lights/" + light.getIdentifier() + "/state", state.toJson(), null, null);
    }

    /** Sets every light of the group to the values set in the state. */
    public void setLightStateForGroup(String groupIdentifier, PHLightState state) {
        command("PUT", "/groups/" + groupIdentifier + "/action", state.toJson(), null, null);
    }

    /** Gives the light the name the given object has. */
    public void updateLight(PHLight light, PHLightListener listener) {
        JsonObject body = new JsonObject();
        body.addProperty("name", light.getName());
        command("PUT", "/lights/" + light.getIdentifier(), body, listener::onSuccess, listener::onError);
    }

    public void deleteLight(String lightIdentifier, PHLightListener listener) {
        command("DELETE", "/lights/" + lightIdentifier, null, listener::onSuccess, listener::onError);
    }

    /** Searches for new lights: see findNewLightsWithSerials. */
    public void findNewLights(PHLightListener listener) {
        search(new JsonObject(), listener);
    }

    /**
     * Searches for the lights with the given serial numbers. Once the bridge has started the
     * search: onSuccess, then about once a second onReceivingLights with the lights found so
     * far, until the bridge ends the search: onSearchComplete.
     */
    public void findNewLightsWithSerials(List<String> serials, PHLightListener listener) {
        JsonArray deviceIds = new JsonArray();
        serials.forEach(deviceIds::add);
        JsonObject body = new JsonObject();
        body.add("deviceid", deviceIds);
        search(body, listener);
    }

    /** Sends the group's name, lights and (for a room) class to the bridge. */
    public void updateGroup(PHGroup group, PHGroupListener listener) {
        JsonObject body = new JsonObject();
        body.addProperty("name", group.getName());
        JsonArray lights = new JsonArray();
        group.getLightIdentifiers().forEach(lights::add);
        body.add("lights", lights);
        if ("Room".equals(group.getType()) && group.getGroupClass() != null) {
            body.addProperty("class", group.getGroupClass().getValue());
        }
        command("PUT", "/groups/" + group.getIdentifier(), body, listener::onSuccess, listener::onError);
    }

    public void deleteGroup(String groupIdentifier, PHGroupListener listener) {
        command("DELETE", "/groups/" + groupIdentifier, null, listener::onSuccess, listener::onError);
    }

    /** Removes a user from the bridge's whitelist. */
    public void removeUsername(String username, PHBridgeConfigurationListener listener) {
        command("DELETE", "/config/whitelist/" + username, null, listener::onSuccess, listener::onError);
    }

    /**
     * POSTs the body to the URL as it is; the answer, as text, goes to the listener after the
     * bridge was read again. No answer: the listener hears nothing.
     */
    public void doHTTPPost(String url, String body, PHHTTPListener listener) {
        PHHttpClient.EXECUTOR.execute(() -> {
            String answer;
            try {
                answer = PHHttpClient.callText("POST", url, body);
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
            refreshQuietly();
            listener.onHTTPResponse(answer);
        });
    }

    /**
     * Replacement plumbing: reads the bridge's whole state into the cache and returns the
     * PHMessageType codes of the parts that changed; parts it cannot read go to onParsingErrors.
     */
    public List<Integer> refresh() throws IOException {
        JsonElement answer = PHHttpClient.call("GET", url(""), null);
        if (!answer.isJsonObject()) {
            throw new IOException("Unexpected answer: " + answer);
        }
        List<PHHueParsingError> errors = new ArrayList<>();
        List<Integer> changed = resourceCache.update(answer.getAsJsonObject(), errors);
        if (!errors.isEmpty()) {
            PHHueSDK.getInstance().getNotificationManager().notifyListeners(listener -> listener.onParsingErrors(errors));
        }
        return changed;
    }

    /** refresh, then onCacheUpdated when something changed. */
    private void refreshAndNotify() throws IOException {
        List<Integer> changed = refresh();
        if (!changed.isEmpty()) {
            PHHueSDK.getInstance().getNotificationManager()
                    .notifyListeners(listener -> listener.onCacheUpdated(new ArrayList<>(changed), this));
        }
    }

    private void refreshQuietly() {
        try {
            refreshAndNotify();
        } catch (IOException e) {
            // the heartbeat reads the bridge again later
        }
    }

    private String url(String resource) {
        PHBridgeConfiguration config = resourceCache.getBridgeConfiguration();
        return "http://" + config.getIpAddress() + "/api/" + config.getUsername() + resource;
    }

    /** Sends one command; a listener's part may be null. */
    private void command(String method, String resource, JsonObject body, Runnable onSuccess,
            BiConsumer<Integer, String> onError) {
        PHHttpClient.EXECUTOR.execute(() -> {
            if (send(method, resource, body, onError)) {
                refreshQuietly();
                if (onSuccess != null) onSuccess.run();
            }
        });
    }

    /** Sends one request; false, after telling onError, when the bridge refused it or gave no answer. */
    private boolean send(String method, String resource, JsonObject body, BiConsumer<Integer, String> onError) {
        try {
            PHHttpClient.call(method, url(resource), body == null ? null : body.toString());
            return true;
        } catch (PHHttpClient.BridgeError e) {
            if (onError != null) onError.accept(e.type, e.description);
        } catch (IOException e) {
            if (onError != null) onError.accept(46, "Bridge not responding: " + e.getMessage());
        }
        return false;
    }

    private void search(JsonObject body, PHLightListener listener) {
        PHHttpClient.EXECUTOR.execute(() -> {
            if (send("POST", "/lights", body, listener::onError)) {
                listener.onSuccess();
                pollNewLights(listener, System.currentTimeMillis() + SEARCH_MILLIS);
            }
        });
    }

    /** Reads GET /lights/new once; again a second later while the bridge's search is active. */
    private void pollNewLights(PHLightListener listener, long end) {
        try {
            JsonObject found = PHHttpClient.call("GET", url("/lights/new"), null).getAsJsonObject();
            refreshAndNotify();
            List<PHBridgeResource> lights = new ArrayList<>();
            for (String identifier : found.keySet()) {
                PHLight light = resourceCache.getLight(identifier);
                if (light != null) lights.add(light);
            }
            listener.onReceivingLights(lights);
            if (!"active".equals(PHBridgeResource.text(found, "lastscan"))) {
                listener.onSearchComplete();
                return;
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        if (System.currentTimeMillis() >= end) {
            listener.onSearchComplete();
        } else {
            PHHttpClient.EXECUTOR.schedule(() -> pollNewLights(listener, end), 1, TimeUnit.SECONDS);
        }
    }
}
