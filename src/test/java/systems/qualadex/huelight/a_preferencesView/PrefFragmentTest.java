/*
 * Tests the main settings screen: two checkboxes kept by SharedPreferencesHelper and how the
 * lights page follows them, a rewarded video that grants ad-free days, the store and About
 * entries, and the introduction. openSettings opens the settings from the main screen and returns
 * its PrefFragment. pref finds a preference by title anywhere in the tree and is also used by the
 * other settings tests. field reads private fields by reflection, and row climbs from a view to
 * its list row. Bridge state is read back to check what the app sent.
 */
package systems.qualadex.huelight.a_preferencesView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceGroup;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import systems.qualadex.huelight.HueTestBase;
import systems.qualadex.huelight.R;
import systems.qualadex.huelight.a_intro.IntroActivity;
import systems.qualadex.huelight.a_mainView.MainActivity;
import systems.qualadex.huelight.a_mainView.pages.lightPage.LightPageAdapter;
import systems.qualadex.huelight.helper.SharedPreferencesHelper;
import systems.qualadex.huelight.models.LightModel;

public class PrefFragmentTest extends HueTestBase {

    /** App settings: both checkboxes persist; a selected lamp is switched on; all lamps are selected at launch. */
    @Test
    public void checkboxesPersistAndLightsPageHonoursThem() throws Exception {
        connectedMain();
        // The click flips the checkbox, and the stored value becomes true.
        openSettings().findPreference(getString(R.string.preferences_key_turn_light_on_when_selected)).performClick();
        assertTrue(SharedPreferencesHelper.turnLightOnWhenSelected(context()));

        restartMain();
        assertTrue(app.runUntil(5000, () -> !lights().isEmpty()));
        // row() climbs from the name text to its list row, so the click reaches the row's own
        // handler.
        app.click(row(app.text("Floor lamp")));
        assertTrue(app.runUntil(5000, () -> lightOn("2")));
        // Auto-select is still off at this point, so only the lamp that was tapped is selected.
        assertEquals(1, lights().stream().filter(LightModel::isSelected).count());

        openSettings().findPreference(getString(R.string.preferences_key_auto_select_lights_when_app_launches)).performClick();
        assertTrue(SharedPreferencesHelper.autoSelectLightsOnStartup(context()));
        restartMain();
        // All four lamps must be in the list before every one of them can be checked as selected.
        assertTrue(app.runUntil(5000, () -> lights().size() == 4));
        assertTrue(lights().stream().allMatch(LightModel::isSelected));
    }

    /** Ad-free: the video closes without a reward; a reward (given by the test) adds two days and hides the ad. */
    @Test
    public void goAdFreeRewardsOnlyByTestAndFutureExpiryHidesTheAd() throws Exception {
        PrefFragment settings = openSettings();
        Preference adFree = pref(settings.getPreferenceScreen(), "Go ad-free");
        adFree.performClick();
        // The summary turns to loading at once; the video's load is posted to the main thread.
        assertEquals(getString(R.string.loading), adFree.getSummary().toString());
        // Runs the posted video steps. None of them rewards, so the stored date stays 0.
        app.idle();
        assertEquals(getString(R.string.preferences_summary_go_pro_by_ads), adFree.getSummary().toString());
        assertEquals(0, SharedPreferencesHelper.getStartDateOfProVersion(context()));

        // Reaches the listener the fragment gave its video, through the fragment's rewardedVideoAd
        // field and the video's listener field.
        RewardedVideoAdListener listener = (RewardedVideoAdListener) field(field(settings, "rewardedVideoAd"), "listener");
        long before = System.currentTimeMillis();
        // The test gives the reward itself, with no RewardItem, since the video never does.
        listener.onRewarded(null);
        listener.onRewardedVideoAdClosed();
        long added = SharedPreferencesHelper.getStartDateOfProVersion(context()) - before;
        // The stored value must be two days after the reward, give or take one hour and one
        // second. For example, a reward at time t must store a value from t + 169,199,000 to t +
        // 176,401,000 ms.
        assertTrue(Math.abs(added - TimeUnit.DAYS.toMillis(2)) <= TimeUnit.HOURS.toMillis(1) + 1000);
        // The countdown text may read 1 or 2 days, whatever hours are left.
        assertTrue(adFree.getSummary().toString().matches("[12] days and \\d+ hours left"));

        restartMain();
        assertEquals(View.GONE, app.current().findViewById(R.id.adView).getVisibility());
        // An expiry one second in the past makes the ad visible again after the restart.
        SharedPreferencesHelper.setExpirationDateOfProVersion(context(), System.currentTimeMillis() - 1000);
        restartMain();
        assertEquals(View.VISIBLE, app.current().findViewById(R.id.adView).getVisibility());
    }

