/*
 * Shows the Hue groups of one group type as a list built from the resource caches of all connected
 * bridges. A PHSDKListener registered in onCreate reacts to a bridge connection or a lights/groups
 * cache notification by calling updateResourceCache. That method filters each bridge's groups by
 * type, hands the result to GroupPageAdapter and switches between the list and a create-group
 * button. Colour picks arrive as local broadcasts and are forwarded to the adapter while the pager
 * reports this page as current. The adapter's groups are saved as JSON in the instance state and
 * given to a new adapter when the view is recreated.
 */
package systems.qualadex.huelight.a_mainView.pages.groupPage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.philips.lighting.hue.sdk.PHAccessPoint;
import com.philips.lighting.hue.sdk.PHHueSDK;
import com.philips.lighting.hue.sdk.PHMessageType;
import com.philips.lighting.hue.sdk.PHSDKListener;
import com.philips.lighting.model.PHBridge;
import com.philips.lighting.model.PHGroup;
import com.philips.lighting.model.PHHueParsingError;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import systems.qualadex.huelight.HueColor;
import systems.qualadex.huelight.R;
import systems.qualadex.huelight.a_mainView.colorPicker.ColorPickerFragment;
import systems.qualadex.huelight.a_mainView.pager.PagerFragment;
import systems.qualadex.huelight.a_mainView.pages.PlaceHolderFragment;
import systems.qualadex.huelight.a_preferencesView.PrefActivity;
import systems.qualadex.huelight.a_preferencesView.createLGS.group.GroupType;
import systems.qualadex.huelight.models.GroupModel;

public class GroupPageFragment extends PlaceHolderFragment {

    /**
     * Argument and saved-state key for the GroupType that decides which groups updateResourceCache
     * keeps.
     */
    private static final String GROUP_TYPE = "GROUP_TYPE";
    public final static String LAST_KNOWN_SELECTED_GROUPS_KEY = "systems.qualadex.huelight.last_known_selected_groups";
    /**
     * Compared with PagerFragment.CURRENT_PAGE_NUMBER in the colour receiver, so colour broadcasts
     * reach this page's adapter only while the pager reports page 2.
     */
    public static final int PAGE_NUMBER = 2;
    private BroadcastReceiver mMessageReceiver = null;
    private GroupPageAdapter groupPageAdapter;
    private PHHueSDK hueSDK;
    private View view;
    private PHSDKListener sdkListener;
    /**
     * True when onCreateView got a non-null saved state, meaning the view is being rebuilt rather
     * than created fresh.
     */
    public boolean appIsRestored;
    private RecyclerView recyclerView;
    private GroupType mGroupType = null;

