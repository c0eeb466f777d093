package systems.qualadex.huelight.a_mainView.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.rarepebble.colorpicker.ColorPickerView;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;

import systems.qualadex.huelight.HueTestBase;
import systems.qualadex.huelight.R;
import systems.qualadex.huelight.a_mainView.pages.groupPage.GroupPageFragment;
import systems.qualadex.huelight.a_mainView.pages.lightPage.LightPageFragment;
import systems.qualadex.huelight.a_mainView.pages.roomPage.RoomPageFragment;
import systems.qualadex.huelight.a_preferencesView.PrefActivity;
import systems.qualadex.huelight.helper.SharedPrefOrderHelper;
import systems.qualadex.huelight.models.GroupModel;
import systems.qualadex.huelight.models.LightModel;

/** The pager's pages of lights, rooms and light groups, with the stand-in. */
@Config(qualifiers = "w400dp-h1400dp")
public class PagesTest extends HueTestBase {

    /** Lights page: saved order; row tap selects and switches on; picker takes the one selected light's
     * colour; a picked colour reaches the selected lights alone; icon tap switches off. */
    @Test
    public void lightsPageListsSavedOrderAndSendsPickedColourToSelectedLights() {
        turnOnWhenSelected();
        connectedMain();
        // The saved light order is reversed and the app restarted, so the listed order proves the
        // saved order is read at start.
        List<LightModel> order = SharedPrefOrderHelper.getLightList(context());
        Collections.reverse(order);
        SharedPrefOrderHelper.setLightList(context(), order);
        restart();
        // Reversed back, the order is Ceiling, Floor lamp, Desk, Garden spot; the steps below use
        // light 1 for Ceiling, 2 for Floor lamp and 3 for Desk.
        assertEquals(Arrays.asList("Garden spot", "Desk", "Floor lamp", "Ceiling"), names(LightPageFragment.class));

        app.click(row(LightPageFragment.class, "Floor lamp"));
        waitFor("2", "on", "true");
        float[] shown = pickerHsv();
        // With one light selected, the picker shows that light's colour: hue 257° at full
        // saturation.
        assertEquals(257f, shown[0], 1f);
        assertEquals(1f, shown[1], 0.01f);

        // Desk joins Floor lamp in the selection, so the pick below must reach both lights 2 and
        // 3.
        app.click(row(LightPageFragment.class, "Desk"));
        touchPicker(90);
        waitForHue("2", 90);
        waitForHue("3", 90);
        // Light 1 is not selected, so its hue must not move to 90°; light 4 stays at 0.
        assertEquals(8418, light("1").get("hue").getAsInt());
        assertEquals(0, light("4").get("hue").getAsInt());

        // The icon area, not the row, switches the light off.
        app.click(row(LightPageFragment.class, "Ceiling").findViewById(R.id.image_layout));
        waitFor("1", "on", "false");
    }

    /** The lights page's 350 ms rule: a pick inside the window waits, and only the newest colour goes out. */
    @Test
    public void picksWithin350MsSendOnlyTheNewestColourLater() throws InterruptedException {
        connectedMain();
        app.click(row(LightPageFragment.class, "Ceiling"));
        // More than 350 ms passes after the selection, before the picks.
        app.run(400);
        touchPicker(90);
        touchPicker(180);
        touchPicker(270);
        // The first pick goes out; the next two fall inside the window. Thread.sleep lets real
        // time pass without running the looper, so a held send cannot fire yet.
        Thread.sleep(1000);
        assertEquals(90 * 182, light("1").get("hue").getAsInt(), 200);
        // Running the looper past 350 ms releases the held send, which carries the last pick,
        // 270°.
        app.run(400);
        waitForHue("1", 270);
    }

