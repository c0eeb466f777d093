package systems.qualadex.huelight.a_preferencesView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import systems.qualadex.huelight.HueTestBase;
import systems.qualadex.huelight.a_connectView.ConnectActivity;
import systems.qualadex.huelight.helper.SharedPreferencesHelper;
import systems.qualadex.huelight.models.HueLightBridge;

/** A tall screen shows every settings entry without scrolling. */
@Config(qualifiers = "h2000dp")
public class ManageBridgesTest extends HueTestBase {
    /**
     * A second whitelisted user, shown under the name Other app in the connected-apps list.
     */
    private static final String OTHER_USER = "standinotherapp00000000000000002";
    /**
     * A second saved bridge, whose hub the test expects to report Bridge not connected.
     */
    private static final String OFFLINE_MAC = "00:17:88:2A:BC:99";

    /** Manage bridges: saved bridges listed; tap opens the hub (or "not connected"); delete after confirming; add opens ConnectActivity. */
    @Test
    public void manageBridgesListsOpensDeletesAndAdds() {
        connectedMain();
        // Added after the connection is made, so the list shows two bridges while only the first
        // is connected.
        SharedPreferencesHelper.addHueBridge(context(), new HueLightBridge(OFFLINE_MAC, "127.0.0.1:1", "nobody", "BSB002"));
        openPrefs("Manage bridges");
        assertNotNull(app.text(BRIDGE_MAC));
        assertNotNull(app.text(OFFLINE_MAC));

        tap(OFFLINE_MAC);
        assertNotNull(app.text("Bridge not connected"));
        back();
        // The connected bridge's row is found by its address, the other one by its MAC.
        tap(address());
        assertNotNull(app.text("Configuration"));
        assertNotNull(app.text("Connected apps"));
        assertNull(app.text("Bridge not connected"));
        back();

        // Tapping the row's widget frame asks to delete the bridge, and confirm accepts the
        // dialog.
        app.click(app.row(OFFLINE_MAC).findViewById(android.R.id.widget_frame));
        app.confirm();
        assertNull(app.text(OFFLINE_MAC));
        // Only the connected bridge is still saved.
        assertEquals(1, SharedPreferencesHelper.getHueBridges(context()).size());

        app.click(app.view("add"));
        assertEquals(ConnectActivity.class, app.current().getClass());
    }

    /** The hub's configuration shows the bridge's network settings. */
    @Test
    public void configurationShowsBridgeNetwork() {
        connectedMain();
        openPrefs("Manage bridges");
        tap(address());
        tap("Configuration");
        // The MAC shows in upper case; each pair is a row title and its expected summary.
        String[][] shown = {{"IP address", address()}, {"MAC address", BRIDGE_MAC.toUpperCase()},
                {"DHCP", "Enabled"}, {"Gateway", "127.0.0.1"}, {"Netmask", "255.0.0.0"}, {"ZigBee channel", "15"}};
        for (String[] entry : shown) {
            TextView summary = app.row(entry[0]).findViewById(android.R.id.summary);
            // The title is the failure message, naming the row that differs.
            assertEquals(entry[0], entry[1], summary.getText().toString());
        }
    }

    /** Connected apps lists the whitelist; tap shows details; delete removes the user on the bridge. */
    @Test
    public void connectedAppsListsAndDeletesUser() throws Exception {
        openConnectedApps();
        assertNotNull(app.text("HueLight"));
        tap("Other app");
        assertNotNull(app.text(OTHER_USER));
        // Dismissing the details dialog lets the next click reach the list.
        ShadowDialog.getLatestDialog().dismiss();

        app.click(app.row("Other app").findViewById(android.R.id.widget_frame));
        app.confirm();
        assertTrue(app.runUntil(10000, () -> app.text("Other app") == null));
        assertFalse(bridgeState().getAsJsonObject("config").getAsJsonObject("whitelist").has(OTHER_USER));
    }

    /** Connected apps: the bridge refuses the delete (the user is gone already): a toast, and the row stays. */
    @Test
    public void connectedAppsDeleteRefusedShowsToast() throws Exception {
        openConnectedApps();
        http("DELETE", "/api/" + KNOWN_USER + "/config/whitelist/" + OTHER_USER, null);
        app.click(app.row("Other app").findViewById(android.R.id.widget_frame));
        app.confirm();
        assertTrue(app.runUntil(10000, () -> ShadowToast.getTextOfLatestToast() != null));
        assertEquals("Oops, something went wrong.", ShadowToast.getTextOfLatestToast());
        // After the refusal the row stays on the screen.
        assertNotNull(app.text("Other app"));
    }

    private void openConnectedApps() {
        connectedMain();
        openPrefs("Manage bridges");
        tap(address());
        tap("Connected apps");
    }

    /** The settings from the main screen of a user who saw the introduction before. */
    private void openPrefs(String entry) {
        app.click(app.view("main_options_menu"));
        tap(entry);
    }

    private void tap(String text) {
        // 100 ms before and after the click lets pending work settle, so the row lookup sees the
        // current screen and the screen it opens is ready.
        app.run(100);
        app.click(app.row(text));
        app.run(100);
    }

    private void back() {
        // The short run lets the previous screen come back before the next lookup.
        app.current().onBackPressed();
        app.run(100);
    }

}
