/*
 * Lists the groups of one Hue bridge filtered to a single GroupType and lets the user blink, edit,
 * delete or create them. newInstance stores the bridge MAC and the type name as strings, and
 * initArguments turns them back into a bridge object and an enum. onResume fills the screen from
 * the bridge's resource cache and registers an SDK listener. Group cache updates from that
 * listener re-run updateGroupList on the UI thread. onPause clears the rows and unregisters the
 * listener, so onResume and onPause must stay paired.
 */
package systems.qualadex.huelight.a_preferencesView;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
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

import com.philips.lighting.hue.listener.PHGroupListener;
import com.philips.lighting.hue.sdk.PHAccessPoint;
import com.philips.lighting.hue.sdk.PHHueSDK;
import com.philips.lighting.hue.sdk.PHMessageType;
import com.philips.lighting.hue.sdk.PHSDKListener;
import com.philips.lighting.model.PHBridge;
import com.philips.lighting.model.PHBridgeResource;
import com.philips.lighting.model.PHGroup;
import com.philips.lighting.model.PHHueError;
import com.philips.lighting.model.PHHueParsingError;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import systems.qualadex.huelight.R;
import systems.qualadex.huelight.a_preferencesView.createLGS.group.CreateGroupFragment;
import systems.qualadex.huelight.a_preferencesView.createLGS.group.GroupType;
import systems.qualadex.huelight.helper.AndroidUtils;
import systems.qualadex.huelight.helper.SharedPrefOrderHelper;
import systems.qualadex.huelight.helper.hue.HueUtils;
import systems.qualadex.huelight.models.GroupModel;

public class PrefFragmentManageGroups extends PreferenceFragmentCompat {

    /**
     * Bundle key for the GroupType name, written with name() and read back with valueOf.
     */
    private static final String GROUP_TYPE_KEY = "GROUP_TYPE_KEY";
    private static final String BRIDGE_KEY = "KEY_BRIDGE";

    /**
     * Group type shown on this screen; it stays null when neither bundle supplied one.
     */
    private GroupType mGroupType;
    /**
     * Bridge resolved from the MAC. It is null when no MAC was found or the lookup failed, and
     * onResume then shows the placeholder row.
     */
    private PHBridge mBridge;
    /**
     * SDK singleton, captured once when the fragment is constructed.
     */
    private PHHueSDK hueSdk = PHHueSDK.getInstance();
    /**
     * Listener registered in the latest onResume; each resume replaces it with a new instance.
     */
    private PHSDKListener sdkListener;

    /**
     * Last filtered list that was rendered. Its size is compared in updateGroupList to decide
     * whether the rows must be rebuilt.
     */
    private List<PHGroup> groups = null;

    public static PrefFragmentManageGroups newInstance(PHBridge bridge, GroupType groupType) {
        PrefFragmentManageGroups instance = new PrefFragmentManageGroups();

        Bundle args = new Bundle();
        // The MAC is upper-cased here, while onSaveInstanceState stores it as the bridge reports
        // it.
        args.putString(BRIDGE_KEY, bridge.getResourceCache().getBridgeConfiguration().getMacAddress().toUpperCase());
        args.putString(GROUP_TYPE_KEY, groupType.name());
        instance.setArguments(args);
        return instance;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.pref_empty);
        setHasOptionsMenu(true);
        // Bridge and type are resolved once, when the preferences are created, and not again on
        // resume.
        initArguments(getArguments(), savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // check for empty bridge, will be initialised accordingly
        if (mBridge == null) {
            initEmpty();
        } else {
            // Groups are read from the bridge's resource cache; updateGroupList filters them by
            // type.
            List<PHGroup> phGroups = mBridge.getResourceCache().getAllGroups();
            updateGroupList(mBridge, phGroups);
        }

        if (getActivity() != null && getActivity() instanceof AppCompatActivity) {
            if (((AppCompatActivity) getActivity()).getSupportActionBar() != null) {
                // ROOM gets the rooms subtitle; every other type, including a null type, gets the
                // groups subtitle.
                if (mGroupType == GroupType.ROOM) {
                    ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(R.string.preferences_title_manage_rooms);
                } else {
                    ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(R.string.preferences_title_manage_groups);
                }
            }
        }
        // The listener is registered after the first fill, so later cache updates refresh the
        // list.
        setupHueListener();
    }

    @Override
    public void onPause() {
        PreferenceScreen screen = this.getPreferenceScreen();
        // Emptying the screen also makes getPreferenceCount() zero, which forces the next
        // updateGroupList to rebuild even if the group count is unchanged.
        screen.removeAll();
        // onResume registers a new listener each time.
        hueSdk.getNotificationManager().unregisterSDKListener(sdkListener);
        super.onPause();
    }

