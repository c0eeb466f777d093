/*
 * Runs the main screen: a color picker child fragment on top and a lower container that shows
 * either the pager of lights or a not-connected placeholder, depending on the bridge state.
 * onCreateView builds the layout, the ads, the options button and the portrait weights.
 * onPostResume is not a Fragment lifecycle callback, so it has to be called from outside; it
 * creates the Hue SDK listener, registers a Wi-Fi receiver and starts connecting to saved bridges.
 * SDK callbacks and the bridge search feed setBridgeState, which records the state and swaps the
 * lower child fragment on the UI thread. Bridges that connect are saved to shared preferences
 * along with their light, room and group lists.
 */
package systems.qualadex.huelight.a_mainView.main;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.philips.lighting.hue.sdk.PHAccessPoint;
import com.philips.lighting.hue.sdk.PHHueSDK;
import com.philips.lighting.hue.sdk.PHSDKListener;
import com.philips.lighting.model.PHBridge;
import com.philips.lighting.model.PHHueParsingError;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;

import systems.qualadex.huelight.Analytics;
import systems.qualadex.huelight.BridgeState;
import systems.qualadex.huelight.R;
import systems.qualadex.huelight.a_intro.IntroActivity;
import systems.qualadex.huelight.a_mainView.WiFiReceiver;
import systems.qualadex.huelight.a_mainView.colorPicker.ColorPickerFragment;
import systems.qualadex.huelight.a_mainView.notconnected.NotConnectedFragment;
import systems.qualadex.huelight.a_mainView.pager.PagerFragment;
import systems.qualadex.huelight.a_preferencesView.PrefActivity;
import systems.qualadex.huelight.helper.SharedPrefOrderHelper;
import systems.qualadex.huelight.helper.SharedPreferencesHelper;
import systems.qualadex.huelight.helper.hue.HueSearchAccessPointManager;
import systems.qualadex.huelight.models.HueLightAccessPoint;
import systems.qualadex.huelight.models.HueLightBridge;

public class MainFragment extends Fragment {

    private static final String TAG = "HUE_LIGHT";
    /**
     * Holds the delayed not-connected view changes; setBridgeState clears it before acting on each
     * new state, so a view scheduled for an older state cannot appear over a newer one.
     */
    private final Handler handler = new Handler();

    private boolean appIsRestored = false;
    private final Handler connectionHandler = new Handler();

    private ConstraintLayout layout;

    /**
     * Written only by setBridgeState. It is null until the first call, so onPostResume treats null
     * like any state other than CONNECTED and starts connecting.
     */
    private BridgeState bridgeState;
    private ColorPickerFragment colorPickerFragment;

    /**
     * Kept across state changes, so a reconnect puts the same pager instance back instead of
     * building a new one.
     */
    private PagerFragment pagerFragment;
    /**
     * Shared SDK singleton assigned in initHueSdk; connectToBridges and disconnectBridges
     * dereference it, so they depend on onPostResume having run first.
     */
    private PHHueSDK hueSDK;
    private PHSDKListener sdkListener;
    /**
     * A new receiver is created on each onPostResume and unregistered in onPause, so registration
     * follows the resume and pause cycle.
     */
    private WiFiReceiver wiFiReceiver;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Inflated without attaching, because the fragment framework adds the returned view to the
        // container itself.
        layout = (ConstraintLayout) inflater.inflate(
                R.layout.main_view, container, false
        );

        // When the fragment is restored, child fragments come back through the FragmentManager.
        // Until onPostResume resets this flag, none of the setup methods add a child fragment.
        appIsRestored = savedInstanceState != null;

        Analytics.logOpenMainFragment(getContext());

        setupColorPickerView();

        initAdMob();

        // Only registers a layout listener here; the button becomes visible later, once the color
        // picker container has been measured.
        createFab();