    /** Go pro opens the store listing of the paid version. */
    @Test
    public void goProOpensStoreListing() {
        pref(openSettings().getPreferenceScreen(), "Go pro").performClick();
        app.idle();
        assertEquals("market://details?id=systems.qualadex.huelightpro",
                app.externalIntents.get(app.externalIntents.size() - 1).getDataString());
    }

    /** About shows the app's name and version. */
    @Test
    public void aboutShowsDialogWithVersion() {
        pref(openSettings().getPreferenceScreen(), "About").performClick();
        app.idle();
        assertNotNull(app.text("HueLight"));
        assertNotNull(app.text("Version 1.0"));
    }

    /** The introduction opens from the settings and closes back to them. */
    @Test
    public void introductionOpensFromSettingsAndCloses() {
        pref(openSettings().getPreferenceScreen(), "Introduction").performClick();
        app.idle();
        assertEquals(IntroActivity.class, app.current().getClass());
        app.click(app.view("intro_close_button"));
        assertEquals(PrefActivity.class, app.current().getClass());
    }

    /** The introduction opens once, at the first start after a bridge was saved. */
    @Test
    public void introductionOpensOnceAfterFirstPairing() {
        app.launch(MainActivity.class);
        assertEquals(MainActivity.class, app.current().getClass());
        saveBridge();
        restartMain();
        assertEquals(IntroActivity.class, app.current().getClass());
        app.click(app.view("intro_close_button"));
        assertEquals(MainActivity.class, app.current().getClass());
        restartMain();
        assertEquals(MainActivity.class, app.current().getClass());
    }

    private PrefFragment openSettings() {
        // Only starts the main screen when no activity is running; otherwise the current one must
        // show the options button.
        if (app.current() == null) app.launch(MainActivity.class);
        assertTrue(app.runUntil(3000, () -> app.view("main_options_menu") != null));
        app.click(app.view("main_options_menu"));
        return (PrefFragment) ((PrefActivity) app.current()).getSupportFragmentManager()
                .findFragmentById(android.R.id.content);
    }


    private List<LightModel> lights() {
        View list = app.view("light_list");
        // With no list on screen yet it returns an empty list, so polling keeps waiting instead of
        // failing.
        return list == null ? List.of() : ((LightPageAdapter) ((RecyclerView) list).getAdapter()).getLights();
    }

    private boolean lightOn(String id) {
        try {
            JsonObject light = bridgeState().getAsJsonObject("lights").getAsJsonObject(id);
            return light.getAsJsonObject("state").get("on").getAsBoolean();
        } catch (java.io.IOException e) {
            // Wraps the checked exception so the method can be called inside the polling lambdas.
            throw new AssertionError(e);
        }
    }

    private String getString(int id) {
        return context().getString(id);
    }

    /**
     * Searches depth first and returns the first preference whose title matches, or null if none
     * does; contentEquals compares the text, since a title is a CharSequence.
     */
    public static Preference pref(PreferenceGroup group, String title) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference found = group.getPreference(i);
            if (title.contentEquals(found.getTitle())) return found;
            // Nested groups are searched too; found is only returned when the search below finds
            // something.
            if (found instanceof PreferenceGroup && (found = pref((PreferenceGroup) found, title)) != null) return found;
        }
        return null;
    }

    static View row(View view) {
        while (!(view.getParent() instanceof RecyclerView)) view = (View) view.getParent();
        return view;
    }

    static Object field(Object owner, String name) throws ReflectiveOperationException {
        // getDeclaredField only looks at the object's own runtime class, not its superclasses.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
