/*
 * Part of the Hue SDK replacement (outside code that no registry serves): a small working
 * replacement written from its callers in this app.
 */
package com.philips.lighting.model;

import com.google.gson.JsonObject;

/**
 * A light of a bridge. The cache keeps one PHLight per identifier and updates it in place each
 * time it reads the bridge; a copy (new PHLight(light)) keeps the values of the moment.
 */
public class PHLight extends PHBridgeResource {

    /** The alert a light state command asks for; the bridge's value is in value. */
    public enum PHLightAlertMode {
        ALERT_SELECT("select");

        final String value;

        PHLightAlertMode(String value) {
            this.value = value;
        }
    }

    /** The bridge's light types (its "type" strings). */
    public enum PHLightType {
        CT_COLOR_LIGHT("Extended color light"),
        COLOR_LIGHT("Color light"),
        CT_LIGHT("Color temperature light"),
        DIM_LIGHT("Dimmable light"),
        ON_OFF_LIGHT("On/Off light"),
        UNKNOWN_LIGHT(null);

        private final String value;

        PHLightType(String value) {
            this.value = value;
        }

        static PHLightType fromValue(String value) {
            for (PHLightType type : values()) {
                if (type.value != null && type.value.equals(value)) return type;
            }
            return UNKNOWN_LIGHT;
        }
    }

    private String modelNumber;
    private String versionNumber;
    private PHLightType lightType = PHLightType.UNKNOWN_LIGHT;
    private final PHLightState lastKnownLightState;

    PHLight(String identifier) {
        super(null, identifier);
        lastKnownLightState = new PHLightState();
    }

    public PHLight(PHLight other) {
        super(other.getName(), other.getIdentifier());
        modelNumber = other.modelNumber;
        versionNumber = other.versionNumber;
        lightType = other.lightType;
        lastKnownLightState = new PHLightState(other.lastKnownLightState);
    }

    /** The bridge's model id of the light, e.g. LCT007. */
    public String getModelNumber() {
        return modelNumber;
    }

    /** The light's software version. */
    public String getVersionNumber() {
        return versionNumber;
    }

    public PHLightType getLightType() {
        return lightType;
    }

    public PHLightState getLastKnownLightState() {
        return lastKnownLightState;
    }

    /** Reads a light of the bridge's JSON into this one. */
    @Override
    void apply(JsonObject json) {
        super.apply(json);
        modelNumber = text(json, "modelid");
        versionNumber = text(json, "swversion");
        lightType = PHLightType.fromValue(text(json, "type"));
        lastKnownLightState.apply(json.getAsJsonObject("state"));
    }
}
