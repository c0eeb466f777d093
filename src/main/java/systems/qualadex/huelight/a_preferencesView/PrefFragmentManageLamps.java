package systems.qualadex.huelight.a_preferencesView;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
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

import com.philips.lighting.hue.listener.PHLightListener;
import com.philips.lighting.hue.sdk.PHAccessPoint;
import com.philips.lighting.hue.sdk.PHHueSDK;
import com.philips.lighting.hue.sdk.PHMessageType;
import com.philips.lighting.hue.sdk.PHSDKListener;
import com.philips.lighting.hue.sdk.exception.PHHueInvalidAPIException;
import com.philips.lighting.model.PHBridge;
import com.philips.lighting.model.PHBridgeResource;
import com.philips.lighting.model.PHHueError;
import com.philips.lighting.model.PHHueParsingError;
import com.philips.lighting.model.PHLight;

import java.util.List;
import java.util.Map;

import systems.qualadex.huelight.R;
import systems.qualadex.huelight.a_preferencesView.createLGS.light.AddLightsFragment;
import systems.qualadex.huelight.helper.AndroidUtils;
import systems.qualadex.huelight.helper.SharedPrefOrderHelper;
import systems.qualadex.huelight.helper.TextDialog;
import systems.qualadex.huelight.models.LightModel;

/**
 * A fragment that manages all registered {@link PHLight} in the given {@link PHBridge}
 */
public class PrefFragmentManageLamps extends PreferenceFragmentCompat {

    /**
     * Key under which the upper-cased bridge MAC is passed in the arguments and written to the
     * saved state.
     */
    private final static String BRIDGE_KEY = "KEY_BRIDGE";

    private PHHueSDK hueSdk = PHHueSDK.getInstance();
    private String chosenBridgeMac = null;
    private List<PHLight> lights = null;
    private PHSDKListener sdkListener;
    private PHBridge bridge;

