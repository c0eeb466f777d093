package systems.qualadex.huelight.a_preferencesView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.philips.lighting.model.PHBridge;
import com.philips.lighting.model.PHLightState;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import huebridge.BridgeStandIn;
import systems.qualadex.huelight.HueTestBase;
import systems.qualadex.huelight.R;
import systems.qualadex.huelight.helper.SharedPrefOrderHelper;

/** A tall screen, so that every settings entry and list row is laid out. */
@Config(qualifiers = "h1000dp")
public class ManageGroupsTest extends HueTestBase {

    /** Manage rooms: rooms only; the left icon blinks the room; delete (confirm) on the bridge and from the saved order. */
    @Test
    public void manageRoomsListsRoomsBlinksAndDeletes() throws Exception {
        openManageScreen("Manage rooms");
        assertNotNull(app.text("Living room"));
        assertNotNull(app.text("Office"));
        assertNull(app.text("Reading"));
        assertTrue(savedRoomIds().contains("1"));

        app.click(app.row("Living room").findViewById(R.id.icon_frame));
        assertTrue(app.runUntil(5000, () -> alert("1").equals("select") && alert("2").equals("select")));
        assertEquals("none", alert("3"));

        app.click(app.row("Living room").findViewById(android.R.id.widget_frame));
        app.confirm();
        assertTrue(app.runUntil(5000, () -> app.text("Living room") == null));
        assertFalse(bridgeState().getAsJsonObject("groups").has("1"));
        assertFalse(savedRoomIds().contains("1"));
        assertTrue(savedRoomIds().contains("2"));
    }

    /**
     * Creating a room from Manage rooms' "add": empty name -> toast; class from the grid of 19; a light of another room
     * -> refusal toast; then the room is saved on the bridge with its class and lights, and in the order.
     */
    @Test
    public void createRoomWithClassAndLights() throws Exception {
        openManageScreen("Manage rooms");
        app.click(app.view("add"));
        app.click(app.view("save_button"));
        assertEquals("Please enter a name", ShadowToast.getTextOfLatestToast());

        ((EditText) app.view("profileName")).setText("Kitchen corner");
        app.click(app.view("profileImage"));
        app.run(300);
        assertEquals(19, ((RecyclerView) app.view("recyclerView")).getAdapter().getItemCount());
        app.click(app.row("Kitchen"));
        app.run(300);
        assertEquals("Kitchen corner", ((EditText) app.view("profileName")).getText().toString());

        app.click(app.row("Ceiling").findViewById(R.id.checkBox));
        app.click(app.view("save_button"));
        assertTrue(app.runUntil(5000, () -> ShadowToast.getTextOfLatestToast().contains("only belong to one room")));
        assertEquals(3, bridgeState().getAsJsonObject("groups").size());

        app.click(app.row("Ceiling").findViewById(R.id.checkBox));
        app.click(app.row("Garden spot").findViewById(R.id.checkBox));
        app.click(app.view("save_button"));
        assertTrue(app.runUntil(5000, () -> app.text("Kitchen corner") != null && app.view("save_button") == null));
        JsonObject room = bridgeState().getAsJsonObject("groups").getAsJsonObject("4");
        assertEquals("Kitchen corner", room.get("name").getAsString());
        assertEquals("Room", room.get("type").getAsString());
        assertEquals("Kitchen", room.get("class").getAsString());
        assertEquals("[\"4\"]", room.get("lights").toString());
        assertTrue(savedRoomIds().contains("4"));
    }

