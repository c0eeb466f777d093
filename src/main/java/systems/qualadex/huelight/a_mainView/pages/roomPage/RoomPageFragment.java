/*
 * Shows the bridge groups whose type matches this page's group type in a RecyclerView, and keeps
 * that list current from the Hue SDK. onCreate picks the group type and registers both a local
 * broadcast receiver for color changes and a Hue SDK listener. onCreateView builds the adapter,
 * seeded with groups restored from saved state as JSON strings. updateResourceCache is the shared
 * path: onResume, bridge connection and cache-update callbacks all rebuild the group list from
 * every bridge's resource cache, hand it to the adapter and then switch between the list and a
 * create-room button. Both listeners are unregistered in onDestroy.
 */
package systems.qualadex.huelight.a_mainView.pages.roomPage;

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

public class RoomPageFragment extends PlaceHolderFragment {
    /**
     * Bundle key under which the group type is stored, both in the fragment arguments and in saved
     * instance state.
     */
    private static final String GROUP_TYPE = "GROUP_TYPE";
    /**
     * Saved-state key for the adapter's groups, each serialized as a JSON string in
     * onSaveInstanceState and parsed back in onCreateView.
     */
    private static final String LAST_KNOWN_SELECTED_GROUPS_KEY = "systems.qualadex.huelight.last_known_selected_groups";

    /**
     * Compared with PagerFragment.CURRENT_PAGE_NUMBER so that color broadcasts act only while this
     * page is the current one.
     */
    public static final int PAGE_NUMBER = 1;

    private BroadcastReceiver mMessageReceiver = null;
    private RoomPageAdapter roomPageAdapter;
    private PHHueSDK hueSDK;
    private PHSDKListener sdkListener;
    private RecyclerView recyclerView;
    private boolean appIsRestored;
    private View view;
    /**
     * Decides which bridge groups pass the filter in updateResourceCache, where each PHGroup's
     * type string is compared with this type's getName().
     */
    private GroupType mGroupType = null;

    /**
     * Returns a new instance of this fragment that shows rooms.
     */
    public static RoomPageFragment newInstance() {
        RoomPageFragment fragment = new RoomPageFragment();

        Bundle args = new Bundle();
        // newInstance always fixes the type to ROOM; a fragment created without arguments falls
        // back to another type in onCreate.
        args.putSerializable(GROUP_TYPE, GroupType.ROOM);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments take precedence over saved state; with neither, the page defaults to
        // LIGHT_GROUP.
        if (getArguments() != null) {
            mGroupType = (GroupType) getArguments().get(GROUP_TYPE);
        } else if (savedInstanceState != null) {
            mGroupType = (GroupType) savedInstanceState.get(GROUP_TYPE);
        } else {
            mGroupType = GroupType.LIGHT_GROUP;
        }

        // Both registrations happen once per fragment instance, before any view exists; onDestroy
        // undoes both.
        initHueSdk();
        initBroadcastReceiver();
    }

