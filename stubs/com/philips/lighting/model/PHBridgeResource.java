/*
 * Part of the Hue SDK replacement (outside code that no registry serves): a small working
 * replacement written from its callers in this app.
 */
package com.philips.lighting.model;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/** Something a bridge holds under an identifier, with a name: a light or a group. */
public class PHBridgeResource {

    private String name;
    private String identifier;

    PHBridgeResource(String name, String identifier) {
        this.name = name;
        this.identifier = identifier;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIdentifier() {
        return identifier;
    }

    /** Reads this resource from its object in the bridge's JSON. */
    void apply(JsonObject json) {
        name = text(json, "name");
    }

    /** The string value of a key of the bridge's JSON, or null when it has none. */
    static String text(JsonObject json, String key) {
        JsonElement value = json.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }
}
