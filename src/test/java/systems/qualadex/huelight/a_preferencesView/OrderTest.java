/*
 * Tests that reordering rows in the settings' order lists changes the main screen's pages, and
 * that reset brings back the bridge's order. openOrder walks from the main screen or the settings
 * to an order list fragment. drag moves a row by calling the list's ItemTouchHelper callback
 * directly, as a finger's drag would. pageRows and rows read names from laid-out lists, and list
 * forces a large layout so every row has a view holder. Each check of a new order follows
 * restartMain, so the order must have been stored, not just shown.
 */
package systems.qualadex.huelight.a_preferencesView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static systems.qualadex.huelight.a_preferencesView.PrefFragmentTest.pref;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

import systems.qualadex.huelight.HueTestBase;
import systems.qualadex.huelight.R;
import systems.qualadex.huelight.a_mainView.MainActivity;

public class OrderTest extends HueTestBase {

    /** Order: a dragged lamp keeps its place on the lights page; reset brings back the bridge's order. */
    @Test
    public void movedLampKeepsItsPlaceAndResetRestoresBridgeOrder() throws Exception {
        connectedMain();
        // The lights page starts in the bridge's order.
        assertEquals(Arrays.asList("Ceiling", "Floor lamp", "Desk", "Garden spot"), pageRows(0));

        // Moving row 2 (Desk) to row 0 pushes the rows above it down by one, which gives Desk,
        // Ceiling, Floor lamp, Garden spot.
        drag(openOrder("Order lamps"), 2, 0);
        // Restarting shows the order was stored, not only kept by the running screen.
        restartMain();
        assertEquals(Arrays.asList("Desk", "Ceiling", "Floor lamp", "Garden spot"), pageRows(0));

        Fragment order = openOrder("Order lamps");
        // The reset menu item is sent straight to the fragment, then its confirmation is accepted.
        order.onOptionsItemSelected(new RoboMenuItem(R.id.reset));
        app.confirm();
        restartMain();
        assertEquals(Arrays.asList("Ceiling", "Floor lamp", "Desk", "Garden spot"), pageRows(0));
    }

    /** Order: rooms and light groups are ordered apart; reset of rooms brings back the bridge's order. */
    @Test
    public void movedRoomAndGroupKeepTheirPlacesAndResetRestoresBridgeOrder() throws Exception {
        // A second light group, Evening, is added so page 2 has two groups to reorder; before the
        // drag they read Reading, Evening.
        http("POST", "/api/" + KNOWN_USER + "/groups", "{\"name\":\"Evening\",\"type\":\"LightGroup\",\"lights\":[\"1\"]}");
        connectedMain();
        assertEquals(Arrays.asList("Living room", "Office"), pageRows(1));

        drag(openOrder("Order rooms"), 1, 0);
        // Going back lands on the Order screen, so the next openOrder finds no PrefFragment and
        // clicks the entry directly.
        app.current().onBackPressed();
        drag(openOrder("Order light groups"), 1, 0);
        restartMain();
        assertEquals(Arrays.asList("Office", "Living room"), pageRows(1));
        assertEquals(Arrays.asList("Evening", "Reading"), pageRows(2));

        Fragment order = openOrder("Order rooms");
        order.onOptionsItemSelected(new RoboMenuItem(R.id.reset));
        app.confirm();
        // The reset shows at once in the open order list, before any restart.
        assertEquals(Arrays.asList("Living room", "Office"), rows(list(order, R.id.all_devices), R.id.name_room));
        restartMain();
        assertEquals(Arrays.asList("Living room", "Office"), pageRows(1));
        // The group order survives the reset of rooms, so the two orders are stored apart.
        assertEquals(Arrays.asList("Evening", "Reading"), pageRows(2));
    }

    /** The only light group, deleted, leaves the order of light groups. */
    @Test
    @Config(qualifiers = "h1000dp")
    public void deletedOnlyLightGroupLeavesItsOrder() {
        connectedMain();
        app.click(app.view("main_options_menu"));
        app.click(app.row("Manage light groups"));
        app.run(300);
        // The widget frame of a row holds its delete icon.
        app.click(app.row("Reading").findViewById(android.R.id.widget_frame));
        app.confirm();
        assertTrue(app.runUntil(5000, () -> app.text("Reading") == null));
        app.current().onBackPressed();
        // With its only group deleted, the order list of light groups has no rows at all.
        assertEquals(0, list(openOrder("Order light groups"), R.id.all_devices).getAdapter().getItemCount());
    }

