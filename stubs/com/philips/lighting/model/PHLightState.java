/*
 * Part of the Hue SDK replacement (outside code that no registry serves): a small working
 * replacement written from its callers in this app.
 */
package com.philips.lighting.model;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * A light's state: as last read from the bridge (PHLight.getLastKnownLightState), or the values a
 * command sets (only those set are sent).
 */
public class PHLightState {

    private Boolean on;
    private Integer hue;
    private Integer saturation;
    private Integer brightness;
    private Boolean reachable;
    private PHLight.PHLightAlertMode alertMode;

    public PHLightState() {
    }

    PHLightState(PHLightState other) {
        on = other.on;
        hue = other.hue;
        saturation = other.saturation;
        brightness = other.brightness;
        reachable = other.reachable;
        alertMode = other.alertMode;
    }

    /** False also when the state is unknown. */
    public boolean isOn() {
        return Boolean.TRUE.equals(on);
    }

    public void setOn(boolean on) {
        this.on = on;
    }

    /** 0..65535, or null when the light has no colour. */
    public Integer getHue() {
        return hue;
    }

    public void setHue(int hue) {
        this.hue = hue;
    }

    /** 0..254, or null when the light has no colour. */
    public Integer getSaturation() {
        return saturation;
    }

    public void setSaturation(int saturation) {
        this.saturation = saturation;
    }

    /** 1..254. */
    public Integer getBrightness() {
        return brightness;
    }

    public void setBrightness(int brightness) {
        this.brightness = brightness;
    }

    public boolean isReachable() {
        return Boolean.TRUE.equals(reachable);
    }

    public void setAlertMode(PHLight.PHLightAlertMode alertMode) {
        this.alertMode = alertMode;
    }

    /** Reads the "state" object of a light in the bridge's JSON. */
    void apply(JsonObject state) {
        on = flag(state.get("on"));
        hue = number(state.get("hue"));
        saturation = number(state.get("sat"));
        brightness = number(state.get("bri"));
        reachable = flag(state.get("reachable"));
    }

    /** The set values in the bridge's JSON, as a light state or group action command sends them. */
    JsonObject toJson() {
        JsonObject json = new JsonObject();
        if (on != null) json.addProperty("on", on);
        if (hue != null) json.addProperty("hue", hue);
        if (saturation != null) json.addProperty("sat", saturation);
        if (brightness != null) json.addProperty("bri", brightness);
        if (alertMode != null) json.addProperty("alert", alertMode.value);
        return json;
    }

    private static Boolean flag(JsonElement value) {
        return value == null || value.isJsonNull() ? null : value.getAsBoolean();
    }

    private static Integer number(JsonElement value) {
        return value == null || value.isJsonNull() ? null : value.getAsInt();
    }
}
