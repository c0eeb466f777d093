/*
 * Builds a menu with three entries that open the ordering screens for lamps, rooms and light
 * groups. Each entry replaces the activity's content view with its target fragment and adds the
 * transaction to the back stack, so Up or Back returns to this menu. onResume makes sure the
 * action bar is visible and sets its subtitle.
 */
package systems.qualadex.huelight.a_preferencesView;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;
import android.view.MenuItem;

import systems.qualadex.huelight.R;
import systems.qualadex.huelight.a_preferencesView.createLGS.group.GroupType;
import systems.qualadex.huelight.a_preferencesView.orderLGS.orderGroups.OrderGroupsFragment;
import systems.qualadex.huelight.a_preferencesView.orderLGS.orderLamps.OrderLampsFragment;

/**
 * A preferenceFragment that leads to ordering lamps, rooms and light groups
 */
public class PrefFragmentOrder extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.pref_empty);
        setHasOptionsMenu(true);

        // The order of these calls sets the order of the rows: lamps first, then rooms, then light
        // groups.
        initOrderLampsPreference();
        initOrderRooms();
        initOrderLightGroups();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Shows the action bar on every resume.
        showToolbar(true);
        if (getActivity() != null && getActivity() instanceof AppCompatActivity
                && ((AppCompatActivity) getActivity()).getSupportActionBar() != null) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(R.string.preferences_title_order);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean success;
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                getFragmentManager().popBackStack();
                success =  true;
                break;

            default:
                success = super.onOptionsItemSelected(item);
                break;
        }
        return success;
    }

    private void initOrderLampsPreference() {
        PreferenceScreen preferenceScreen = getPreferenceScreen();
        Preference preference = new Preference(getPreferenceScreen().getContext());
        preference.setTitle(R.string.preferences_title_order_lamps);
        preference.setSummary(R.string.preferences_summary_order_lamps);
        // Returns true so the click is marked as handled.
        preference.setOnPreferenceClickListener(clickedPreference -> {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new OrderLampsFragment())
                    .addToBackStack(null)
                    .commit();
            return true;
        });
        preferenceScreen.addItemFromInflater(preference);
    }

    /**
     * adds the entry that opens the ordering of rooms
     */
    private void initOrderRooms() {
        PreferenceScreen preferenceScreen = getPreferenceScreen();
        Preference preference = new Preference(getPreferenceScreen().getContext());
        preference.setTitle(R.string.preferences_title_order_rooms);
        preference.setSummary(R.string.preferences_summary_order_rooms);
        preference.setOnPreferenceClickListener(clickedPreference -> {
            // Rooms and light groups open the same fragment; only the GroupType passed to
            // newInstance differs.
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, OrderGroupsFragment.newInstance(GroupType.ROOM))
                    .addToBackStack(null)
                    .commit();
            return true;
        });
        preferenceScreen.addItemFromInflater(preference);
    }

    /**
     * adds the entry that opens the ordering of light groups
     */
    private void initOrderLightGroups() {
        PreferenceScreen preferenceScreen = getPreferenceScreen();
        Preference preference = new Preference(getPreferenceScreen().getContext());
        preference.setTitle(R.string.preferences_title_order_light_groups);
        preference.setSummary(R.string.preferences_summary_order_light_groups);
        preference.setOnPreferenceClickListener(clickedPreference -> {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, OrderGroupsFragment.newInstance(GroupType.LIGHT_GROUP))
                    .addToBackStack(null)
                    .commit();
            return true;
        });
        preferenceScreen.addItemFromInflater(preference);
    }

    @SuppressLint("RestrictedApi")
    private void showToolbar(boolean showToolbar) {
        if (getActivity() instanceof AppCompatActivity) {
            AppCompatActivity act = (AppCompatActivity) getActivity();
            if (act.getSupportActionBar() != null) {
                act.getSupportActionBar().setShowHideAnimationEnabled(false);
                if (showToolbar) {
                    act.getSupportActionBar().show();
                } else {
                    act.getSupportActionBar().hide();
                }
                act.getSupportActionBar().setShowHideAnimationEnabled(true);
            }
        }
    }
}
