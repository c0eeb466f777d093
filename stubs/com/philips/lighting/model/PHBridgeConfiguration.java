/*
 * Part of the Hue SDK replacement (outside code that no registry serves): a small working
 * replacement written from its callers in this app.
 */
package com.philips.lighting.model;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * A connected bridge's configuration. Its address is the one the SDK reached it at (host:port
 * here), not the bridge's own "ipaddress" field, so that a saved bridge is reached again by it;
 * its username is the one the SDK connected with.
 */
public class PHBridgeConfiguration {

    private final String ipAddress;
    private final String username;
    private String macAddress;
    private String modelId;
    private boolean dhcpEnabled;
    private String gateway;
    private String netmask;
    private int zigbeeChannel;
    private final ArrayList<PHWhiteListEntry> whiteListEntries = new ArrayList<>();

    PHBridgeConfiguration(String ipAddress, String username) {
        this.ipAddress = ipAddress;
        this.username = username;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public String getUsername() {
        return username;
    }

    /** In lower case, as the bridge reports it. */
    public String getMacAddress() {
        return macAddress;
    }

    /** The bridge's model, e.g. BSB002. */
    public String getModelId() {
        return modelId;
    }

    public boolean getDhcpEnabled() {
        return dhcpEnabled;
    }

    public String getGateway() {
        return gateway;
    }

    public String getNetmask() {
        return netmask;
    }

    public int getZigbeeChannel() {
        return zigbeeChannel;
    }

    /** The bridge's users; the list is kept up to date in place. */
    public ArrayList<PHWhiteListEntry> getWhiteListEntries() {
        return whiteListEntries;
    }

    /** Reads the "config" object of the bridge's JSON; known users keep their entry objects. */
    void apply(JsonObject config) {
        macAddress = PHBridgeResource.text(config, "mac");
        modelId = PHBridgeResource.text(config, "modelid");
        dhcpEnabled = config.has("dhcp") && config.get("dhcp").getAsBoolean();
        gateway = PHBridgeResource.text(config, "gateway");
        netmask = PHBridgeResource.text(config, "netmask");
        zigbeeChannel = config.has("zigbeechannel") ? config.get("zigbeechannel").getAsInt() : 0;
        Map<String, PHWhiteListEntry> known = new HashMap<>();
        for (PHWhiteListEntry entry : whiteListEntries) {
            known.put(entry.getUserName(), entry);
        }
        whiteListEntries.clear();
        JsonObject whitelist = config.has("whitelist") ? config.getAsJsonObject("whitelist") : new JsonObject();
        for (Map.Entry<String, JsonElement> user : whitelist.entrySet()) {
            PHWhiteListEntry entry = known.get(user.getKey());
            whiteListEntries.add(entry != null ? entry
                    : new PHWhiteListEntry(user.getKey(), PHBridgeResource.text(user.getValue().getAsJsonObject(), "name")));
        }
    }
}
