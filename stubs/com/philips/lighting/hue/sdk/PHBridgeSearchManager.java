/*
 * Part of the Hue SDK replacement (outside code that no registry serves): a small working
 * replacement written from its callers in this app.
 */
package com.philips.lighting.hue.sdk;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds bridges. Here the network to search is the list of addresses (host:port, comma
 * separated) in the system property hue.bridges, none by default: each is asked for its public
 * configuration (GET /api/config). The found ones go to onAccessPointsFound, or onError(1157)
 * when none answers.
 */
public class PHBridgeSearchManager {

    private static final String BRIDGES_PROPERTY = "hue.bridges";

    private final PHNotificationManager notificationManager;

    PHBridgeSearchManager(PHNotificationManager notificationManager) {
        this.notificationManager = notificationManager;
    }

    /**
     * Searches once, on the SDK's threads. The two flags choose among a real SDK's ways of
     * discovery; the replacement has only the one above, which every search uses.
     */
    public void search(boolean firstWay, boolean secondWay) {
        PHHttpClient.EXECUTOR.execute(() -> {
            List<PHAccessPoint> found = new ArrayList<>();
            for (String address : System.getProperty(BRIDGES_PROPERTY, "").split(",")) {
                address = address.trim();
                if (address.isEmpty()) continue;
                try {
                    JsonObject config = PHHttpClient.call("GET", "http://" + address + "/api/config", null).getAsJsonObject();
                    PHAccessPoint accessPoint = new PHAccessPoint(address, null, config.get("mac").getAsString());
                    accessPoint.setBridgeId(config.has("bridgeid") ? config.get("bridgeid").getAsString() : null);
                    found.add(accessPoint);
                } catch (IOException | RuntimeException e) {
                    // no bridge answers at this address
                }
            }
            if (found.isEmpty()) {
                notificationManager.notifyListeners(listener -> listener.onError(1157, "No bridge found"));
            } else {
                notificationManager.notifyListeners(listener -> listener.onAccessPointsFound(new ArrayList<>(found)));
            }
        });
    }
}