    /** Rooms page: rooms in the saved order; selection, picker colour, colour to the selected rooms'
     * lights, icon tap switches the room off; the lights page ignores picks made here. */
    @Test
    public void roomsPageSelectsRoomsAndSendsGroupActions() {
        turnOnWhenSelected();
        connectedMain();
        List<GroupModel> order = SharedPrefOrderHelper.getRoomList(context());
        Collections.reverse(order);
        SharedPrefOrderHelper.setGroupLists(context(), order);
        restart();
        // Garden spot is selected on the lights page first, so light 4 shows whether a pick on the
        // rooms page leaks there.
        app.click(row(LightPageFragment.class, "Garden spot"));
        showPage(1);
        // Reading is a light group, not a room, so only two rooms appear, in the reversed saved
        // order.
        assertEquals(Arrays.asList("Office", "Living room"), names(RoomPageFragment.class));

        app.click(row(RoomPageFragment.class, "Living room"));
        waitFor("2", "on", "true");
        // Living room's colour, hue 46°, fills the picker.
        assertEquals(46f, pickerHsv()[0], 1f);

        touchPicker(90);
        waitForHue("1", 90);
        waitForHue("2", 90);
        // Lights 1 and 2 take 90°, while light 3 keeps its brightness and light 4 keeps hue 0.
        assertEquals(200, light("3").get("bri").getAsInt());
        assertEquals(0, light("4").get("hue").getAsInt());

        // The room icon switches both of its lights, 1 and 2, off.
        app.click(row(RoomPageFragment.class, "Living room").findViewById(R.id.image_layout));
        waitFor("1", "on", "false");
        waitFor("2", "on", "false");
    }

    /** Light groups page: the light group's icon selects it and switches it on and off, the picker takes its
     * colour, and a picked colour reaches the group's lights on the stand-in. */
    @Test
    public void lightGroupsPageSendsGroupActions() {
        connectedMain();
        showPage(2);
        assertEquals(Collections.singletonList("Reading"), names(GroupPageFragment.class));

        // On this page the icon, not the row, selects the group and switches lights 2 and 3 on; a
        // second icon tap below switches them off.
        app.click(row(GroupPageFragment.class, "Reading").findViewById(R.id.image_layout));
        waitFor("2", "on", "true");
        assertEquals(257f, pickerHsv()[0], 1f);
        touchPicker(180);
        waitForHue("2", 180);
        waitForHue("3", 180);
        // Light 1 is outside Reading, so its hue must not move to 180°.
        assertEquals(8418, light("1").get("hue").getAsInt());

        app.click(row(GroupPageFragment.class, "Reading").findViewById(R.id.image_layout));
        waitFor("2", "on", "false");
        waitFor("3", "on", "false");
    }

    /** A bridge without lights and groups shows each page's create button, which
     * opens the settings on the matching create screen. */
    @Test
    public void emptyPagesOpenTheirCreateScreens() throws IOException {
        for (String id : new String[]{"1", "2", "3", "4"}) {
            http("DELETE", "/api/" + KNOWN_USER + "/lights/" + id, null);
        }
        for (String id : new String[]{"1", "2", "3"}) {
            http("DELETE", "/api/" + KNOWN_USER + "/groups/" + id, null);
        }
        connectedMain();
        List<Class<? extends Fragment>> pages = Arrays.asList(
                LightPageFragment.class, RoomPageFragment.class, GroupPageFragment.class);
        // Page n is paired with the n-th StartFragment constant, so the enum's order must follow
        // the pages' order.
        PrefActivity.StartFragment[] screens = PrefActivity.StartFragment.values();
        for (int n = 0; n < 3; n++) {
            // The user comes back to the main screen.
            if (n > 0) restart();
            showPage(n);
            app.click(page(pages.get(n)).findViewById(R.id.no_items_button));
            // The create button left the main screen for the settings, opened at the matching
            // start screen.
            assertTrue(app.current() instanceof PrefActivity);
            assertEquals(screens[n], app.current().getIntent().getSerializableExtra(PrefActivity.START_FRAGMENT));
        }
    }

    private void turnOnWhenSelected() {
        // commit writes the flag synchronously, so it is in place before the main screen reads it.
        PreferenceManager.getDefaultSharedPreferences(context()).edit()
                .putBoolean(context().getString(R.string.preferences_key_turn_light_on_when_selected), true)
                .commit();
    }

    /** The app is closed and started again, the bridge still connected. */
    private void restart() {
        restartMain();
        // Waits up to 5 s for the lights page; the result is not asserted, so a page that never
        // comes fails later in the lookups. The extra 300 ms lets the pages settle.
        app.runUntil(5000, () -> page(LightPageFragment.class) != null);
        app.run(300);
    }