    /**
     * Every instance made here carries LIGHT_GROUP in its arguments, so initArguments takes the
     * type from there and never reaches its fallbacks.
     */
    public static GroupPageFragment newInstance() {
        GroupPageFragment fragment = new GroupPageFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(GROUP_TYPE, GroupType.LIGHT_GROUP);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The group type is read before the SDK listener and the colour receiver are registered,
        // because updateResourceCache filters groups by it.
        initArguments(savedInstanceState);
        initHueSdk();
        initBroadcastReceiver();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        this.view = inflater.inflate(R.layout.lgs_list_view, container, false);
        this.appIsRestored = savedInstanceState != null;
        ArrayList<GroupModel> lastKnownSelected = new ArrayList<>();
        // Rebuilds the group models that onSaveInstanceState wrote as JSON strings; a missing list
        // leaves lastKnownSelected empty.
        if (savedInstanceState != null) {
            ArrayList<String> groupJsons = savedInstanceState.getStringArrayList(LAST_KNOWN_SELECTED_GROUPS_KEY);
            if(groupJsons != null ){
                for (String groupJson : groupJsons) {
                    GroupModel groupModel = GroupModel.fromJson(groupJson);
                    lastKnownSelected.add(groupModel);
                }
            }
        }

        recyclerView = view.findViewById(R.id.light_list);

        // Both types build the adapter the same way; the type only changes which groups
        // updateResourceCache later passes to it.
        if (mGroupType == GroupType.ROOM) {
            this.groupPageAdapter = new GroupPageAdapter(this, lastKnownSelected);
        }
        if (mGroupType == GroupType.LIGHT_GROUP) {
            this.groupPageAdapter = new GroupPageAdapter(this, lastKnownSelected);
        }
        recyclerView.setAdapter(this.groupPageAdapter);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Preferences are re-read first, then the list is rebuilt from every bridge the SDK knows,
        // so changes made while the fragment was paused show up on return.
        this.groupPageAdapter.updatePreferenceValues(getContext());
        this.updateResourceCache(hueSDK.getAllBridges());
        this.setVisibility();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Every group the adapter holds is stored as a JSON string, not only selected ones; with
        // no adapter or no groups an empty list is saved, which onCreateView restores as no
        // groups.
        outState.putSerializable(GROUP_TYPE, mGroupType);
        ArrayList<String> selectedGroups = new ArrayList<>();
        List<GroupModel> groups = new LinkedList<>();
        if (groupPageAdapter != null) {
            groups = groupPageAdapter.getGroups();
        }
        if (groups.size() == 0) {
            selectedGroups = new ArrayList<>();
        } else {
            for (GroupModel group : groups) {
                selectedGroups.add(group.toJson().toString());
            }
        }
        outState.putStringArrayList(LAST_KNOWN_SELECTED_GROUPS_KEY, selectedGroups);        
    }

    /**
     * Arguments take priority over saved state; LIGHT_GROUP is the default only when neither
     * exists.
     */
    private void initArguments(@Nullable Bundle savedInstanceState) {
        if (getArguments() != null) {
            this.mGroupType = (GroupType) getArguments().get(GROUP_TYPE);
        } else if (savedInstanceState != null) {
            this.mGroupType = (GroupType)savedInstanceState.get(GROUP_TYPE);
        } else {
            this.mGroupType = GroupType.LIGHT_GROUP;
        }
    }