    private void initArguments(Bundle arguments, Bundle savedInstanceState) {
        // get Bundle off newInstance() or/and onSavedInstanceState()
        String bridgeMac = null;
        // Each value comes from the arguments when they exist; if the arguments lack a key, the
        // saved state is not consulted for it.
        if (arguments != null) {
            bridgeMac = arguments.getString(BRIDGE_KEY);
        } else if (savedInstanceState != null) {
            bridgeMac = savedInstanceState.getString(BRIDGE_KEY);
        }
        if (bridgeMac != null) {
            // The lookup may return null, which leads to the placeholder row.
            mBridge = HueUtils.getBridgeObject(hueSdk, bridgeMac);
        }

        String groupTypeString = null;
        if (arguments != null) {
            groupTypeString = arguments.getString(GROUP_TYPE_KEY);
        } else if (savedInstanceState != null) {
            groupTypeString = savedInstanceState.getString(GROUP_TYPE_KEY);
        }
        if (groupTypeString != null) {
            // The string always comes from name() in newInstance or onSaveInstanceState, so
            // valueOf receives an existing constant name.
            mGroupType = GroupType.valueOf(groupTypeString);
        }
    }

    private List<PHGroup> removeGroupsOfOtherType(List<PHGroup> groupList, GroupType groupType) {
        // The loop iterates the original list and removes from a copy, which keeps the order and
        // avoids changing the list being iterated. Groups with a null type are dropped. For
        // example, three groups of which one matches the type's name give a list of one.
        List<PHGroup> removeList = new LinkedList<>(groupList);
        for (PHGroup phGroup : groupList) {
            if ((phGroup.getType() == null) || !phGroup.getType().equals(groupType.getName())) {
                removeList.remove(phGroup);
            }
        }
        return removeList;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (mBridge != null) {
            // The MAC is saved only when a bridge was resolved; the group type is saved every
            // time.
            outState.putString(BRIDGE_KEY, mBridge.getResourceCache().getBridgeConfiguration().getMacAddress());
        }
        outState.putString(GROUP_TYPE_KEY, mGroupType.name());
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                getFragmentManager().popBackStack();
                result = true;
                break;
            case R.id.add:
                // Opens CreateGroupFragment for this bridge and type without a group model, and
                // adds it to the back stack.
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(android.R.id.content, CreateGroupFragment.newInstance(mBridge, mGroupType))
                        .addToBackStack(null)
                        .commit();
                result = true;
                break;
            case R.id.help:
                // The help text joins four localized strings with newlines, and the dialog title
                // is the type's localized name.
                String message = "";
                message += getContext().getString(R.string.help_dialog_message_groups_edit);
                message += "\n";
                message += getContext().getString(R.string.help_dialog_manage_groups_locate);
                message += "\n";
                message += getContext().getString(R.string.help_dialog_manage_lamps_delete);
                message += "\n";
                message += getContext().getString(R.string.help_dialog_manage_rooms_show_up);

                AlertDialog dialog = new AlertDialog.Builder(getActivity())
                        .setTitle(mGroupType.getName(getContext()))
                        .setMessage(message)
                        .create();
                dialog.show();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_item_add, menu);
        // Both action icons are tinted white after inflation.
        AndroidUtils.setMenuIconColorWhite(getContext(), menu.findItem(R.id.help));
        AndroidUtils.setMenuIconColorWhite(getContext(), menu.findItem(R.id.add));
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Called only when no bridge was resolved; it adds a single explanatory row.
     */
    void initEmpty() {
        PreferenceScreen screen = this.getPreferenceScreen();
        Preference emptyPref = new Preference(getPreferenceScreen().getContext());
        emptyPref.setTitle(getString(R.string.bridge_not_connected));
        emptyPref.setSummary(getString(R.string.list_cannot_be_obtained));
        screen.addPreference(emptyPref);
    }

    private void updateGroupList(PHBridge phBridge, List<PHGroup> phGroups) {
        // The list is filtered on every call, including calls from the SDK listener.
        List<PHGroup> groups = removeGroupsOfOtherType(phGroups, mGroupType);
        PreferenceScreen screen = this.getPreferenceScreen();

        // Rebuilds only when the screen is empty, nothing was rendered yet, or the filtered count
        // changed. For example, 3 rows shown and 4 matching groups in the cache cause a rebuild,
        // while 3 matching groups keep the existing rows.
        if ((screen.getPreferenceCount() <= 0) || (this.groups == null) || (this.groups.size() != groups.size())) {
            // The new list is remembered for the next size comparison.
            this.groups = groups;
            screen.removeAll();

            for (PHGroup group : groups) {
                CustomPreference customPreference = getGroupPreference(phBridge, screen, group);
                screen.addPreference(customPreference);
            }
        }
    }

