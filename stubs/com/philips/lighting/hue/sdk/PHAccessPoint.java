/*
 * Part of the Hue SDK replacement (outside code that no registry serves): a small working
 * replacement written from its callers in this app.
 */
package com.philips.lighting.hue.sdk;

import java.util.Locale;
import java.util.Objects;

/**
 * A bridge as found on the network: its address (host:port here), MAC, bridge id and the username
 * to connect with (null before pairing). Two access points are equal when address and MAC (in
 * any case) are equal, whatever subclass they are.
 */
public class PHAccessPoint {

    private String ipAddress;
    private String username;
    private String macAddress;
    private String bridgeId;

    public PHAccessPoint() {
    }

    public PHAccessPoint(String ipAddress, String username, String macAddress) {
        this.ipAddress = ipAddress;
        this.username = username;
        this.macAddress = macAddress;
    }

    public PHAccessPoint(PHAccessPoint other) {
        this(other.ipAddress, other.username, other.macAddress);
        this.bridgeId = other.bridgeId;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public String getBridgeId() {
        return bridgeId;
    }

    public void setBridgeId(String bridgeId) {
        this.bridgeId = bridgeId;
    }

    private String macKey() {
        return macAddress == null ? null : macAddress.toLowerCase(Locale.ROOT);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof PHAccessPoint)) return false;
        PHAccessPoint other = (PHAccessPoint) obj;
        return Objects.equals(ipAddress, other.ipAddress) && Objects.equals(macKey(), other.macKey());
    }

    @Override
    public int hashCode() {
        return Objects.hash(ipAddress, macKey());
    }
}