    private void showPage(int n) {
        ((ViewPager) app.view("pager")).setCurrentItem(n);
        // 300 ms lets the page switch finish and the new page's fragment build its view.
        app.run(300);
    }

    private View page(Class<? extends Fragment> type) {
        // Searches only the current activity, so it returns null while another activity is shown.
        Fragment found = find(((FragmentActivity) app.current()).getSupportFragmentManager(), type);
        return found == null ? null : found.getView();
    }

    /**
     * Depth first: the first instance found, at this level or inside a fragment's children, wins;
     * null if there is none.
     */
    private static Fragment find(FragmentManager manager, Class<? extends Fragment> type) {
        for (Fragment fragment : manager.getFragments()) {
            if (type.isInstance(fragment)) return fragment;
            Fragment child = find(fragment.getChildFragmentManager(), type);
            if (child != null) return child;
        }
        return null;
    }

    private List<View> rows(Class<? extends Fragment> type) {
        RecyclerView list = page(type).findViewById(R.id.light_list);
        // Measured and laid out at 800 by 3000 pixels whatever the screen, so every adapter
        // position gets a bound view holder; findViewHolderForAdapterPosition returns null for
        // rows not laid out.
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 3000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            rows.add(list.findViewHolderForAdapterPosition(i).itemView);
        }
        return rows;
    }

    private List<String> names(Class<? extends Fragment> type) {
        List<String> names = new ArrayList<>();
        for (View row : rows(type)) {
            names.add(((TextView) row.findViewById(R.id.light_name)).getText().toString());
        }
        return names;
    }

    private View row(Class<? extends Fragment> type, String name) {
        // indexOf gives -1 for a missing name and get then throws, so an absent row fails at once.
        return rows(type).get(names(type).indexOf(name));
    }

    private ColorPickerView picker() {
        // The ColorPickerView is the first child of the container's first child.
        return (ColorPickerView) ((ViewGroup) ((ViewGroup) app.view("colorpicker_container")).getChildAt(0)).getChildAt(0);
    }

    private float[] pickerHsv() {
        float[] hsv = new float[3];
        // hsv[0] is the hue in degrees and hsv[1] the saturation, from 0 to 1.
        Color.colorToHSV(picker().getColor(), hsv);
        return hsv;
    }

    /** A touch halfway out on the picker's disc at the given angle (the hue). */
    private void touchPicker(double degrees) {
        ColorPickerView picker = picker();
        // Reach is a quarter of the shorter side. On a 400 by 400 picker at 90°, x is 200 and y is
        // 200 + 100 = 300, below the centre, since y grows downward.
        float reach = Math.min(picker.getWidth(), picker.getHeight()) / 4f;
        float x = picker.getWidth() / 2f + (float) Math.cos(Math.toRadians(degrees)) * reach;
        float y = picker.getHeight() / 2f + (float) Math.sin(Math.toRadians(degrees)) * reach;
        // Only a down event is sent, with no move or up after it.
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0);
        picker.dispatchTouchEvent(down);
        down.recycle();
        app.idle();
    }

    private JsonObject light(String id) {
        try {
            return bridgeState().getAsJsonObject("lights").getAsJsonObject(id).getAsJsonObject("state");
        } catch (IOException e) {
            // Wrapped as unchecked so the method fits the lambdas passed to runUntil.
            throw new UncheckedIOException(e);
        }
    }

    /** Waits until the light's hue on the stand-in is the given angle, within a degree. */
    private void waitForHue(String lightId, int degrees) {
        // has("hue") guards lights that report no hue. Example: 90° accepts values from 16180 to
        // 16580.
        boolean reached = app.runUntil(5000, () -> light(lightId).has("hue") && Math.abs(light(lightId).get("hue").getAsInt() - degrees * 182) <= 200);
        assertTrue("light " + lightId + " hue is " + light(lightId).get("hue") + ", not " + degrees * 182, reached);
    }

    private void waitFor(String lightId, String key, String value) {
        // String.valueOf turns the JSON element into its JSON text, such as true, or null when the
        // key is absent; value is compared with that text.
        boolean reached = app.runUntil(5000, () -> value.equals(String.valueOf(light(lightId).get(key))));
        assertTrue("light " + lightId + " " + key + " is " + light(lightId).get(key) + ", not " + value, reached);
    }
}
