/*
 * Part of the Hue SDK replacement (outside code that no registry serves): a small working
 * replacement written from its callers in this app.
 */
package com.philips.lighting.hue.listener;

import com.philips.lighting.model.PHBridgeResource;
import com.philips.lighting.model.PHGroup;
import com.philips.lighting.model.PHHueError;

import java.util.List;
import java.util.Map;

/** Hears how a group command ends; called on the SDK's threads, after the cache was read again. */
public interface PHGroupListener {

    void onSuccess();

    /** type: the bridge's error type, or 46 when the bridge did not answer. */
    void onError(int type, String description);

    void onStateUpdate(Map<String, String> successes, List<PHHueError> errors);

    void onCreated(PHGroup group);

    void onReceivingGroupDetails(PHGroup group);

    void onReceivingAllGroups(List<PHBridgeResource> groups);
}