    @NonNull
    private CustomPreference getGroupPreference(PHBridge phBridge, PreferenceScreen screen, PHGroup group) {
        CustomPreference customPreference = new CustomPreference(screen.getContext());
        // The model built from the group and bridge supplies the name, the icon and blink for this
        // row.
        GroupModel groupModel = new GroupModel(group, phBridge);
        // A group without a name is shown with the localized "unknown" text.
        customPreference.setTitle(groupModel.getName() == null ? getString(R.string.unknown) : groupModel.getName());

        Drawable icon = groupModel.getIcon(getContext());
        // The drawable is wrapped and mutated so that the tint stays on this copy.
        icon = DrawableCompat.wrap(icon);
        DrawableCompat.setTint(icon.mutate(), ContextCompat.getColor(getActivity(), R.color.colorImageBright));
        // Tapping the left icon calls blink on the model; the right-hand widget starts the delete
        // flow.
        customPreference.setIconLeft(icon, view -> groupModel.blink());
        customPreference.setIconRight(R.layout.preference_widget_delete, view -> deleteGroup(phBridge, group, screen, customPreference));
        // Tapping the row opens CreateGroupFragment with the existing group model, on the back
        // stack.
        customPreference.setOnPreferenceClickListener(clickedPreference -> {
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            fragmentManager.beginTransaction()
                    .replace(android.R.id.content, CreateGroupFragment.newInstance(phBridge, mGroupType, groupModel))
                    .addToBackStack(null)
                    .commit();
            return true;
        });
        return customPreference;
    }

    private void deleteGroup(PHBridge phBridge, PHGroup group, PreferenceScreen screen, CustomPreference customPreference) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.remove_group);
        builder.setMessage(R.string.this_will_delete_group_from_bridge);
        // OK sends the delete request to the bridge. The row disappears only in onSuccess, so when
        // the request fails the row stays, because onError does nothing.
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> phBridge.deleteGroup(group.getIdentifier(), new PHGroupListener() {
            @Override
            public void onCreated(PHGroup phGroup) {
            }

            @Override
            public void onReceivingGroupDetails(PHGroup phGroup) {
            }

            @Override
            public void onReceivingAllGroups(List<PHBridgeResource> list) {
            }

            @Override
            public void onSuccess() {
                // Only ROOM and LIGHT_GROUP have stored order entries; any other type loses only
                // its row, which is removed on the UI thread while the fragment is attached. The
                // screen's context stays usable after the fragment is detached.
                if (mGroupType == GroupType.ROOM) {
                    SharedPrefOrderHelper.removeRoom(screen.getContext(), new GroupModel(group, phBridge));
                } else if (mGroupType == GroupType.LIGHT_GROUP) {
                    SharedPrefOrderHelper.removeLightGroup(screen.getContext(), new GroupModel(group, phBridge));
                }
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> screen.removePreference(customPreference));
                }
            }

            @Override
            public void onError(int i, String s) {
            }

            @Override
            public void onStateUpdate(Map<String, String> map, List<PHHueError> list) {
            }
        }));
        builder.setNegativeButton(android.R.string.no, (dialog, which) -> {
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    // register SdkListener to update displayed data on incoming changes to bridge
    private void setupHueListener() {
        // A new listener object is created on each call; onPause unregisters the previous one
        // before the next resume replaces it.
        sdkListener = new PHSDKListener() {
            @Override
            public void onCacheUpdated(List<Integer> list, PHBridge phBridge) {
                // Only group cache updates of the managed bridge trigger a refresh.
                if (list.contains(PHMessageType.GROUPS_CACHE_UPDATED) && phBridge == mBridge) {
                    // Groups are read on the callback's thread, and only the screen update is
                    // posted to the UI thread.
                    List<PHGroup> entries = phBridge.getResourceCache().getAllGroups();
                    if (getActivity() != null) {
                        // Posted to the UI thread because preference views must be changed there.
                        // When the fragment is detached, when posting or when it runs,
                        // getActivity() is null and the update is dropped.
                        getActivity().runOnUiThread(() -> {
                            if (getActivity() != null) {
                                updateGroupList(phBridge, entries);
                            }
                        });
                    }
                }
            }

            @Override
            public void onAccessPointsFound(List<PHAccessPoint> list) {
            }

            @Override
            public void onAuthenticationRequired(PHAccessPoint phAccessPoint) {
            }

            @Override
            public void onBridgeConnected(PHBridge phBridge, String s) {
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

        // From this point, cache updates for the managed bridge refresh the list until onPause or
        // onDestroy unregisters the listener.
        hueSdk.getNotificationManager().registerSDKListener(sdkListener);
    }

    @Override
    public void onDestroy() {
        // remove listener, otherwise sdkListener remains registered when fragment is not displayed anymore
        if (hueSdk != null && hueSdk.getNotificationManager() != null) {
            hueSdk.getNotificationManager().unregisterSDKListener(sdkListener);
        }
        super.onDestroy();
    }
}
