/*
 * Shows the connected apps and devices of one Hue bridge as a preference list, taken from the
 * bridge configuration cached by the SDK. newInstance stores the bridge's upper-cased MAC address
 * in the arguments. onCreatePreferences matches that address against the SDK's known bridges, then
 * renders either a single placeholder row or one row per whitelist entry. Each row opens a details
 * dialog when tapped, and its delete icon asks for confirmation before removing the entry's
 * username from the bridge. The list is built once, at creation, so later changes on the bridge
 * are not picked up on resume.
 */
package systems.qualadex.huelight.a_preferencesView;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import com.philips.lighting.hue.listener.PHBridgeConfigurationListener;
import com.philips.lighting.hue.sdk.PHHueSDK;
import com.philips.lighting.model.PHBridge;
import com.philips.lighting.model.PHBridgeConfiguration;
import com.philips.lighting.model.PHHueError;
import com.philips.lighting.model.PHWhiteListEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import systems.qualadex.huelight.R;

/**
 * A fragment to manage all white list entries of the current bridge that is encapsuled in the {@link PHBridge}
 */
public class PrefFragmentManageWhiteListEntries extends PreferenceFragmentCompat {

    private final static String BRIDGE_KEY = "KEY_BRIDGE";
    private final static String BRIDGE_MAC = "BRIDGE_MAC";

    private PHHueSDK hueSdk = PHHueSDK.getInstance();

    private String chosenBridgeMac = null;

    /**
     * Only the MAC address goes into the arguments, and the bridge object is looked up again at
     * creation; the address is upper-cased here but compared case-insensitively there.
     */
    public static PrefFragmentManageWhiteListEntries newInstance(PHBridge bridge) {
        PrefFragmentManageWhiteListEntries fragment = new PrefFragmentManageWhiteListEntries();
        Bundle bundle = new Bundle();
        bundle.putString(BRIDGE_MAC, bridge.getResourceCache().getBridgeConfiguration().getMacAddress().toUpperCase());
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.pref_empty);
        setHasOptionsMenu(true);