        setWeight();

        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The intro is shown only to users who already have at least one saved bridge. The flag is
        // set right after starting it, so later resumes skip it.
        if (this.getContext() != null && !SharedPreferencesHelper.wasIntroShown(this.getContext()) && !SharedPreferencesHelper.getHueBridges(this.getContext()).isEmpty()) {
            startActivity(new Intent(this.getContext(), IntroActivity.class));
            SharedPreferencesHelper.setIntroShown(this.getContext(), true);
        }
    }

    public void onPostResume() {
        // The restored child fragments are back by now, so later state changes switch the views.
        appIsRestored = false;
        if (hueSDK == null) {
            initHueSdk();
        }
        // Registered after the SDK exists, because the receiver gets this fragment and can reach
        // the connection logic through it.
        registerWifiListener();

        // if no available bridge, find bridge
        if (bridgeState != BridgeState.CONNECTED) {
            // Also runs on the first call, when bridgeState is still null.
            connectToBridges();
        }
    }

    @Override
    public void onPause() {
        if (wiFiReceiver != null && this.getContext() != null) {
            this.getContext().unregisterReceiver(wiFiReceiver);
        }
        super.onPause();
    }

    /**
     * Connects to all saved bridges and searches for saved bridges whose IP address has changed
     */
    public void connectToBridges() {
        if (this.getContext() != null) {
            List<HueLightBridge> bridges = SharedPreferencesHelper.getHueBridges(this.getContext());
            // With no saved bridges the state becomes DISCONNECTED, and the loop and the search
            // below run over an empty list, so nothing else changes.
            if (bridges.size() == 0) {
                setBridgeState(BridgeState.DISCONNECTED);
            }
            for (HueLightBridge bridge : bridges) {
                HueLightAccessPoint accessPoint = new HueLightAccessPoint(bridge);
                // Each saved bridge sets the state in turn, so with several bridges the last one's
                // branch decides the final state. A connect started here reports back through
                // onBridgeConnected or onConnectionLost.
                if (hueSDK.isAccessPointConnected(accessPoint)) {
                    setBridgeState(BridgeState.CONNECTED);
                } else if (hueSDK.getAllBridges().isEmpty()) {
                    setBridgeState(BridgeState.DISCONNECTED);
                    hueSDK.connect(accessPoint);
                } else {
                    setBridgeState(BridgeState.CONNECTED);
                }
            }

            // Runs after the direct attempts, so a saved bridge that no longer answers at its
            // stored IP can be found again by MAC address.
            searchForExistingBridges(bridges);
        }
    }

    private void searchForExistingBridges(List<HueLightBridge> existing) {
        HueSearchAccessPointManager.search(accessPoints -> {
            for (PHAccessPoint foundAP : accessPoints) {
                for (HueLightBridge bridgeFromPref : existing) {
                    // Bridges are matched by MAC address, ignoring case, because the IP address can
                    // change between sessions.
                    if (foundAP.getMacAddress().equalsIgnoreCase(bridgeFromPref.getMacAddress())) {
                        if (!foundAP.getIpAddress().equals(bridgeFromPref.getIpAddress()) && (this.getContext() != null)) {
                            // swap bridge
                            SharedPreferencesHelper.addHueBridge(this.getContext(), new HueLightBridge(foundAP.getMacAddress(), foundAP.getIpAddress(), bridgeFromPref.getUsername(), null));
                            if (hueSDK.isAccessPointConnected(foundAP)) {
                                setBridgeState(BridgeState.CONNECTED);
                            } else {
                                // The found access point carries no username: it connects with the stored one.
                                foundAP.setUsername(bridgeFromPref.getUsername());
                                hueSDK.connect(foundAP);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Sets the state and shows the matching view, cancelling any pending delayed view change
     *
     * @param newBridgeState the new state {@link BridgeState}
     */
    public void setBridgeState(BridgeState newBridgeState) {
        // The field is written before the hop to the UI thread, so the lambda reads whatever state
        // is current when it runs, which can be a later one if calls come quickly. Without an
        // activity, only the field changes.
        bridgeState = newBridgeState;
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                // For example, WAITING followed within 2000 ms by CONNECTED shows the pager, and
                // the spinner scheduled by WAITING never appears.
                handler.removeCallbacksAndMessages(null);
                switch (bridgeState) {
                    case WAITING:
                        setupNotConnectedView(NotConnectedFragment.NotConnectedType.SPINNER, 2000);
                        break;
                    case DISCONNECTED:
                        // Every bridge the SDK holds is dropped right away, while the lamp
                        // placeholder appears only 2000 ms later.
                        disconnectBridges();
                        setupNotConnectedView(NotConnectedFragment.NotConnectedType.LAMP, 2000);
                        break;
                    case CONNECTED:
                        setupPagerView();
                        break;
                    default:
                        break;
                }
            });
        }
    }

    /**
     * Replace with a fixed tag keeps one color picker in the container. After a restore, the
     * FragmentManager brings the tagged instance back, so no second one is added.
     */
    private void setupColorPickerView() {
        //retrieve from background
        ColorPickerFragment restoredColorPickerFragment = (ColorPickerFragment) getChildFragmentManager().findFragmentByTag("colorpicker_fragment_tag");

        //if not available, add it
        if (!appIsRestored && restoredColorPickerFragment == null) {
            getChildFragmentManager()
                    .beginTransaction()
                    .replace(R.id.colorpicker_container, ColorPickerFragment.newInstance(), "colorpicker_fragment_tag")
                    .commit();
        }
    }

    /**
     * The pager and the not-connected placeholder share pager_view_container, so replacing into it
     * removes the placeholder. If the pager is already present under its tag, nothing changes.
     */
    private void setupPagerView() {
        if (isAdded() && (getActivity() != null)) {
            //retrieve from background
            PagerFragment restoredPagerFragment = (PagerFragment) getChildFragmentManager().findFragmentByTag("pager_view_fragment_tag");

            //if not available, add it
            if (!appIsRestored && restoredPagerFragment == null) {
                // No transaction is started while the activity is finishing.
                if (!getActivity().isFinishing()) {
                    //if pager view not already created, create new
                    if (pagerFragment == null) {
                        pagerFragment = new PagerFragment();
                    }

                    try {
                        // Commit allowing state loss: a bridge that connects after the activity
                        // state is saved still shows the pager. A destroyed activity throws
                        // IllegalStateException, which is swallowed.
                        getChildFragmentManager()
                                .beginTransaction()
                                .replace(R.id.pager_view_container, pagerFragment, "pager_view_fragment_tag")
                                .commitAllowingStateLoss();
                    } catch (IllegalStateException e) {
                        // ignore
                    }
                }
            }
        }
    }

    /**
     * Posting to handler, rather than running now, lets setBridgeState cancel the change if the
     * state moves on during the delay.
     */
    private void setupNotConnectedView(NotConnectedFragment.NotConnectedType value, long delay) {
        handler.postDelayed(() -> setupNotConnectedView(value), delay);
    }

    /**
     * The CONNECTED check covers a delayed run that fires after the field has changed but before
     * setBridgeState's UI-thread lambda has cleared handler.
     */
    private void setupNotConnectedView(NotConnectedFragment.NotConnectedType value) {
        if (isAdded() && (getActivity() != null)) {
            NotConnectedFragment restoredNotConnectedFragment = (NotConnectedFragment) getChildFragmentManager().findFragmentByTag("not_connected_fragment_tag");

            if (!appIsRestored && restoredNotConnectedFragment == null) {
                if (!getActivity().isFinishing() && bridgeState != BridgeState.CONNECTED) {
                    // Commit allowing state loss to avoid post-activity warnings.
                    getChildFragmentManager()
                            .beginTransaction()
                            .replace(R.id.pager_view_container, NotConnectedFragment.newInstance(value), "not_connected_fragment_tag")
                            .commitAllowingStateLoss();
                }
            }
        }
    }

    private void registerWifiListener() {
        // Both supplicant connection changes and network state changes reach the receiver.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);

        wiFiReceiver = new WiFiReceiver(this);
        if (getActivity() != null) {
            getActivity().registerReceiver(wiFiReceiver, intentFilter);
        }
    }

    /**
     * Shows the options button and sets its click listener once the layout has been measured.
     */
    private void createFab() {
        // The listener stays registered through layout passes where the container width is still
        // 0, and removes itself on the first pass with a measured width.
        ViewTreeObserver vto = layout.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                FrameLayout colorPickerContainer = layout.findViewById(R.id.colorpicker_container);

                // as soon as the layout is "ready", fabs are created and click listeners are set
                if (colorPickerContainer.getMeasuredWidth() > 0) {
                    layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    FloatingActionButton optionsMenu = layout.findViewById(R.id.main_options_menu);
                    optionsMenu.setOnClickListener(view -> startActivity(new Intent(getActivity(), PrefActivity.class)));
                    optionsMenu.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * The stored time is compared as an end moment: ads are hidden while the current time is
     * before it. For example, a value one day ahead hides the ad view, while a value in the past
     * initializes Mobile Ads and loads an ad.
     */
    private void initAdMob() {
        //ads are only used in the free version and if pro not valid anymore
        Boolean isProVersion = "free".equals("pro");
        long startDateOfProVersion = SharedPreferencesHelper.getStartDateOfProVersion(getContext());
        Calendar proVersionExpirationDate = new GregorianCalendar();
        proVersionExpirationDate.setTimeInMillis(startDateOfProVersion);
        Calendar now = new GregorianCalendar();
        boolean isTempProVersion = (now.before(proVersionExpirationDate));
        if (!isProVersion && !isTempProVersion) {
            String appID = getResources().getString(R.string.app_id);
            MobileAds.initialize(super.getContext(), appID);
            AdView mAdView = layout.findViewById(R.id.adView);
            mAdView.setVisibility(View.VISIBLE);
            AdRequest.Builder adBuilder = new AdRequest.Builder();
            AdRequest adRequest = adBuilder.build();
            mAdView.loadAd(adRequest);
        } else {
            ((AdView) (layout.findViewById(R.id.adView))).setVisibility(View.GONE);
        }
    }

    /**
     * With the ad view found, the color picker and pager get a 6:4 split, so the pager takes 4/10
     * of the shared space; without it, the split is 6:5, or 5/11. Only portrait changes the
     * params, and landscape keeps the inflated ones.
     */
    private void setWeight() {
        AdView adView = layout.findViewById(R.id.adView);
        float colorPickerWeight;
        float pagerViewWeight;
        if (adView != null) {
            colorPickerWeight = 6.0F;
            pagerViewWeight = 4.0F;
        } else {
            colorPickerWeight = 6.0F;
            pagerViewWeight = 5.0F;
        }
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            setWeight(colorPickerWeight, pagerViewWeight);
        }
    }

    /**
     * A height of 0 plus a weight lets the parent LinearLayout size both containers by weight
     * alone.
     */
    private void setWeight(float colorPickerWeight, float pagerViewWeight) {
        View lampListHolder = layout.findViewById(R.id.pager_view_container);
        lampListHolder.setLayoutParams(
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        0,
                        pagerViewWeight
                )
        );

        View colorPickerHolder = layout.findViewById(R.id.colorpicker_container);
        colorPickerHolder.setLayoutParams(
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        0,
                        colorPickerWeight
                )
        );
    }


    /**
     * Only connection events are acted on; the discovery, authentication and cache callbacks are
     * left empty.
     */
    private void initHueSdk() {
        //  Register SDK Listener
        hueSDK = PHHueSDK.getInstance();
        sdkListener = new PHSDKListener() {
            @Override
            public void onAccessPointsFound(List<PHAccessPoint> accessPoints) {
            }

            @Override
            public void onAuthenticationRequired(PHAccessPoint accessPoint) {
            }

            @Override
            public void onCacheUpdated(List cacheNotificationsList, PHBridge bridge) {
            }

            @Override
            public void onBridgeConnected(PHBridge bridge, String username) {
                String ipAddress = bridge.getResourceCache().getBridgeConfiguration().getIpAddress();
                String macAddress = bridge.getResourceCache().getBridgeConfiguration().getMacAddress();
                String modelId = bridge.getResourceCache().getBridgeConfiguration().getModelId();
                // The heartbeat runs every 10000 ms, and the last-heartbeat map, keyed by bridge
                // IP, is seeded with the current time.
                hueSDK.enableHeartbeat(bridge, 10000L);
                hueSDK.getLastHeartbeat().put(bridge.getResourceCache().getBridgeConfiguration().getIpAddress(), System.currentTimeMillis());
                // The state switches before the bridge is saved; the preference writes run
                // afterwards on the UI thread, and only if an activity is still attached.
                setBridgeState(BridgeState.CONNECTED);

                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        // add bridge to list
                        SharedPreferencesHelper.addHueBridge(
                                MainFragment.this.getContext(),
                                new HueLightBridge(macAddress, ipAddress, username, modelId));
                        // Saves this bridge's lights, rooms and groups, so the order lists know
                        // about them.
                        SharedPrefOrderHelper.addLightList(getContext(), bridge);
                        SharedPrefOrderHelper.addRoomList(getContext(), bridge);
                        SharedPrefOrderHelper.addGroupList(getContext(), bridge);
                    });
                }
            }

            @Override
            public void onConnectionResumed(PHBridge bridge) {
                hueSDK.getLastHeartbeat().put(bridge.getResourceCache().getBridgeConfiguration().getIpAddress(), System.currentTimeMillis());
                // Removal is by index with i-- so the element that shifts into slot i is checked
                // too. For example, two entries with this IP at positions 0 and 1 are both
                // removed.
                for (int i = 0; i < hueSDK.getDisconnectedAccessPoint().size(); i++) {
                    if (hueSDK.getDisconnectedAccessPoint().get(i).getIpAddress().
                            equals(bridge.getResourceCache().getBridgeConfiguration().getIpAddress())) {
                        hueSDK.getDisconnectedAccessPoint().remove(i);
                        i--;
                    }
                }
            }

            @Override
            public void onConnectionLost(PHAccessPoint accessPoint) {
                // Acts when no activity is attached or the activity isn't finishing. The access
                // point is added to the SDK's disconnected list only once.
                if (getActivity() == null || !getActivity().isFinishing()) {
                    setBridgeState(BridgeState.DISCONNECTED);
                    if (!hueSDK.getDisconnectedAccessPoint().contains(accessPoint)) {
                        hueSDK.getDisconnectedAccessPoint().add(accessPoint);
                    }
                }
            }

            @Override
            public void onError(int code, final String message) {
                String err = (message == null) ? "HUE ERROR" : message;
                Log.e(TAG, err);
                // Every error is logged. Code 27 moves to CONNECTED only while the SDK still holds
                // a bridge, code 46 moves to DISCONNECTED only when it holds none, and other codes
                // only log.
                switch (code) {

                    case 27:
                        if (hueSDK.getAllBridges().size() != 0) {
                            setBridgeState(BridgeState.CONNECTED);
                        }
                        break;

                    case 46:
                        if (hueSDK.getAllBridges().size() == 0) {
                            setBridgeState(BridgeState.DISCONNECTED);
                        }
                        break;

                    default:
                        break;
                }
            }

            @Override
            public void onParsingErrors(List<PHHueParsingError> parsingErrorsList) {
                for (PHHueParsingError parsingError : parsingErrorsList) {
                    Log.e(TAG, "ParsingError : " + parsingError.getMessage());
                }
            }
        };

        hueSDK.getNotificationManager().registerSDKListener(sdkListener);
    }

    @Override
    public void onDestroy() {
        // Pending delayed views are cancelled so none runs against a destroyed fragment. The SDK
        // listener is unregistered, but no bridge is disconnected here.
        handler.removeCallbacksAndMessages(null);
        connectionHandler.removeCallbacksAndMessages(null);
        destroyBridgeConnection();
        super.onDestroy();
    }

    private void destroyBridgeConnection() {
        if ((hueSDK != null) && (hueSDK.getNotificationManager() != null) && (sdkListener != null)) {
            hueSDK.getNotificationManager().unregisterSDKListener(sdkListener);
        }
    }

    private void disconnectBridges() {
        // Loops over a copy, so the loop is not affected if disconnecting changes the SDK's own
        // list.
        LinkedList<PHBridge> bridges = new LinkedList<>();
        bridges.addAll(hueSDK.getAllBridges());
        for (PHBridge bridge : bridges) {
            hueSDK.disableHeartbeat(bridge);
            hueSDK.disconnect(bridge);
            // Each dropped bridge is recorded as disconnected; unlike onConnectionLost, no
            // duplicate check is made before adding.
            hueSDK.getDisconnectedAccessPoint().add(new HueLightAccessPoint(bridge));
        }
    }
}
