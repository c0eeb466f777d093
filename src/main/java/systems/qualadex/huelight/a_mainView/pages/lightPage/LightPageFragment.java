/*
 * Shows the lights of every known Hue bridge as a list page and passes color-picker changes on to
 * them. onCreate takes the shared SDK instance and registers an SDK listener and a local color
 * receiver. onCreateView then restores the previously selected lights from saved JSON strings and
 * hands them to the adapter. The list is rebuilt from every bridge's resource cache on resume,
 * when the lights cache updates and when a bridge connects. Each rebuild swaps between the list
 * and an "add new lamp" button. onDestroy unregisters both listeners and empties the list.
 */
package systems.qualadex.huelight.a_mainView.pages.lightPage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.philips.lighting.hue.sdk.PHAccessPoint;
import com.philips.lighting.hue.sdk.PHHueSDK;
import com.philips.lighting.hue.sdk.PHMessageType;
import com.philips.lighting.hue.sdk.PHSDKListener;
import com.philips.lighting.model.PHBridge;
import com.philips.lighting.model.PHHueParsingError;
import com.philips.lighting.model.PHLight;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import systems.qualadex.huelight.HueColor;
import systems.qualadex.huelight.R;
import systems.qualadex.huelight.a_mainView.colorPicker.ColorPickerFragment;
import systems.qualadex.huelight.a_mainView.pager.PagerFragment;
import systems.qualadex.huelight.a_mainView.pages.PlaceHolderFragment;
import systems.qualadex.huelight.a_preferencesView.PrefActivity;
import systems.qualadex.huelight.models.LightModel;

public class LightPageFragment extends PlaceHolderFragment {

    /**
     * Bundle key for the selected lights, stored as one JSON string per light; written in
     * onSaveInstanceState and read in onCreateView.
     */
    private static final String LAST_KNOWN_SELECTED_LIGHTS_KEY = "last_known_selected_lights";
    /**
     * Compared with PagerFragment.CURRENT_PAGE_NUMBER so incoming colors are applied only while
     * this page is current.
     */
    public static final int PAGE_NUMBER = 0;
    private BroadcastReceiver mMessageReceiver = null;
    private PHHueSDK hueSDK;
    private PHSDKListener sdkListener;


    private RecyclerView recyclerView;
    private LightPageAdapter lightPageAdapter;
    private View view;

    public static PlaceHolderFragment newInstance() {
        return new LightPageFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both registrations made here are undone in onDestroy.
        this.initHueSdk();
        this.initBroadcastReceiver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.lgs_list_view, container, false);
        // Stays empty when there is no saved state or no stored list, so the adapter then starts
        // with nothing restored.
        ArrayList<LightModel> lastKnownSelected = new ArrayList<>();

