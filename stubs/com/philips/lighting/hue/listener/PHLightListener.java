/*
 * Part of the Hue SDK replacement (outside code that no registry serves): a small working
 * replacement written from its callers in this app.
 */
package com.philips.lighting.hue.listener;

import com.philips.lighting.model.PHBridgeResource;
import com.philips.lighting.model.PHHueError;
import com.philips.lighting.model.PHLight;

import java.util.List;
import java.util.Map;

/**
 * Hears how a light command or a search for new lights ends; called on the SDK's threads, after
 * the bridge's cache has been read again.
 */
public interface PHLightListener {

    void onSuccess();

    /** type: the bridge's error type, or 46 when the bridge did not answer. */
    void onError(int type, String description);

    void onStateUpdate(Map<String, String> successes, List<PHHueError> errors);

    void onReceivingLightDetails(PHLight light);

    /** During a search: the lights it has found so far. */
    void onReceivingLights(List<PHBridgeResource> lights);

    void onSearchComplete();
}
