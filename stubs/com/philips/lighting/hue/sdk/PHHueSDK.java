/*
 * Stand-in for the Hue SDK (outside code that no registry serves): a small working replacement
 * written from its callers in this app. It talks HTTP + JSON (the bridge's REST API v1) to the
 * bridges it is pointed at, works on its own threads and calls its listeners from them.
 */
package com.philips.lighting.hue.sdk;

import com.google.gson.JsonObject;
import com.philips.lighting.model.PHBridge;
import com.philips.lighting.model.PHBridgeConfiguration;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * The SDK, one per process: bridge search, connecting, pushlink pairing, heartbeat, and the
 * connected bridges with their resource caches.
 */
public class PHHueSDK {

    /** getSDKService key of the bridge search (PHBridgeSearchManager). */
    public static final int SEARCH_BRIDGE = 1;
    private static final long PUSHLINK_MILLIS = 30_000;

    private static final PHHueSDK instance = new PHHueSDK();

    private final PHNotificationManager notificationManager = new PHNotificationManager();
    private final PHBridgeSearchManager searchManager = new PHBridgeSearchManager(notificationManager);
    private final List<PHBridge> bridges = new CopyOnWriteArrayList<>();
    private final Set<String> connecting = new HashSet<>();
    private final Map<PHBridge, ScheduledFuture<?>> heartbeats = new ConcurrentHashMap<>();
    private final Set<PHBridge> lostBridges = ConcurrentHashMap.newKeySet();
    private final Map<String, Long> lastHeartbeat = new ConcurrentHashMap<>();
    private final List<PHAccessPoint> disconnectedAccessPoints = Collections.synchronizedList(new ArrayList<>());
    private volatile PHBridge selectedBridge;
    private String appName;
    private String deviceName;
    private Object pushlinkRun;
    private ScheduledFuture<?> pushlinkFuture;

    private PHHueSDK() {
    }

    public static PHHueSDK getInstance() {
        return instance;
    }

    /** With the device name it forms the device type "app#device" sent when pairing. */
    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public PHNotificationManager getNotificationManager() {
        return notificationManager;
    }

    public Object getSDKService(int service) {
        return service == SEARCH_BRIDGE ? searchManager : null;
    }

    /** The connected bridges, as a copy. */
    public List<PHBridge> getAllBridges() {
        return new ArrayList<>(bridges);
    }

    /** The bridge connected last, until it is disconnected. */
    public PHBridge getSelectedBridge() {
        return selectedBridge;
    }

