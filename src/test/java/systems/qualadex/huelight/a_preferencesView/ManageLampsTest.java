package systems.qualadex.huelight.a_preferencesView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.philips.lighting.hue.sdk.PHHueSDK;
import com.philips.lighting.model.PHBridge;
import com.philips.lighting.model.PHLight;
import com.philips.lighting.model.PHLightState;

import java.io.IOException;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import huebridge.BridgeStandIn;
import systems.qualadex.huelight.HueTestBase;
import systems.qualadex.huelight.R;
import systems.qualadex.huelight.a_mainView.MainActivity;

/** A tall screen shows every settings entry without scrolling. */
@Config(qualifiers = "h2000dp")
public class ManageLampsTest extends HueTestBase {

    /** Manage lamps: left icon blinks the lamp, tap renames it (prefilled dialog), right icon deletes it. */
    @Test
    public void manageLampsBlinksRenamesAndDeletes() throws Exception {
        openPrefs(true);
        tap("Manage lamps");

        app.click(app.row("Desk").findViewById(R.id.icon_frame));
        assertTrue(app.runUntil(10000, () -> "select".equals(light("3").getAsJsonObject("state").get("alert").getAsString())));

        tap("Floor lamp");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText name = (EditText) ((ViewGroup) dialog.findViewById(R.id.custom)).getChildAt(0);
        assertEquals("Floor lamp", name.getText().toString());
        name.setText(" Reading lamp ");
        app.confirm();
        assertTrue(app.runUntil(10000, () -> app.text("Reading lamp") != null));
        assertEquals("Reading lamp", light("2").get("name").getAsString());

        app.click(app.row("Garden spot").findViewById(android.R.id.widget_frame));
        app.confirm();
        assertTrue(app.runUntil(10000, () -> app.text("Garden spot") == null));
        assertFalse(bridgeState().getAsJsonObject("lights").has("4"));
    }

    /** With no connected bridge, "Manage lamps" only tells so. */
    @Test
    public void manageLampsWithoutBridgeShowsToast() {
        openPrefs(false);
        tap("Manage lamps");
        assertEquals("No bridge connected", ShadowToast.getTextOfLatestToast());
        assertNotNull(app.text("Manage lamps"));
    }

    /** Add lights: search adds the findable lights and counts them; a serial search adds that light. */
    @Test
    public void addLightsBySearchAndBySerial() throws Exception {
        openPrefs(true);
        tap("Manage lamps");
        app.click(app.view("add"));

        app.view("save_button").performClick();
        assertNotNull(app.view("progress_bar"));
        assertTrue(app.runUntil(10000, () -> app.view("search_complete_banner") != null));
        assertEquals("2 lamps added", ((TextView) app.view("search_complete_banner")).getText().toString());
        assertEquals(6, bridgeState().getAsJsonObject("lights").size());

        app.click(app.view("discard_button"));
        ((EditText) app.view("serial_number_edit_text")).setText("9F8E7D");
        app.click(app.view("go_search_lamp"));
        assertTrue(app.runUntil(10000, () -> light("7") != null));
        assertEquals("Hue go 7", light("7").get("name").getAsString());
        // the lamps screen below follows the app's cache before the activity closes
        assertTrue(app.runUntil(10000, () -> PHHueSDK.getInstance().getAllBridges().get(0).getResourceCache().getAllLights().size() == 7));
        app.run(300);
    }

    /** Visiting the add screen and coming back leaves one listener of the lamps screen registered. */
    @Test
    public void manageLampsKeepsOneListenerOverResumes() throws Exception {
        openPrefs(true);
        tap("Manage lamps");
        for (int i = 0; i < 3; i++) {
            app.click(app.view("add"));
            app.current().onBackPressed();
            app.run(100);
        }
        assertEquals(1, sdkListeners().stream().filter(l -> l.getClass().getEnclosingClass() == PrefFragmentManageLamps.class).count());
    }

    /** A light update of another bridge (4 lamps) leaves the managed bridge's 3 lamps on the screen. */
    @Test
    public void manageLampsShowsOnlyItsBridge() throws Exception {
        http("DELETE", "/api/" + KNOWN_USER + "/lights/4", null);
        openPrefs(true);
        tap("Manage lamps");
        BridgeStandIn second = new BridgeStandIn(0);
        second.start();
        PHBridge other = new PHBridge("127.0.0.1:" + second.getPort(), KNOWN_USER);
        PHLight lamp = PHHueSDK.getInstance().getAllBridges().get(0).getResourceCache().getAllLights().get(0);
        other.updateLightState(new PHLight(lamp), new PHLightState());
        assertTrue(app.runUntil(10000, () -> other.getResourceCache().getAllLights().size() == 4));
        app.run(300);
        second.stop();
        assertNull(app.text("Garden spot"));
    }

    /** Another app deletes a lamp; the user leaves after the heartbeat read it, before the queued rebuild runs. */
    @Test
    public void manageLampsLeftBeforeQueuedRebuild() throws Exception {
        openPrefs(true);
        tap("Manage lamps");
        http("DELETE", "/api/" + KNOWN_USER + "/lights/4", null);
        awaitHeartbeat(connected -> connected.getResourceCache().getAllLights().size() == 3);
        app.current().onBackPressed();
        app.run(300);
        assertNotNull(app.text("Manage lamps"));
    }

    /** The settings from the main screen, connected to the stand-in or with no bridge saved. */
    private void openPrefs(boolean connected) {
        if (connected) {
            connectedMain();
        } else {
            app.launch(MainActivity.class);
        }
        assertTrue(app.runUntil(10000, () -> app.view("main_options_menu") != null));
        app.click(app.view("main_options_menu"));
    }

    private JsonObject light(String id) {
        try {
            return bridgeState().getAsJsonObject("lights").getAsJsonObject(id);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    private void tap(String text) {
        app.run(100);
        app.click(app.row(text));
        app.run(100);
    }

}
