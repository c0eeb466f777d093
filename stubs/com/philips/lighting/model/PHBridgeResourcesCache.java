/*
 * Part of the Hue SDK replacement (outside code that no registry serves): a small working
 * replacement written from its callers in this app.
 */
package com.philips.lighting.model;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.philips.lighting.hue.sdk.PHMessageType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * What the SDK last read from a bridge: its lights, groups and configuration, in the bridge's
 * order. Each read updates the objects in place: a light or group keeps its object while the
 * bridge has it.
 */
public class PHBridgeResourcesCache {

    private final Map<String, PHLight> lights = new LinkedHashMap<>();
    private final Map<String, PHGroup> groups = new LinkedHashMap<>();
    private final PHBridgeConfiguration bridgeConfiguration;
    private JsonObject lastLights;
    private JsonObject lastGroups;

    PHBridgeResourcesCache(String ipAddress, String username) {
        bridgeConfiguration = new PHBridgeConfiguration(ipAddress, username);
    }

    /** The lights, as a new list of the cached objects. */
    public synchronized List<PHLight> getAllLights() {
        return new ArrayList<>(lights.values());
    }

    /** The groups, as a new list of the cached objects. */
    public synchronized List<PHGroup> getAllGroups() {
        return new ArrayList<>(groups.values());
    }

    public PHBridgeConfiguration getBridgeConfiguration() {
        return bridgeConfiguration;
    }

    synchronized PHLight getLight(String identifier) {
        return lights.get(identifier);
    }

    /**
     * Reads the bridge's whole state (GET /api/<user>) into the cache. Returns the PHMessageType
     * codes of the parts that changed; parts that cannot be read go to errors.
     */
    synchronized List<Integer> update(JsonObject state, List<PHHueParsingError> errors) {
        List<Integer> changed = new ArrayList<>();
        JsonObject lightsJson = state.getAsJsonObject("lights");
        if (lightsJson != null && !lightsJson.equals(lastLights)) {
            merge(lights, lightsJson, PHLight::new, "light", errors);
            lastLights = lightsJson;
            changed.add(PHMessageType.LIGHTS_CACHE_UPDATED);
        }
        JsonObject groupsJson = state.getAsJsonObject("groups");
        if (groupsJson != null && !groupsJson.equals(lastGroups)) {
            merge(groups, groupsJson, id -> new PHGroup(null, id), "group", errors);
            lastGroups = groupsJson;
            changed.add(PHMessageType.GROUPS_CACHE_UPDATED);
        }
        if (state.has("config")) {
            bridgeConfiguration.apply(state.getAsJsonObject("config"));
        }
        return changed;
    }

    private static <T extends PHBridgeResource> void merge(Map<String, T> cache, JsonObject json,
            Function<String, T> create, String kind, List<PHHueParsingError> errors) {
        cache.keySet().retainAll(json.keySet());
        for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
            T resource = cache.get(entry.getKey());
            boolean added = resource == null;
            if (added) resource = create.apply(entry.getKey());
            try {
                resource.apply(entry.getValue().getAsJsonObject());
                if (added) cache.put(entry.getKey(), resource);
            } catch (RuntimeException e) {
                errors.add(new PHHueParsingError(kind + " " + entry.getKey() + ": " + e));
            }
        }
    }
}
