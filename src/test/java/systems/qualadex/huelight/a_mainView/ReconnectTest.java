package systems.qualadex.huelight.a_mainView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.philips.lighting.hue.sdk.PHHueSDK;
import com.philips.lighting.model.PHBridge;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import huebridge.BridgeStandIn;

import systems.qualadex.huelight.HueTestBase;
import systems.qualadex.huelight.helper.SharedPreferencesHelper;
import systems.qualadex.huelight.models.HueLightAccessPoint;
import systems.qualadex.huelight.models.HueLightBridge;

/**
 * Reconnecting: saved bridges connect when the main screen starts, follow a new address found by the
 * search, and follow the Wi-Fi connection. Waits stay under the not-connected view's own retry
 * (shown after 2 s, it connects at once), so each connection comes from the path under test.
 */
public class ReconnectTest extends HueTestBase {

    @Test
    public void savedBridgeConnectsWhenMainActivityStarts() {
        SharedPreferencesHelper.setIntroShown(context(), true);
        saveBridge();
        app.launch(MainActivity.class);
        assertTrue(app.runUntil(1500, () -> app.view("pager") != null));
        app.run(2100);
        assertNull(app.view("not_connected_banner"));
        assertNotNull(app.view("pager"));
        assertEquals(address(), connectedAddress());
    }

    @Test
    public void savedBridgeFoundAtNewAddressIsSavedAgainAndConnected() {
        SharedPreferencesHelper.setIntroShown(context(), true);
        SharedPreferencesHelper.addHueBridge(context(),
                new HueLightBridge(BRIDGE_MAC.toUpperCase(), "127.0.0.1:1", KNOWN_USER, "BSB002"));
        app.launch(MainActivity.class);
        assertTrue(app.runUntil(1500, () -> !PHHueSDK.getInstance().getAllBridges().isEmpty()));
        assertEquals(address(), connectedAddress());
        app.run(200);
        List<HueLightBridge> saved = SharedPreferencesHelper.getHueBridges(context());
        assertEquals(1, saved.size());
        assertEquals(address(), saved.get(0).getIpAddress());
        assertEquals(KNOWN_USER, saved.get(0).getUsername());
        assertEquals("BSB002", saved.get(0).getModelId());
    }

    /**
     * The receiver as MainFragment registers it. Wi-Fi lost (the bridge unreachable with it) ->
     * not-connected view, which stays; Wi-Fi back -> reconnect before the view's next retry (at 7 s).
     */
    @Test
    public void wifiLossShowsNotConnectedViewAndWifiBackReconnects() throws Exception {
        SharedPreferencesHelper.setIntroShown(context(), true);
        connectedMain();
        int port = bridge.getPort();
        bridge.stop();
        sendWifiState(NetworkInfo.State.DISCONNECTED, NetworkInfo.DetailedState.DISCONNECTED);
        assertTrue(PHHueSDK.getInstance().getAllBridges().isEmpty());
        assertTrue(app.runUntil(2500, () -> app.view("not_connected_banner") != null));
        app.run(3500);
        assertNotNull(app.view("not_connected_banner"));

        bridge = new BridgeStandIn(port);
        bridge.start();
        sendWifiState(NetworkInfo.State.CONNECTED, NetworkInfo.DetailedState.CONNECTED);
        assertTrue(app.runUntil(3000, () -> app.view("pager") != null));
        assertEquals(address(), connectedAddress());
    }

    /** A recreated main screen (rotation) still switches to the not-connected view on Wi-Fi loss. */
    @Test
    public void recreatedMainScreenShowsNotConnectedViewOnWifiLoss() {
        connectedMain();
        app.recreate();
        assertNotNull(app.view("pager"));
        bridge.stop();
        sendWifiState(NetworkInfo.State.DISCONNECTED, NetworkInfo.DetailedState.DISCONNECTED);
        assertTrue(app.runUntil(2500, () -> app.view("not_connected_banner") != null));
    }

    /** A bridge that connects while the main screen is stopped shows the pager on return. */
    @Test
    public void bridgeConnectedWhileMainScreenIsStoppedShowsPagerOnReturn() {
        SharedPreferencesHelper.setIntroShown(context(), true);
        app.launch(MainActivity.class);
        app.click(app.view("main_options_menu"));
        HueLightAccessPoint accessPoint = new HueLightAccessPoint(
                new HueLightBridge(BRIDGE_MAC, address(), KNOWN_USER, null));
        PHHueSDK.getInstance().connect(accessPoint);
        assertTrue(app.runUntil(3000, () -> !PHHueSDK.getInstance().getAllBridges().isEmpty()));
        app.run(200);
        app.current().finish();
        app.idle();
        assertTrue(app.runUntil(500, () -> app.view("pager") != null));
    }

    private void sendWifiState(NetworkInfo.State state, NetworkInfo.DetailedState detailedState) {
        Intent intent = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intent.putExtra(WifiManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(detailedState, ConnectivityManager.TYPE_WIFI, 0, true, state));
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        app.idle();
    }

    private String connectedAddress() {
        List<PHBridge> bridges = PHHueSDK.getInstance().getAllBridges();
        assertEquals(1, bridges.size());
        return bridges.get(0).getResourceCache().getBridgeConfiguration().getIpAddress();
    }
}