        //read the bridge mac from the arguments
        String bridgeMac = null;
        // Without arguments bridgeMac stays null, the lookup finds nothing, and the placeholder
        // row is shown.
        if (getArguments() != null) {
            bridgeMac = getArguments().getString(BRIDGE_MAC);
        }
        PHBridge bridge = getBridgeObject(bridgeMac);
        if(bridge == null){
            initEmpty();
        } else {
            // Uses the whitelist already held in the resource cache; no request is sent to the
            // bridge here.
            ArrayList<PHWhiteListEntry> entries = bridge.getResourceCache().getBridgeConfiguration().getWhiteListEntries();
            initWhiteList(bridge, entries);
        }
    }

    /**
     * Scans every bridge the SDK knows and returns the first whose MAC matches, ignoring case, so
     * "aa:bb" matches "AA:BB"; a null or unknown address returns null.
     */
    private PHBridge getBridgeObject(String bridgeMac) {
        if (hueSdk != null) {
            List<PHBridge> bridges = hueSdk.getAllBridges();
            for (PHBridge bridge : bridges) {
                String mac = bridge.getResourceCache().getBridgeConfiguration().getMacAddress();
                if (mac.equalsIgnoreCase(bridgeMac)) {
                    return bridge;
                }
            }
        }
        return null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The subtitle is set on each resume so that it is restored when returning to this
        // fragment through the back stack.
        if (getActivity() != null && getActivity() instanceof AppCompatActivity
                && ((AppCompatActivity) getActivity()).getSupportActionBar() != null) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(R.string.preferences_title_manage_connected_devices);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_help, menu);
        MenuItem item = menu.findItem(R.id.help);
        // The icon is wrapped before tinting, so the tint also applies on older platform versions.
        Drawable icon = DrawableCompat.wrap(item.getIcon());
        DrawableCompat.setTint(icon, ContextCompat.getColor(getContext(), R.color.colorImageBright));
        item.setIcon(icon);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean success;
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Pops this fragment so the previous screen shows again.
                getFragmentManager().popBackStack();
                success =  true;
                break;
            case R.id.help:
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.help_dialog_title_order)
                        .setMessage(R.string.help_dialog_message_to_bridge_connected_devices)
                        .create()
                        .show();
                success =  true;
                break;
            default:
                success = super.onOptionsItemSelected(item);
                break;
        }
        return success;
    }

    /**
     * if the list cannot be filled with any data, display a message
     */
    private void initEmpty(){
        PreferenceScreen preferenceScreen = getPreferenceScreen();
        Preference preference = new Preference(getPreferenceScreen().getContext());
        preference.setTitle(getString(R.string.bridge_not_connected));
        preference.setSummary(getString(R.string.list_cannot_be_obtained));
        preferenceScreen.addPreference(preference);
    }



    /**
     * render the valid whitelist entries
     *
     * @param entries the whitelist entries to be rendered
     */
    private void initWhiteList(PHBridge bridge, ArrayList<PHWhiteListEntry> entries) {
        // Clears the screen first so that calling this again does not append duplicate rows.
        PreferenceScreen preferenceScreen = getPreferenceScreen();
        preferenceScreen.removeAll();
        for (PHWhiteListEntry entry : entries) {
            final CustomPreference preference = new CustomPreference(preferenceScreen.getContext());
            // A missing app or device name falls back to the "unknown" string in the row only; the
            // details dialog below uses the raw values.
            String title = entry.getAppName() == null
                    ? getString(R.string.unknown)
                    : entry.getAppName();
            String device = entry.getDeviceName() == null
                    ? getString(R.string.unknown)
                    : entry.getDeviceName();
            preference.setTitle(title);
            preference.setSummary(device);
            preference.setIconRight(R.layout.preference_widget_delete, view -> {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(R.string.remove_app);
                builder.setMessage(R.string.app_must_be_reconnected_to_work_again);
                builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    // The entry's username identifies it on the bridge, and the request's result
                    // arrives through the listener callbacks.
                    bridge.removeUsername(entry.getUserName(), new PHBridgeConfigurationListener() {
                        @Override
                        public void onReceivingConfiguration(PHBridgeConfiguration phBridgeConfiguration) {
                        }

                        @Override
                        public void onSuccess() {
                            // Also drops the entry from the cached configuration, so the cache
                            // matches the bridge without a refresh. The row is removed on the UI
                            // thread while the fragment is attached.
                            if(bridge.getResourceCache().getBridgeConfiguration().getWhiteListEntries().contains(entry)){
                                bridge.getResourceCache().getBridgeConfiguration().getWhiteListEntries().remove(entry);
                            }
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(() -> preferenceScreen.removePreference(preference));
                            }
                        }

                        @Override
                        public void onError(int code, String s) {
                            // Posted to the UI thread so the toast can be shown from the SDK
                            // callback, while the fragment is attached.
                            if (getActivity() == null) {
                                return;
                            }
                            getActivity().runOnUiThread(() -> {
                                Toast.makeText(
                                        preferenceScreen.getContext(),
                                        R.string.oops_somthing_went_wrong,
                                        Toast.LENGTH_LONG
                                ).show();
                            });
                        }

                        @Override
                        public void onStateUpdate(Map<String, String> map, List<PHHueError> list) {
                        }
                    });
                });
                builder.setNegativeButton(android.R.string.no, (dialog, which) -> {
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            });
            // Tapping a row shows the app name, device name and username as a read-only list;
            // returning true marks the click as handled.
            preference.setOnPreferenceClickListener(clickedPreference -> {
                String[] items = {
                        getString(R.string.name_of_app_device) + ": " + entry.getAppName(),
                        getString(R.string.device) + ": " + entry.getDeviceName(),
                        getString(R.string.username) + ": " + entry.getUserName()
                };
                new AlertDialog.Builder(getActivity())
                        .setTitle(entry.getAppName())
                        .setItems(items, null)
                        .create()
                        .show();
                return true;
            });
            preferenceScreen.addPreference(preference);
        }

    }
}