    /**
     * Inflates all UI content
     */
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.lgs_list_view, container, false);
        appIsRestored = savedInstanceState != null;
        // Empty on a fresh creation; after a restore it holds the groups written by
        // onSaveInstanceState, so the adapter starts with the groups shown before the restore.
        ArrayList<GroupModel> lastKnownSelected = new ArrayList<>();
        if (savedInstanceState != null) {
            ArrayList<String> groupJsons =
                savedInstanceState.getStringArrayList(LAST_KNOWN_SELECTED_GROUPS_KEY);
            if (groupJsons != null) {
                for (String groupJson : groupJsons) {
                    GroupModel groupModel = GroupModel.fromJson(groupJson);
                    lastKnownSelected.add(groupModel);
                }
            }
        }
        recyclerView = (RecyclerView) view.findViewById(R.id.light_list);
        if (mGroupType == GroupType.ROOM) {
            roomPageAdapter = new RoomPageAdapter(this, lastKnownSelected);
        }
        if (mGroupType == GroupType.LIGHT_GROUP) {
            roomPageAdapter = new RoomPageAdapter(this, lastKnownSelected);
        }
        recyclerView.setAdapter(roomPageAdapter);
        return view;
    }

    /**
     * Updates the resource cache, should the need arise.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Preferences are reloaded first so the adapter uses current settings before the group
        // list is rebuilt from all bridges known to the SDK.
        roomPageAdapter.updatePreferenceValues(getContext());
        updateResourceCache(hueSDK.getAllBridges());
        setVisibility();
    }

    private void setVisibility() {
        // Returns without effect when detached or before the view is inflated; the toggle is
        // posted to the UI thread because updateResourceCache, which ends here, is also reached
        // from SDK listener callbacks.
        if (getActivity() != null && view != null) {
            getActivity().runOnUiThread(() -> {
                TextView noItemsButton = (TextView)view.findViewById(R.id.no_items_button);
                // An empty group list hides the RecyclerView and turns the placeholder into a
                // button that opens PrefActivity on the create-room screen.
                if (roomPageAdapter.getGroups().size() == 0) {
                    recyclerView.setVisibility(View.GONE);
                    noItemsButton.setVisibility(View.VISIBLE);
                    noItemsButton.setText(R.string.create_new_room);
                    noItemsButton.setOnClickListener(
                        view -> startActivity(PrefActivity.newInstance(getContext(),
                            PrefActivity.StartFragment.CREATE_ROOM)));
                } else {
                    recyclerView.setVisibility(View.VISIBLE);
                    noItemsButton.setVisibility(View.GONE);
                }
            });
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(GROUP_TYPE, mGroupType);
        ArrayList<String> selectedGroups = new ArrayList<>();
        // If no adapter was ever created, an empty list is saved.
        final List<GroupModel> groups =
            roomPageAdapter == null ? new LinkedList<>() : roomPageAdapter.getGroups();
        if (groups.size() == 0) {
            selectedGroups = new ArrayList<>();
        } else {
            for (GroupModel group : groups) {
                // Each group is stored as the string form of its JSON, the format
                // GroupModel.fromJson reads back in onCreateView.
                selectedGroups.add(group.toJson().toString());
            }
        }
        outState.putStringArrayList(LAST_KNOWN_SELECTED_GROUPS_KEY, selectedGroups);
    }

    /**
     * Sends the color as an int extra on a local broadcast, so only receivers registered in this
     * process see it.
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
                // Ignores the broadcast unless the pager's current page is this one, so a color
                // picked on another page does not change these groups.
                if (PagerFragment.CURRENT_PAGE_NUMBER == PAGE_NUMBER) {
                    // A missing COLOR extra yields 0, which is passed on as a normal color.
                    final int color = intent.getIntExtra(ColorPickerFragment.COLOR, 0);
                    HueColor colorFromIntent = new HueColor().setNormalColor(color);
                    roomPageAdapter.updateColor(colorFromIntent);
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter(CHANGED_COLOR);
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mMessageReceiver, intentFilter);
    }

    /**
     * initialize the PHSSKSDK that allows us to connect establish connections with the bridge
     */
    private void initHueSdk() {
        hueSDK = PHHueSDK.getInstance();
        sdkListener = new PHSDKListener() {
            @Override
            public void onBridgeConnected(PHBridge bridge, String username) {
                // Makes the SDK poll this bridge every 10000 ms, that is every 10 seconds.
                hueSDK.enableHeartbeat(bridge, 10000L);
                // The IP from the connected bridge's configuration becomes the key in the SDK's
                // last-heartbeat map, with the connection time in epoch milliseconds.
                final String bridgeIP = bridge.getResourceCache().getBridgeConfiguration().getIpAddress();
                // initialize the bridge timer
                hueSDK.getLastHeartbeat().put(bridgeIP, System.currentTimeMillis());
                // Rebuilds from every bridge the SDK holds, not only the one that just connected.
                updateResourceCache(hueSDK.getAllBridges());
            }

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

            // The cache has been updated. Now the application can ask the hue sdk instance for all the infos about the currently selected bridge
            @Override
            public void onCacheUpdated(List cacheNotificationsList, PHBridge bridge) {
                // Only light and group cache changes trigger a rebuild; other notification types
                // are ignored.
                if (cacheNotificationsList.contains(PHMessageType.LIGHTS_CACHE_UPDATED) ||
                        cacheNotificationsList.contains(PHMessageType.GROUPS_CACHE_UPDATED)) {
                    updateResourceCache(hueSDK.getAllBridges());
                }
            }

            @Override
            public void onParsingErrors(List<PHHueParsingError> parsingErrorsList) {
            }
        };

        // Register the PHSDKListener to receive callbacks from the bridge.
        hueSDK.getNotificationManager().registerSDKListener(sdkListener);
    }

    /**
     * Collects, across all non-null bridges, every group whose type string equals mGroupType's
     * name, wrapping each one with its bridge in a GroupModel. Example: two bridges holding rooms
     * A and B and a light group C give [A, B] in bridge order on a ROOM page. An empty bridge list
     * leaves the adapter's groups unchanged but still refreshes the visibility.
     */
    @Override
    public void updateResourceCache(@NonNull List<PHBridge> allBridges) {
        List<GroupModel> groups = new LinkedList<>();
        for (PHBridge bridge : allBridges) {
            if (bridge != null) {
                final List<PHGroup> allGroups = bridge.getResourceCache().getAllGroups();
                for (PHGroup group : allGroups) {
                    // Groups with a null type never match.
                    if (group.getType() != null && group.getType().equals(mGroupType.getName())) {
                        groups.add(new GroupModel(group, bridge));
                    }
                }
            }
        }

        // With no bridges the adapter keeps its current groups, so restored or previously loaded
        // entries stay in place.
        if (!allBridges.isEmpty()) {
            // When the fragment is detached, the adapter is not touched and only an error is
            // logged.
            if(getActivity() != null) {
                roomPageAdapter.updateRooms(groups);
            } else {
                Log.e("HUE_LIGHT", "Lights cannot be updated");
            }
        }
        setVisibility();
    }

    /**
     * Releases all event listeners to prevent memory leaks.
     */
    @Override
    public void onDestroy() {
        // Unregistering from both sources stops callbacks into a destroyed fragment; the receiver
        // is null only if onCreate never ran.
        if (mMessageReceiver != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mMessageReceiver);
        }
        if (hueSDK != null && hueSDK.getNotificationManager() != null && sdkListener != null) {
            hueSDK.getNotificationManager().unregisterSDKListener(sdkListener);
        }
        // An empty bridge list skips the adapter update, so this call only re-runs setVisibility.
        updateResourceCache(new LinkedList<>());
        super.onDestroy();
    }
}
