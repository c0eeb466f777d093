/*
 * Part of the Hue SDK replacement (outside code that no registry serves): a small working
 * replacement written from its callers in this app.
 */
package com.philips.lighting.hue.listener;

/** Gets the bridge's answer to a raw request, as text; called on the SDK's threads. */
public interface PHHTTPListener {

    void onHTTPResponse(String response);
}
