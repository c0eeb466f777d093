package systems.qualadex.huelight;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.philips.lighting.hue.sdk.PHHueSDK;
import com.philips.lighting.hue.sdk.PHNotificationManager;
import com.philips.lighting.model.PHBridge;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import huebridge.BridgeStandIn;
import systems.qualadex.huelight.a_mainView.pager.PagerFragment;
import systems.qualadex.huelight.a_mainView.pages.groupPage.GroupPageAdapter;
import systems.qualadex.huelight.a_mainView.pages.roomPage.RoomPageAdapter;
import systems.qualadex.huelight.helper.SharedPreferencesHelper;
import systems.qualadex.huelight.models.HueLightBridge;

/**
 * Test support: a bridge stand-in on a free port of this machine, named by the discovery
 * setting, and the app driver. The SDK singleton is emptied after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HueTestBase {
    /** A user in the stand-in's seed whitelist. */
    protected static final String KNOWN_USER = "standinknownuser0000000000000001";
    protected static final String BRIDGE_MAC = "00:17:88:2a:bc:01";

    protected BridgeStandIn bridge;
    protected AppDriver app;

    @Before
    public void startBridge() throws IOException {
        bridge = new BridgeStandIn(0);
        bridge.start();
        System.setProperty("hue.bridges", address());
        app = new AppDriver();
    }

    @After
    public void stopAll() throws Exception {
        app.close();
        PHHueSDK sdk = PHHueSDK.getInstance();
        sdk.stopPushlinkAuthentication();
        for (PHBridge connected : sdk.getAllBridges()) {
            sdk.disableHeartbeat(connected);
            sdk.disconnect(connected);
        }
        sdk.getDisconnectedAccessPoint().clear();
        sdk.getLastHeartbeat().clear();
        sdkListeners().clear();
        bridge.stop();
        System.clearProperty("hue.bridges");
        // The pages' statics outlive a test, as they outlive an activity: start the next as a fresh process.
        PagerFragment.CURRENT_PAGE_NUMBER = 0;
        for (Class<?> adapter : new Class<?>[]{RoomPageAdapter.class, GroupPageAdapter.class}) {
            Field groups = adapter.getDeclaredField("groups");
            groups.setAccessible(true);
            groups.set(null, new LinkedList<>());
        }
    }

    protected String address() {
        return "127.0.0.1:" + bridge.getPort();
    }

    protected Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Saves the stand-in as a paired bridge, as a finished pairing leaves it. */
    protected void saveBridge() {
        SharedPreferencesHelper.addHueBridge(context(),
                new HueLightBridge(BRIDGE_MAC.toUpperCase(), address(), KNOWN_USER, "BSB002"));
    }

    /**
     * Starts the app as a returning user (introduction seen) with the saved bridge and waits until
     * the SDK has connected it.
     */
    protected void connectedMain() {
        SharedPreferencesHelper.setIntroShown(context(), true);
        saveBridge();
        app.launch(systems.qualadex.huelight.a_mainView.MainActivity.class);
        if (!app.runUntil(10000, () -> !PHHueSDK.getInstance().getAllBridges().isEmpty())) {
            throw new AssertionError("bridge not connected");
        }
        app.run(500);
    }

    /** Closes every screen and starts the app again; the SDK keeps its bridge, as in one process. */
    protected void restartMain() {
        app.close();
        app.launch(systems.qualadex.huelight.a_mainView.MainActivity.class);
    }

    /** The stand-in's whole state, read as the known user. */
    protected JsonObject bridgeState() throws IOException {
        return JsonParser.parseString(http("GET", "/api/" + KNOWN_USER, null)).getAsJsonObject();
    }

    protected String http(String method, String path, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://" + address() + path).openConnection();
        connection.setRequestMethod(method);
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The listeners registered with the SDK's notification manager now. */
    protected static List<?> sdkListeners() throws ReflectiveOperationException {
        Field listeners = PHNotificationManager.class.getDeclaredField("listeners");
        listeners.setAccessible(true);
        return (List<?>) listeners.get(PHHueSDK.getInstance().getNotificationManager());
    }

    /**
     * Waits up to 15 s, without running the main looper, until the connected bridge's heartbeat
     * (every 10 s) has read a cache that the condition accepts; then lets its callbacks post.
     */
    protected static void awaitHeartbeat(java.util.function.Predicate<PHBridge> read) throws InterruptedException {
        PHBridge connected = PHHueSDK.getInstance().getAllBridges().get(0);
        for (int i = 0; i < 300 && !read.test(connected); i++) {
            Thread.sleep(50);
        }
        if (!read.test(connected)) throw new AssertionError("heartbeat did not read the bridge");
        Thread.sleep(300);
    }

    protected void idleMain() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