        if(savedInstanceState != null) {
            // Each entry was produced by LightModel.toJson in onSaveInstanceState and is parsed
            // back with LightModel.fromJson.
            ArrayList<String> lightJsons = savedInstanceState.getStringArrayList(this.LAST_KNOWN_SELECTED_LIGHTS_KEY);
            if(lightJsons != null) {
                for(String lightJson: lightJsons) {
                    LightModel lightModel = LightModel.fromJson(lightJson);
                    lastKnownSelected.add(lightModel);
                }
            }
        }
        this.recyclerView = view.findViewById(R.id.light_list);
        this.lightPageAdapter = new LightPageAdapter(this, lastKnownSelected);
        this.recyclerView.setAdapter(this.lightPageAdapter);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Preferences are reread each time the page comes back to the foreground, then the list is
        // rebuilt from all bridges the SDK holds.
        this.lightPageAdapter.updatePreferenceValues(this.getContext());
        this.updateResourceCache(this.hueSDK.getAllBridges());
        this.setVisibility();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        ArrayList<String> selectedLights = new ArrayList<>();
        // Defaults to an empty list, so when no adapter exists yet an empty list is saved instead
        // of failing.
        List<LightModel> lights = new LinkedList<>();
        if(this.lightPageAdapter != null) {
            lights = this.lightPageAdapter.getLights();
        }
        // The key is always written, even as an empty list, so onCreateView finds a non-null list
        // whenever this method ran.
        if(lights.size() == 0) {
            selectedLights = new ArrayList<>();
        } else {
            for(LightModel light: lights) {
                selectedLights.add(light.toJson().toString());
            }
        }
        outState.putStringArrayList(this.LAST_KNOWN_SELECTED_LIGHTS_KEY, selectedLights);
    }

    /**
     * Package-private; sends the color as an int extra on a local broadcast whose action is the
     * inherited MAIN_COLOR_CHANGED_INTENT.
     */
    void broadcastMainColor(HueColor color){
        Intent intent = new Intent(MAIN_COLOR_CHANGED_INTENT);
        intent.putExtra(ColorPickerFragment.COLOR_CHANGED_INTENT, color.getIntColor());

        LocalBroadcastManager.getInstance(this.getContext()).sendBroadcast(intent);
    }


    private void initBroadcastReceiver() {
        this.mMessageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (PagerFragment.CURRENT_PAGE_NUMBER == PAGE_NUMBER) { //only when this page is visible
                    // A missing extra yields color 0.
                    int color = intent.getIntExtra(ColorPickerFragment.COLOR, 0);
                    HueColor hueColor = new HueColor().setNormalColor(color);
                    lightPageAdapter.updateColor(hueColor);
                }
            }
        };

        // CHANGED_COLOR is not declared here, so it comes from the superclass.
        IntentFilter filter = new IntentFilter(CHANGED_COLOR);
        LocalBroadcastManager.getInstance(this.getContext()).registerReceiver(this.mMessageReceiver, filter);
    }


    /**
     * Does nothing while the fragment is detached or has no view; otherwise posts the view changes
     * to the UI thread, since callers include SDK listener callbacks.
     */
    private void setVisibility() {
        if(this.getActivity() != null && this.view != null) {
            this.getActivity().runOnUiThread(() -> {
                TextView noItemsButton = view.findViewById(R.id.no_items_button);
                // With no lights the list is hidden and the button opens the preferences at the
                // create-light screen; otherwise the list shows and the button hides.
                if (lightPageAdapter.getLights().size() == 0) {
                    recyclerView.setVisibility(View.GONE);

                    noItemsButton.setVisibility(View.VISIBLE);
                    noItemsButton.setText(R.string.add_new_lamp);
                    noItemsButton.setOnClickListener(
                            view -> startActivity(PrefActivity.newInstance(this.getContext(), PrefActivity.StartFragment.CREATE_LIGHT))
                    );
                } else {
                    recyclerView.setVisibility(View.VISIBLE);
                    noItemsButton.setVisibility(View.GONE);
                }
            });
        }
    }

    private void initHueSdk() {
        hueSDK = PHHueSDK.getInstance();

        sdkListener = new PHSDKListener() {

            @Override
            public void onCacheUpdated(List cacheNotificationsList, PHBridge bridge) {
                // Only lights-cache notifications trigger a rebuild; other cache changes are
                // ignored.
                if (cacheNotificationsList.contains(PHMessageType.LIGHTS_CACHE_UPDATED)) {
                    updateResourceCache(hueSDK.getAllBridges());
                }
            }

            @Override
            public void onBridgeConnected(PHBridge bridge, String username) {
                // Starts the SDK heartbeat for this bridge at a 10000 ms interval.
                hueSDK.enableHeartbeat(bridge, 10000L);

                String ipAddress = bridge.getResourceCache().getBridgeConfiguration().getIpAddress();
                // Records the current time as the last heartbeat for this bridge's IP address in
                // the SDK's map.
                hueSDK.getLastHeartbeat().put(ipAddress,  System.currentTimeMillis());

                updateResourceCache(hueSDK.getAllBridges());
            }

            // The remaining callbacks are left empty, so those events do not change this page.
            @Override
            public void onAccessPointsFound(List<PHAccessPoint> accessPointsList) {
            }

            @Override
            public void onAuthenticationRequired(PHAccessPoint accessPoint) {
            }

            @Override
            public void onConnectionResumed(PHBridge bridge) {
            }

            @Override
            public void onConnectionLost(PHAccessPoint accessPoint) {
            }

            @Override
            public void onError(int code, final String message) {
            }

            @Override
            public void onParsingErrors(List<PHHueParsingError> parsingErrorsList) {
            }
        };


        this.hueSDK.getNotificationManager().registerSDKListener(this.sdkListener);
    }

    @Override
    public void updateResourceCache(List<PHBridge> bridges) {
        // Flattens all bridges into one list in bridge order; for example, bridges with 3 and 2
        // lights yield 5 models, each paired with its bridge.
        List<LightModel> allLights = new LinkedList<>();
        // A null argument yields an empty list, which onDestroy relies on to clear the page. Null
        // bridges and bridges without a resource cache are skipped.
        if(bridges != null) {
            for (PHBridge bridge : bridges) {
                if (bridge != null) {
                    if(bridge.getResourceCache() != null) {
                        List<PHLight> lightsOfBridge = bridge.getResourceCache().getAllLights();

                        for (PHLight light : lightsOfBridge) {
                            allLights.add(new LightModel(light, bridge));
                        }

                    }
                }
            }
        }
        // The adapter is only updated while attached; setVisibility makes its own attachment
        // check.
        if(this.getActivity() != null) {
            this.lightPageAdapter.updateLights(allLights);
        }
        this.setVisibility();
    }

    @Override
    public void onDestroy() {
        // Null until onCreate has run.
        if(this.mMessageReceiver != null) {
            LocalBroadcastManager.getInstance(this.getContext()).unregisterReceiver(this.mMessageReceiver);
        }
        if(this.hueSDK != null && this.hueSDK.getNotificationManager() != null && this.sdkListener != null) {
            this.hueSDK.getNotificationManager().unregisterSDKListener(this.sdkListener);
        }
        // Runs after both listeners are unregistered, so no callback from them can refill the list
        // after this point.
        this.updateResourceCache(null);

        super.onDestroy();
    }
}
