/*
 * Lists the Hue bridges stored in shared preferences, one row per bridge, with its IP as the
 * title, its MAC as the summary, a tinted model icon on the left and a delete widget on the right.
 * onResume builds the rows and onPause removes them all, so each return to the screen rebuilds the
 * list from stored data. Deleting asks for confirmation, then removes both the stored bridge and
 * its row. Tapping a row opens PrefFragmentManageBridge for that bridge on the back stack. The add
 * item starts ConnectActivity and finishes the current activity; the help item shows an
 * explanatory dialog.
 */
package systems.qualadex.huelight.a_preferencesView;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.List;

import systems.qualadex.hueimages.HueIcons;
import systems.qualadex.huelight.R;
import systems.qualadex.huelight.a_connectView.ConnectActivity;
import systems.qualadex.huelight.helper.AndroidUtils;
import systems.qualadex.huelight.helper.SharedPreferencesHelper;
import systems.qualadex.huelight.models.HueLightBridge;

public class PrefFragmentManageBridges extends PreferenceFragmentCompat {
    private SharedPreferences.OnSharedPreferenceChangeListener onSharedPreferenceChangeListener = (sharedPreferences, s) -> {
        s.getClass();
    };

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.pref_empty);
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rows are built here and cleared in onPause; without that pairing every resume would add
        // duplicates.
        initBridgePreferences();

        if (getActivity() != null && getActivity() instanceof AppCompatActivity) {
            if (((AppCompatActivity) getActivity()).getSupportActionBar() != null) {
                ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(R.string.preferences_title_manage_bridges);
            }
        }
        // The listener is registered on every resume.
        this.getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);
    }

    @Override
    public void onPause() {
        PreferenceScreen screen = this.getPreferenceScreen();
        // Removing the rows before pausing lets the next initBridgePreferences start from an empty
        // screen.
        screen.removeAll();
        super.onPause();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_item_add, menu);
        // Both action icons are tinted white after inflation.
        AndroidUtils.setMenuIconColorWhite(getContext(), menu.findItem(R.id.add));
        AndroidUtils.setMenuIconColorWhite(getContext(), menu.findItem(R.id.help));
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case android.R.id.home:
                getFragmentManager().popBackStack();
                handled = true;
                break;
            case R.id.add:
                // ConnectActivity is started and the current activity is then finished, so Back
                // from the connect flow does not return to this list.
                Intent intent = new Intent(getActivity(), ConnectActivity.class);
                startActivity(intent);
                if (getActivity() != null) {
                    getActivity().finish();
                }
                handled = true;
                break;
            case R.id.help:
                AlertDialog dialog = new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.help_dialog_title_bridge_overview)
                        .setMessage(R.string.help_dialog_message_all_connected_bridges)
                        .create();
                dialog.show();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    private void initBridgePreferences() {
        PreferenceScreen screen = this.getPreferenceScreen();
        // Bridges come from shared preferences, not from the SDK. An empty list leaves the screen
        // blank with no placeholder row.
        List<HueLightBridge> bridges = SharedPreferencesHelper.getHueBridges(getActivity());

        for (HueLightBridge bridge : bridges) {
            CustomPreference customPreference = new CustomPreference(screen.getContext());
            customPreference.setTitle(bridge.getIpAddress());
            customPreference.setSummary(bridge.getMacAddress());

            Drawable icon = HueIcons.getIcon(getContext(), bridge.getModelId());
            // The drawable is wrapped and mutated before tinting so that the tint does not spread
            // to other users of the same icon's shared state.
            icon = DrawableCompat.wrap(icon);
            DrawableCompat.setTint(icon.mutate(), ContextCompat.getColor(getActivity(), R.color.colorImageBright));
            customPreference.setIconLeft(icon, null);

            // The right-hand delete widget asks for confirmation first; nothing is removed until
            // the positive button is pressed.
            customPreference.setIconRight(R.layout.preference_widget_delete, view -> {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setMessage(R.string.remove_connected_bridge_question);
                builder.setPositiveButton(android.R.string.yes, (dialog, which) -> {
                    // The stored entry is deleted by MAC, and then only this row is removed
                    // instead of rebuilding the whole screen.
                    SharedPreferencesHelper.deleteHueBridge(getContext(), bridge.getMacAddress());
                    screen.removePreference(customPreference);
                });
                builder.setNegativeButton(android.R.string.no, (dialog, which) -> {
                });

                AlertDialog dialog = builder.create();
                dialog.show();
            });

            // The detail fragment replaces the content view and is added to the back stack, so
            // Back returns here. Returning true marks the click as handled.
            customPreference.setOnPreferenceClickListener(clickedPreference -> {
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                fragmentManager.beginTransaction()
                        .replace(android.R.id.content, PrefFragmentManageBridge.newInstance(bridge))
                        .addToBackStack(null)
                        .commit();
                return true;
            });

            screen.addPreference(customPreference);
        }

    }
}