    /**
     * Posts its work to the UI thread so updateResourceCache can call it from SDK listener
     * callbacks; it does nothing before onCreateView has inflated the view or while no activity is
     * attached.
     */
    private void setVisibility() {
        if (getActivity() != null && this.view != null) {
            getActivity().runOnUiThread(() -> {
                TextView noItemsButton = view.findViewById(R.id.no_items_button);
                // With no groups the list is hidden and the no-items button opens the preferences
                // screen on its create-group page.
                if (groupPageAdapter.getGroups().size() == 0) {
                    recyclerView.setVisibility(View.GONE);
                    noItemsButton.setVisibility(View.VISIBLE);
                    noItemsButton.setText(R.string.create_new_group);
                    noItemsButton.setOnClickListener(view -> {
                        startActivity(PrefActivity.newInstance(getContext(), PrefActivity.StartFragment.CREATE_GROUP));
                    });
                } else {
                    recyclerView.setVisibility(View.VISIBLE);
                    noItemsButton.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Sends the colour as an int extra under ColorPickerFragment.COLOR_CHANGED_INTENT on the
     * app-local broadcast bus.
     */
    void broadcastMainColor(HueColor color) {
        Intent intent = new Intent(MAIN_COLOR_CHANGED_INTENT);
        intent.putExtra(ColorPickerFragment.COLOR_CHANGED_INTENT, color.getIntColor());
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }    

    private void initBroadcastReceiver() {
        mMessageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing COLOR extra reads as 0, which is still passed on to the adapter as a
                // colour.
                if (PagerFragment.CURRENT_PAGE_NUMBER == PAGE_NUMBER) {
                    int color = intent.getIntExtra(ColorPickerFragment.COLOR, 0);
                    HueColor hueColor = new HueColor().setNormalColor(color);
                    GroupPageFragment.this.groupPageAdapter.updateColor(hueColor);
                }
            }
        };
        // Registered once in onCreate and removed in onDestroy, so the receiver listens for the
        // fragment's whole lifetime, not just while its view is shown.
        IntentFilter filter = new IntentFilter(CHANGED_COLOR);
        LocalBroadcastManager.getInstance(this.getContext()).registerReceiver(mMessageReceiver,
                filter);
    }    

    private void initHueSdk() {
        this.hueSDK = PHHueSDK.getInstance();
        this.sdkListener = new PHSDKListener() {

            @Override
            public void onAccessPointsFound(List<PHAccessPoint> accessPointsList) {
            }

            @Override
            public void onAuthenticationRequired(PHAccessPoint phAccessPoint) {
            }

            @Override
            public void onCacheUpdated(List cacheNotificationsList, PHBridge phBridge) {
                // Only lights or groups cache changes rebuild the list; all other notification
                // types are ignored.
                if (cacheNotificationsList.contains(PHMessageType.LIGHTS_CACHE_UPDATED) ||
                        cacheNotificationsList.contains(PHMessageType.GROUPS_CACHE_UPDATED)) {
                    GroupPageFragment.this.updateResourceCache(
                            GroupPageFragment.this.hueSDK.getAllBridges());
                }
            }

            @Override
            public void onBridgeConnected(PHBridge phBridge, String username) {
                // Polls the bridge every 10000 ms (10 s) and records the connection time in the
                // SDK's last-heartbeat map, keyed by the bridge IP, before the first list build.
                hueSDK.enableHeartbeat(phBridge, 10000L);
                String ipAddress = phBridge.getResourceCache()
                        .getBridgeConfiguration()
                        .getIpAddress();
                hueSDK.getLastHeartbeat().put(ipAddress, System.currentTimeMillis());

                GroupPageFragment.this.updateResourceCache(
                        GroupPageFragment.this.hueSDK.getAllBridges());
            }

            @Override
            public void onConnectionResumed(PHBridge phBridge) {
            }

            @Override
            public void onConnectionLost(PHAccessPoint phAccessPoint) {
            }

            @Override
            public void onError(int code, String message) {
            }

            @Override
            public void onParsingErrors(List<PHHueParsingError> parsingErrorsList) {
            }
        };
        this.hueSDK.getNotificationManager().registerSDKListener(this.sdkListener);
    }

    @Override
    public void updateResourceCache(@NonNull List<PHBridge> bridges) {
        List<GroupModel> allGroups = new LinkedList<>();
        for (PHBridge bridge : bridges) {
            if (bridge != null) {
                List<PHGroup> groupsOfBridge = bridge.getResourceCache().getAllGroups();
                for (PHGroup group : groupsOfBridge) {
                    // Groups without a type are skipped, the rest must match the type name
                    // exactly, and matches from all non-null bridges are merged into one list.
                    if (group.getType() != null && group.getType().equals(mGroupType.getName())) {
                        allGroups.add(new GroupModel(group, bridge));
                    }
                }
            }
        }
        // An empty bridge list leaves the adapter's groups untouched, so the call with an empty
        // list in onDestroy only refreshes visibility; bridges with no matching groups empty the
        // adapter and bring up the create-group button.
        if (!bridges.isEmpty()) {
            if (getActivity() != null) {
                this.groupPageAdapter.updateGroups(allGroups);
            } else {
                Log.e("HUE_LIGHT", "Lights cannot be updated");
            }
        }
        this.setVisibility();
    }

    @Override
    public void onDestroy() {
        // Undoes the two registrations made in onCreate, skipping any that is absent.
        if (mMessageReceiver != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mMessageReceiver);
        }
        if (hueSDK != null && hueSDK.getNotificationManager() != null && sdkListener != null) {
            hueSDK.getNotificationManager().unregisterSDKListener(sdkListener);
        }
        this.updateResourceCache(new LinkedList<>());
        super.onDestroy();
    }
}
