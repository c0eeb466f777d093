/*
 * Part of the Hue SDK replacement (outside code that no registry serves): a small working
 * replacement written from its callers in this app.
 */
package com.philips.lighting.model;

/** A user of the bridge: its username and the "app#device" name it was created with. */
public class PHWhiteListEntry {

    private final String userName;
    private final String appName;
    private final String deviceName;

    PHWhiteListEntry(String userName, String name) {
        this.userName = userName;
        int hash = name == null ? -1 : name.indexOf('#');
        this.appName = hash < 0 ? name : name.substring(0, hash);
        this.deviceName = hash < 0 ? null : name.substring(hash + 1);
    }

    public String getUserName() {
        return userName;
    }

    public String getAppName() {
        return appName;
    }

    public String getDeviceName() {
        return deviceName;
    }
}
