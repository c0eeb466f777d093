/*
 * Part of the Hue SDK replacement (outside code that no registry serves): a small working
 * replacement written from its callers in this app.
 */
package com.philips.lighting.hue.sdk;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Holds the registered PHSDKListeners. A listener may unregister itself, or another, while it is
 * being called: each notice goes to the listeners registered when it was sent.
 */
public class PHNotificationManager {

    private final List<PHSDKListener> listeners = new CopyOnWriteArrayList<>();

    public void registerSDKListener(PHSDKListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unregisterSDKListener(PHSDKListener listener) {
        listeners.remove(listener);
    }

    /** Replacement plumbing: calls every listener; one that throws does not stop the others. */
    public void notifyListeners(Consumer<PHSDKListener> call) {
        for (PHSDKListener listener : listeners) {
            try {
                call.accept(listener);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }
}
