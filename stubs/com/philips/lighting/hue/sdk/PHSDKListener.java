/*
 * Part of the Hue SDK replacement (outside code that no registry serves): a small working
 * replacement written from its callers in this app.
 */
package com.philips.lighting.hue.sdk;

import com.philips.lighting.model.PHBridge;
import com.philips.lighting.model.PHHueParsingError;

import java.util.List;

/**
 * What the SDK tells its registered listeners, always from its own threads. Error codes in use:
 * 27 already connected, 46 bridge not responding, 101 link button not pressed, 1157 no bridge
 * found, 1158 pushlink authentication timed out; other codes are the bridge's error types.
 */
public interface PHSDKListener {

    void onAccessPointsFound(List<PHAccessPoint> accessPoints);

    void onAuthenticationRequired(PHAccessPoint accessPoint);

    /** cacheNotifications holds PHMessageType codes of the parts of the bridge that changed. */
    void onCacheUpdated(List<Integer> cacheNotifications, PHBridge bridge);

    void onBridgeConnected(PHBridge bridge, String username);

    void onConnectionResumed(PHBridge bridge);

    void onConnectionLost(PHAccessPoint accessPoint);

    void onError(int code, String message);

    void onParsingErrors(List<PHHueParsingError> parsingErrors);
}
