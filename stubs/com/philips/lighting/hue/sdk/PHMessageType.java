/*
 * Part of the Hue SDK replacement (outside code that no registry serves): a small working
 * replacement written from its callers in this app.
 */
package com.philips.lighting.hue.sdk;

/** Codes in PHSDKListener.onCacheUpdated: which part of a bridge's cache changed. */
public final class PHMessageType {

    public static final int LIGHTS_CACHE_UPDATED = 1;
    public static final int GROUPS_CACHE_UPDATED = 2;

    private PHMessageType() {
    }
}