    /** Settings, "Order", then the given entry: the order list fragment. */
    private Fragment openOrder(String entry) {
        // Only the first call starts from the main screen; later calls are already inside the
        // settings.
        if (!(app.current() instanceof PrefActivity)) {
            assertTrue(app.runUntil(3000, () -> app.view("main_options_menu") != null));
            app.click(app.view("main_options_menu"));
        }
        FragmentManager fragments = ((PrefActivity) app.current()).getSupportFragmentManager();
        PreferenceFragmentCompat settings = (PreferenceFragmentCompat) fragments.findFragmentById(android.R.id.content);
        // At the top settings screen, "Order" is clicked first; the content fragment is then
        // replaced, so it is looked up again.
        if (settings instanceof PrefFragment) {
            pref(settings.getPreferenceScreen(), "Order").performClick();
            // Lets the posted fragment transaction run before the content is read.
            app.idle();
            settings = (PreferenceFragmentCompat) fragments.findFragmentById(android.R.id.content);
        }
        pref(settings.getPreferenceScreen(), entry).performClick();
        app.idle();
        return fragments.findFragmentById(android.R.id.content);
    }

    /** Moves a row as a drag does: the touch helper's callback moves it, then the drag ends. */
    private void drag(Fragment order, int from, int to) throws ReflectiveOperationException {
        RecyclerView list = list(order, R.id.all_devices);
        // ItemTouchHelper attaches itself as an item decoration, so it is found there. If several
        // are attached the last one wins; if none is, helper stays null and reading its field
        // fails.
        ItemTouchHelper helper = null;
        for (int i = 0; i < list.getItemDecorationCount(); i++) {
            if (list.getItemDecorationAt(i) instanceof ItemTouchHelper) helper = (ItemTouchHelper) list.getItemDecorationAt(i);
        }
        // The callback is only held in the helper's private field, so reflection reads it.
        Field callbackField = ItemTouchHelper.class.getDeclaredField("mCallback");
        callbackField.setAccessible(true);
        ItemTouchHelper.Callback callback = (ItemTouchHelper.Callback) callbackField.get(helper);
        // Both view holders exist only because list() has laid out every row.
        RecyclerView.ViewHolder dragged = list.findViewHolderForAdapterPosition(from);
        // onMove returns true when the callback accepted the move.
        assertTrue(callback.onMove(list, dragged, list.findViewHolderForAdapterPosition(to)));
        // clearView is what ItemTouchHelper calls when a drag ends, so anything the fragment does
        // on drop runs here.
        callback.clearView(list, dragged);
        app.idle();
    }


    /** Restarts the app and waits for its pager. */
    @Override
    protected void restartMain() {
        super.restartMain();
        // The restarted screen builds its pager later, so the test waits for it.
        assertTrue(app.runUntil(5000, () -> app.view("pager") != null));
    }

    /** The names shown on a page of the main screen, top to bottom. */
    private List<String> pageRows(int page) {
        ((ViewPager) app.view("pager")).setCurrentItem(page);
        Fragment main = ((MainActivity) app.current()).getSupportFragmentManager().findFragmentById(android.R.id.content);
        // The page fragments belong to the child fragment manager of the fragment tagged as the
        // pager view.
        FragmentManager pages = main.getChildFragmentManager().findFragmentByTag("pager_view_fragment_tag").getChildFragmentManager();
        // FragmentPagerAdapter tags its pages "android:switcher:" plus the pager's id and the
        // position.
        String tag = "android:switcher:" + R.id.pager + ":" + page;
        // Waits until the page exists and has rows; a page that never gets a row makes this
        // assertion fail after 3 seconds.
        assertTrue(app.runUntil(3000, () -> pages.findFragmentByTag(tag) != null
                && list(pages.findFragmentByTag(tag), R.id.light_list).getAdapter().getItemCount() > 0));
        return rows(list(pages.findFragmentByTag(tag), R.id.light_list), R.id.light_name);
    }

    private static RecyclerView list(Fragment fragment, int id) {
        RecyclerView list = fragment.getView().findViewById(id);
        // An exact 1000 by 5000 pixel layout gives the list enough room to bind every row; rows
        // left outside it would have no view holder, and rows() would fail on them.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 5000);
        return list;
    }

    private static List<String> rows(RecyclerView list, int nameId) {
        List<String> names = new ArrayList<>();
        // Reads rows by adapter position, so the names come in the list's top-to-bottom order.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            names.add(((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(nameId)).getText().toString());
        }
        return names;
    }
}