    /**
     * Passes the bridge by its MAC rather than as an object, so the fragment looks it up again in
     * the SDK. The MAC is upper-cased here, but the lookup ignores case. The bridge must have a
     * resource cache with a configuration, or this throws.
     */
    public static PrefFragmentManageLamps newInstance(PHBridge bridge) {
        PrefFragmentManageLamps fragment = new PrefFragmentManageLamps();
        Bundle bundle = new Bundle();
        bundle.putString(BRIDGE_KEY, bridge.getResourceCache().getBridgeConfiguration().getMacAddress().toUpperCase());
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * The bridge is resolved once, from the argument MAC. If no bridge matches, bridge stays null
     * and onResume shows the "not connected" entry instead of the list.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.pref_empty);
        setHasOptionsMenu(true);
        //if there is a previous state saved, restore it
        String bridgeMac = null;
        if (getArguments() != null) {
            bridgeMac = getArguments().getString(BRIDGE_KEY);
        } else if (savedInstanceState != null) {
            chosenBridgeMac = savedInstanceState.getString(BRIDGE_KEY);
        }
        bridge = getBridgeObject(bridgeMac);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString(BRIDGE_KEY, chosenBridgeMac);
        super.onSaveInstanceState(outState);
    }

    /**
     * Returns the first known bridge whose MAC equals the given one, ignoring case. Returns null
     * when the SDK has no instance or no bridge matches. A null MAC never matches, since
     * equalsIgnoreCase(null) is false.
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
        // The subtitle is set only when the host is an AppCompatActivity that has a support action
        // bar.
        if (getActivity() != null && getActivity() instanceof AppCompatActivity
                && ((AppCompatActivity) getActivity()).getSupportActionBar() != null) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(R.string.preferences_title_manage_lamps);
        }
        if (bridge == null) {
            initEmpty();
        } else {
            // Renders from the SDK's cached lights, without asking the bridge for a fresh list.
            List<PHLight> entries = bridge.getResourceCache().getAllLights();
            updateLights(bridge, entries);
        }
        // Each resume creates and registers a new listener; onPause unregisters it.
        setupHueListener();

    }

    @Override
    public void onPause() {
        // Emptying the screen here makes the next onResume rebuild the list. The early return in
        // updateLights only applies while the screen already has entries.
        PreferenceScreen preferenceScreen = getPreferenceScreen();
        preferenceScreen.removeAll();
        hueSdk.getNotificationManager().unregisterSDKListener(sdkListener);
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean success;
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                getFragmentManager().popBackStack();
                success = true;
                break;

            case R.id.add:
                // Replaces the whole activity content with the add screen for the same bridge. The
                // back stack entry lets Back return here.
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(android.R.id.content, AddLightsFragment.newInstance(bridge))
                        .addToBackStack(null)
                        .commit();
                success =  true;
                break;
            case R.id.help:
                // The help text is three strings joined by newlines: renaming, locating and
                // disconnecting.
                String message = "";
                message += getContext().getString(R.string.help_dialog_message_lamps_rename);
                message += "\n";
                message += getContext().getString(R.string.help_dialog_manage_lamps_locate);
                message += "\n";
                message += getContext().getString(R.string.help_dialog_manage_lamps_disconnect);
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.help_dialog_title_lamps_overview)
                        .setMessage(message)
                        .create()
                        .show();
                success =  true;
                break;
            default:
                success =  super.onOptionsItemSelected(item);
                break;
        }
        return success;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_item_add, menu);

        //make icons white
        AndroidUtils.setMenuIconColorWhite(getContext(), menu.findItem(R.id.add));
        AndroidUtils.setMenuIconColorWhite(getContext(), menu.findItem(R.id.help));
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Shows a single placeholder entry when no bridge could be resolved.
     */
    void initEmpty(){
        PreferenceScreen preferenceScreen = getPreferenceScreen();
        Preference preference = new Preference(getPreferenceScreen().getContext());
        preference.setTitle(getString(R.string.bridge_not_connected));
        preference.setSummary(getString(R.string.list_cannot_be_obtained));
        preferenceScreen.addPreference(preference);
    }

    /**
     * updates all lamps of the given bridge
     * @param bridge the bridge whose lamps should be rendered
     * @param phLights the list of lights retrieved
     */
    private void updateLights(PHBridge bridge, List<PHLight> phLights) {
        PreferenceScreen preferenceScreen = getPreferenceScreen();
        // Skips the rebuild when entries are already shown and the number of lights is unchanged.
        // Example: 5 rows shown and a cache update with 5 lights leaves the rows as they are; 6
        // lights rebuild all rows. Changes to a light that keep the count are therefore not
        // redrawn here.
        if (preferenceScreen.getPreferenceCount() > 0 && lights != null && lights.size() == phLights.size()) {
            return;
        }
        // Kept so the next call can compare sizes against it.
        this.lights = phLights;
        preferenceScreen.removeAll();
        for (PHLight phLight : phLights) {
            final CustomPreference preference = getLightPreference(bridge, preferenceScreen, phLight);
            preferenceScreen.addPreference(preference);
        }

    }

    /**
     * constructs a {@link CustomPreference} for the given light that represents the light
     * @param bridge the {@link PHBridge} the light is managed by
     * @param preferenceScreen the screen the preference will be eventually added to
     * @param phLight the {@link PHLight} to be represented
     * @return the {@link CustomPreference}
     */
    @NonNull
    private CustomPreference getLightPreference(PHBridge bridge, PreferenceScreen preferenceScreen, PHLight phLight) {
        // One row per light. Tapping the left icon makes the lamp blink, tapping the right icon
        // deletes it, and tapping the row renames it.
        final CustomPreference preference = new CustomPreference(preferenceScreen.getContext());
        LightModel light = new LightModel(phLight, bridge);
        preference.setTitle(
                light.getName() == null
                ? getString(R.string.unknown)
                : light.getName()
        );

        //change icon color to white
        Drawable icon = light.getIcon(getContext());
        // Wrapping and mutating before tinting keeps the white tint off other users of the same
        // icon drawable.
        icon = DrawableCompat.wrap(icon);
        DrawableCompat.setTint(
                icon.mutate(),
                ContextCompat.getColor(getActivity(), R.color.colorImageBright)
        );
        preference.setIconLeft(icon, view -> {
            light.blink();
        });
        preference.setIconRight(
                R.layout.preference_widget_delete,
                view -> {
                    deleteLamp(bridge, phLight, preferenceScreen, preference);
                }
        );
        preference.setOnPreferenceClickListener(clickedPreference -> {
            renameLight(clickedPreference, phLight, light, bridge);
            return true;
        });
        return preference;
    }

    /**
     * deletes a single lamp/light after asking for confirmation
     * @param bridge the {@link PHBridge} the light should be deleted from
     * @param light the {@link PHLight} to be deleted
     * @param preferenceScreen the root screen
     * @param preference the {@link CustomPreference} representing the {@link PHLight}
     */
    private void deleteLamp(PHBridge bridge, PHLight light, PreferenceScreen preferenceScreen, CustomPreference preference) {
        // Asks for confirmation before disconnecting the light from the bridge. An error leaves
        // the row in place and shows a message.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.remove_light);
        builder.setMessage(R.string.this_will_disconnect_light_from_bridge);
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
            try {
                bridge.deleteLight(light.getIdentifier(), new PHLightListener() {
                    @Override
                    public void onReceivingLightDetails(PHLight phLight) {
                    }

                    @Override
                    public void onReceivingLights(List<PHBridgeResource> list) {
                    }

                    @Override
                    public void onSearchComplete() {
                    }

                    @Override
                    public void onSuccess() {
                        // The light is removed from the stored order (the screen's context stays
                        // usable after the fragment is detached) before its row is removed on the
                        // UI thread while the fragment is attached.
                        SharedPrefOrderHelper.removeLight(preferenceScreen.getContext(), new LightModel(light, bridge));
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(() -> preferenceScreen.removePreference(preference));
                        }
                    }

                    @Override
                    public void onError(int code, String s) {
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(() -> Toast.makeText(preferenceScreen.getContext(),
                                    R.string.oops_somthing_went_wrong, Toast.LENGTH_LONG).show());
                        }
                    }

                    @Override
                    public void onStateUpdate(Map<String, String> map, List<PHHueError> list) {
                    }
                });
            } catch (PHHueInvalidAPIException e) {
                // Shown when the SDK refuses the delete call with PHHueInvalidAPIException.
                Toast.makeText(getContext(), R.string.compatibility_issue, Toast.LENGTH_LONG).show();
            }
        });
        builder.setNegativeButton(android.R.string.no, (dialog, which) -> {
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Opens a dialog to rename a specific {@link PHLight} and sets the new name to the given {@link Preference}
     * @param preference the {@link Preference} rendering the current name of the light
     * @param light the {@link PHLight} to be renamed
     * @param lightModel the {@link LightModel} encapsuling the {@link PHLight}
     * @param bridge the {@link PHBridge} managing this light
     */
    private void renameLight(Preference preference, PHLight light, LightModel lightModel, PHBridge bridge) {
        // The dialog is prefilled with the current name, and the entered text is trimmed before it
        // is sent. The row title and the stored order are updated only after the bridge reports
        // success.
        TextDialog textDialog = new TextDialog(getContext());
        textDialog
                .setTitle(R.string.rename)
                .setMessage(light.getName())
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    lightModel.setName(textDialog.getText().trim());
                    bridge.updateLight(lightModel, new PHLightListener() {
                        @Override
                        public void onReceivingLightDetails(PHLight phLight) {
                        }

                        @Override
                        public void onReceivingLights(List<PHBridgeResource> list) {
                        }

                        @Override
                        public void onSearchComplete() {
                        }

                        @Override
                        public void onSuccess() {
                            // Skipped when the fragment is no longer attached. The title change is
                            // posted to the UI thread.
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(() -> {
                                    preference.setTitle(light.getName());
                                });
                                SharedPrefOrderHelper.addLightList(getContext(), bridge);
                            }
                        }

                        @Override
                        public void onError(int code, String s) {
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(() -> Toast.makeText(preference.getContext(),
                                        R.string.oops_somthing_went_wrong, Toast.LENGTH_LONG).show());
                            }
                        }

                        @Override
                        public void onStateUpdate(Map<String, String> map, List<PHHueError> list) {
                        }
                    });
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create()
                .show();
    }

    /**
     * registering the hue sdk listener to be notified if the list needs an update
     */
    private void setupHueListener() {
        //---------------NOTIFICATION MANAGER---------------
        sdkListener = new PHSDKListener() {
            @Override
            public void onAccessPointsFound(List<PHAccessPoint> list) {
            }

            @Override
            public void onCacheUpdated(List<Integer> list, PHBridge phBridge) {
                // Only light cache changes of the managed bridge are handled. The lights are read
                // in the callback, and rendering is posted to the UI thread, but only while an
                // activity is attached, both when posting and when it runs.
                if (list.contains(PHMessageType.LIGHTS_CACHE_UPDATED) && phBridge == bridge) {
                    final List<PHLight> entries = phBridge.getResourceCache().getAllLights();
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            if (getActivity() != null) {
                                updateLights(phBridge, entries);
                            }
                        });
                    }
                }
            }

            @Override
            public void onBridgeConnected(PHBridge phBridge, String s) {
            }

            @Override
            public void onAuthenticationRequired(PHAccessPoint phAccessPoint) {
            }

            @Override
            public void onConnectionResumed(PHBridge phBridge) {
            }

            @Override
            public void onConnectionLost(PHAccessPoint phAccessPoint) {
            }

            @Override
            public void onError(int i, String s) {
            }

            @Override
            public void onParsingErrors(List<PHHueParsingError> list) {
            }
        };
        hueSdk.getNotificationManager().registerSDKListener(sdkListener);
    }

    @Override
    public void onDestroy() {
        // Unregisters the listener registered by the last onResume.
        if(hueSdk != null && hueSdk.getNotificationManager() != null)
            hueSdk.getNotificationManager().unregisterSDKListener(sdkListener);
        super.onDestroy();
    }
}