    /** Manage groups, then editing one: only light groups listed; tap -> edit its lights. */
    @Test
    public void manageGroupsListsLightGroupsAndEditsOne() throws Exception {
        openManageScreen("Manage light groups");
        assertNull(app.text("Living room"));
        app.click(app.row("Reading"));
        app.run(300);
        assertEquals("Reading", ((EditText) app.view("profileName")).getText().toString());
        assertTrue(((CheckBox) app.row("Floor lamp").findViewById(R.id.checkBox)).isChecked());
        assertFalse(((CheckBox) app.row("Ceiling").findViewById(R.id.checkBox)).isChecked());

        app.click(app.row("Floor lamp").findViewById(R.id.checkBox));
        app.click(app.row("Ceiling").findViewById(R.id.checkBox));
        app.click(app.view("save_button"));
        assertTrue(app.runUntil(5000, () -> app.view("save_button") == null));
        JsonObject group = bridgeState().getAsJsonObject("groups").getAsJsonObject("3");
        assertEquals("[\"1\",\"3\"]", group.get("lights").toString());
        assertEquals(3, bridgeState().getAsJsonObject("groups").size());
    }

    /** Lights checked before the room class is picked are still checked afterwards, and saved. */
    @Test
    public void roomClassChoiceKeepsCheckedLights() throws Exception {
        openManageScreen("Manage rooms");
        app.click(app.view("add"));
        ((EditText) app.view("profileName")).setText("Porch");
        app.click(app.row("Garden spot").findViewById(R.id.checkBox));
        app.click(app.view("profileImage"));
        app.run(300);
        app.click(app.row("Kitchen"));
        app.run(300);
        assertTrue(((CheckBox) app.row("Garden spot").findViewById(R.id.checkBox)).isChecked());
        app.click(app.view("save_button"));
        assertTrue(app.runUntil(5000, () -> app.view("save_button") == null));
        assertEquals("[\"4\"]", bridgeState().getAsJsonObject("groups").getAsJsonObject("4").get("lights").toString());
    }

    private List<String> savedRoomIds() {
        List<String> ids = new ArrayList<>();
        SharedPrefOrderHelper.getRoomList(context()).forEach(room -> ids.add(room.getIdentifier()));
        return ids;
    }

    private String alert(String light) {
        try {
            return bridgeState().getAsJsonObject("lights").getAsJsonObject(light)
                    .getAsJsonObject("state").get("alert").getAsString();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** From the main screen (intro seen before), as a user: options button, then the entry with this title. */
    private void openManageScreen(String entry) {
        connectedMain();
        app.click(app.view("main_options_menu"));
        app.click(app.row(entry));
        app.run(300);
    }

    /** Visiting the add screen and coming back leaves one listener of the rooms screen registered. */
    @Test
    public void manageRoomsKeepsOneListenerOverResumes() throws Exception {
        openManageScreen("Manage rooms");
        for (int i = 0; i < 3; i++) {
            app.click(app.view("add"));
            app.current().onBackPressed();
            app.run(300);
        }
        assertEquals(1, sdkListeners().stream().filter(l -> l.getClass().getEnclosingClass() == PrefFragmentManageGroups.class).count());
    }

    /** A group update of another bridge (2 rooms) leaves the managed bridge's one room on the screen. */
    @Test
    public void manageRoomsShowsOnlyItsBridge() throws Exception {
        http("DELETE", "/api/" + KNOWN_USER + "/groups/1", null);
        openManageScreen("Manage rooms");
        BridgeStandIn second = new BridgeStandIn(0);
        second.start();
        PHBridge other = new PHBridge("127.0.0.1:" + second.getPort(), KNOWN_USER);
        other.setLightStateForGroup("2", new PHLightState());
        assertTrue(app.runUntil(10000, () -> other.getResourceCache().getAllGroups().size() == 3));
        app.run(300);
        second.stop();
        assertNull(app.text("Living room"));
    }

    /** Another app deletes a room; the user leaves after the heartbeat read it, before the queued rebuild runs. */
    @Test
    public void manageRoomsLeftBeforeQueuedRebuild() throws Exception {
        openManageScreen("Manage rooms");
        http("DELETE", "/api/" + KNOWN_USER + "/groups/1", null);
        awaitHeartbeat(connected -> connected.getResourceCache().getAllGroups().size() == 2);
        app.current().onBackPressed();
        app.run(300);
        assertNotNull(app.text("Manage rooms"));
    }
}
