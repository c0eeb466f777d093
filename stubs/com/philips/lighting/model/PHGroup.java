/*
 * Part of the Hue SDK replacement (outside code that no registry serves): a small working
 * replacement written from its callers in this app.
 */
package com.philips.lighting.model;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of a bridge: a "Room" (with a class) or a "LightGroup", with the identifiers of its
 * lights. The cache keeps one PHGroup per identifier and updates it in place.
 */
public class PHGroup extends PHBridgeResource {

    /** The classes of a room; value is the bridge's "class" string. */
    public enum PHGroupClass {
        CLASS_LIVING_ROOM("Living room"),
        CLASS_KITCHEN("Kitchen"),
        CLASS_DINING("Dining"),
        CLASS_BEDROOM("Bedroom"),
        CLASS_KIDS_BEDROOM("Kids bedroom"),
        CLASS_BATHROOM("Bathroom"),
        CLASS_NURSERY("Nursery"),
        CLASS_RECREATION("Recreation"),
        CLASS_OFFICE("Office"),
        CLASS_GYM("Gym"),
        CLASS_HALLWAY("Hallway"),
        CLASS_TOILET("Toilet"),
        CLASS_FRONT_DOOR("Front door"),
        CLASS_GARAGE("Garage"),
        CLASS_TERRACE("Terrace"),
        CLASS_GARDEN("Garden"),
        CLASS_DRIVEWAY("Driveway"),
        CLASS_CARPORT("Carport"),
        CLASS_OTHER("Other");

        private final String value;

        PHGroupClass(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        static PHGroupClass fromValue(String value) {
            for (PHGroupClass groupClass : values()) {
                if (groupClass.value.equals(value)) return groupClass;
            }
            return null;
        }
    }

    private List<String> lightIdentifiers = new ArrayList<>();
    private String type;
    private PHGroupClass groupClass;
    private String modelId;

    public PHGroup(String name, String identifier) {
        super(name, identifier);
    }

    public PHGroup(PHGroup other) {
        super(other.getName(), other.getIdentifier());
        lightIdentifiers = new ArrayList<>(other.lightIdentifiers);
        type = other.type;
        groupClass = other.groupClass;
        modelId = other.modelId;
    }

    public List<String> getLightIdentifiers() {
        return lightIdentifiers;
    }

    public void setLightIdentifiers(List<String> lightIdentifiers) {
        this.lightIdentifiers = new ArrayList<>(lightIdentifiers);
    }

    /** "Room" or "LightGroup" (the bridge's type). */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /** A room's class; null for other groups. */
    public PHGroupClass getGroupClass() {
        return groupClass;
    }

    public void setGroupClass(PHGroupClass groupClass) {
        this.groupClass = groupClass;
    }

    /** The model id of a luminaire's group; null for groups made by users. */
    public String getModelId() {
        return modelId;
    }

    /** Reads a group of the bridge's JSON into this one. */
    @Override
    void apply(JsonObject json) {
        super.apply(json);
        List<String> lights = new ArrayList<>();
        for (JsonElement light : json.getAsJsonArray("lights")) {
            lights.add(light.getAsString());
        }
        lightIdentifiers = lights;
        type = text(json, "type");
        groupClass = PHGroupClass.fromValue(text(json, "class"));
        modelId = text(json, "modelid");
    }
}