    /** True when a connected bridge has the access point's address or MAC. */
    public boolean isAccessPointConnected(PHAccessPoint accessPoint) {
        for (PHBridge bridge : bridges) {
            PHBridgeConfiguration config = bridge.getResourceCache().getBridgeConfiguration();
            if (config.getIpAddress().equals(accessPoint.getIpAddress())
                    || (accessPoint.getMacAddress() != null && accessPoint.getMacAddress().equalsIgnoreCase(config.getMacAddress()))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Connects on the SDK's threads with the access point's username: the bridge's whole state is
     * read into a new bridge's cache, then onBridgeConnected. No or a refused username:
     * onAuthenticationRequired; no answer, with or without a username: onError(46); already
     * connected: onError(27).
     */
    public void connect(PHAccessPoint accessPoint) {
        PHAccessPoint copy = new PHAccessPoint(accessPoint);
        PHHttpClient.EXECUTOR.execute(() -> connectNow(copy));
    }

    private void connectNow(PHAccessPoint accessPoint) {
        String address = accessPoint.getIpAddress();
        synchronized (this) {
            if (isAccessPointConnected(accessPoint) || !connecting.add(address)) {
                notificationManager.notifyListeners(listener -> listener.onError(27, "Bridge already connected: " + address));
                return;
            }
        }
        Consumer<PHSDKListener> outcome;
        try {
            outcome = readBridge(accessPoint);
        } finally {
            synchronized (this) {
                connecting.remove(address);
            }
        }
        notificationManager.notifyListeners(outcome);
    }

    /** Reads the bridge into a new connected bridge; returns what the listeners are to hear. */
    private Consumer<PHSDKListener> readBridge(PHAccessPoint accessPoint) {
        String username = accessPoint.getUsername();
        PHBridge bridge = new PHBridge(accessPoint.getIpAddress(), username);
        try {
            if (username == null || username.isEmpty()) {
                PHHttpClient.call("GET", "http://" + accessPoint.getIpAddress() + "/api/config", null);
                return listener -> listener.onAuthenticationRequired(accessPoint);
            }
            bridge.refresh();
        } catch (PHHttpClient.BridgeError e) {
            if (e.type == 1) {
                return listener -> listener.onAuthenticationRequired(accessPoint);
            }
            return listener -> listener.onError(e.type, e.description);
        } catch (IOException e) {
            return listener -> listener.onError(46, "Bridge not responding: " + accessPoint.getIpAddress());
        }
        bridges.add(bridge);
        selectedBridge = bridge;
        return listener -> listener.onBridgeConnected(bridge, username);
    }

    /** Forgets the bridge: no heartbeat, no longer among getAllBridges. */
    public void disconnect(PHBridge bridge) {
        disableHeartbeat(bridge);
        bridges.remove(bridge);
        lostBridges.remove(bridge);
        if (selectedBridge == bridge) {
            selectedBridge = null;
        }
    }

    /**
     * Re-reads the bridge every intervalMillis: changed parts go to onCacheUpdated; no answer to
     * onConnectionLost (once), the first answer after that to onConnectionResumed.
     */
    public void enableHeartbeat(PHBridge bridge, long intervalMillis) {
        disableHeartbeat(bridge);
        heartbeats.put(bridge, PHHttpClient.EXECUTOR.scheduleWithFixedDelay(
                () -> heartbeat(bridge), intervalMillis, intervalMillis, TimeUnit.MILLISECONDS));
    }

    public void disableHeartbeat(PHBridge bridge) {
        ScheduledFuture<?> heartbeat = heartbeats.remove(bridge);
        if (heartbeat != null) {
            heartbeat.cancel(false);
        }
    }

    private void heartbeat(PHBridge bridge) {
        PHBridgeConfiguration config = bridge.getResourceCache().getBridgeConfiguration();
        try {
            List<Integer> changed = bridge.refresh();
            lastHeartbeat.put(config.getIpAddress(), System.currentTimeMillis());
            if (lostBridges.remove(bridge)) {
                notificationManager.notifyListeners(listener -> listener.onConnectionResumed(bridge));
            }
            if (!changed.isEmpty()) {
                notificationManager.notifyListeners(listener -> listener.onCacheUpdated(new ArrayList<>(changed), bridge));
            }
        } catch (PHHttpClient.BridgeError e) {
            notificationManager.notifyListeners(listener -> listener.onError(e.type, e.description));
        } catch (IOException e) {
            if (lostBridges.add(bridge)) {
                PHAccessPoint accessPoint = new PHAccessPoint(config.getIpAddress(), config.getUsername(), config.getMacAddress());
                notificationManager.notifyListeners(listener -> listener.onConnectionLost(accessPoint));
            }
        }
    }

    /** The time of the last answer of each bridge, by its address; callers may put in it too. */
    public Map<String, Long> getLastHeartbeat() {
        return lastHeartbeat;
    }

    /** Access points whose connection was lost, kept by the callers. */
    public List<PHAccessPoint> getDisconnectedAccessPoint() {
        return disconnectedAccessPoints;
    }

    /**
     * Asks the bridge for a new user (POST /api) once a second for 30 s: until its link button is
     * pressed each refusal goes to onError(101); a new user connects with it; after 30 s
     * onError(1158). A new start or stopPushlinkAuthentication ends a running one.
     */
    public synchronized void startPushlinkAuthentication(PHAccessPoint accessPoint) {
        stopPushlinkAuthentication();
        PHAccessPoint copy = new PHAccessPoint(accessPoint);
        JsonObject request = new JsonObject();
        request.addProperty("devicetype", (appName == null ? "" : appName) + "#" + (deviceName == null ? "" : deviceName));
        long end = System.currentTimeMillis() + PUSHLINK_MILLIS;
        Object run = new Object();
        pushlinkRun = run;
        pushlinkFuture = PHHttpClient.EXECUTOR.scheduleWithFixedDelay(
                () -> pushlinkStep(run, copy, request.toString(), end), 0, 1, TimeUnit.SECONDS);
    }

    public synchronized void stopPushlinkAuthentication() {
        if (pushlinkFuture != null) {
            pushlinkFuture.cancel(false);
        }
        pushlinkFuture = null;
        pushlinkRun = null;
    }

    /** Ends the run when it is still the current one; false when it was ended already. */
    private synchronized boolean endPushlink(Object run) {
        if (pushlinkRun != run) return false;
        stopPushlinkAuthentication();
        return true;
    }

    private void pushlinkStep(Object run, PHAccessPoint accessPoint, String request, long end) {
        synchronized (this) {
            if (pushlinkRun != run) return;
        }
        if (System.currentTimeMillis() >= end) {
            if (endPushlink(run)) {
                notificationManager.notifyListeners(listener -> listener.onError(1158, "Pushlink authentication timed out"));
            }
            return;
        }
        try {
            JsonObject success = PHHttpClient.call("POST", "http://" + accessPoint.getIpAddress() + "/api", request)
                    .getAsJsonArray().get(0).getAsJsonObject().getAsJsonObject("success");
            if (endPushlink(run)) {
                accessPoint.setUsername(success.get("username").getAsString());
                connectNow(accessPoint);
            }
        } catch (PHHttpClient.BridgeError e) {
            notificationManager.notifyListeners(listener -> listener.onError(e.type, e.description));
        } catch (IOException | RuntimeException e) {
            // no usable answer this time; the next second asks again
        }
    }
}
