/*
 * Lets the user create or edit a Hue room or light group by choosing a name, a room class shown as
 * an icon (rooms only) and a set of the bridge's lights. The factory methods store the bridge MAC,
 * the group type and an optional group id as arguments. Each time the view is built, initArguments
 * turns these into the bridge, type and group, using saved state only when there are no arguments.
 * Lights come from the bridge cache and become LightModel rows in LightAdapter, whose checkboxes
 * hold the selection. Tapping the room icon opens ChooseRoomClassFragment with this fragment as
 * target, and its result sets mGroupClass for the rebuilt view. Save fills a GroupModel, then
 * either updates it through the SDK or posts a new group over HTTP, and leaves the screen once the
 * bridge reports success.
 */
package systems.qualadex.huelight.a_preferencesView.createLGS.group;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.philips.lighting.hue.listener.PHGroupListener;
import com.philips.lighting.hue.listener.PHHTTPListener;
import com.philips.lighting.hue.sdk.PHHueSDK;
import com.philips.lighting.model.PHBridge;
import com.philips.lighting.model.PHBridgeResource;
import com.philips.lighting.model.PHGroup;
import com.philips.lighting.model.PHHueError;
import com.philips.lighting.model.PHLight;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import systems.qualadex.hueimages.HueIcons;
import systems.qualadex.huelight.R;
import systems.qualadex.huelight.a_preferencesView.createLGS.group.chooseRoom.ChooseRoomClassFragment;
import systems.qualadex.huelight.a_preferencesView.createLGS.group.chooseRoom.RoomManager;
import systems.qualadex.huelight.helper.AndroidUtils;
import systems.qualadex.huelight.helper.ScreenUtils;
import systems.qualadex.huelight.helper.SharedPrefOrderHelper;
import systems.qualadex.huelight.helper.hue.HueUtils;
import systems.qualadex.huelight.models.GroupModel;
import systems.qualadex.huelight.models.LightModel;

public class CreateGroupFragment extends Fragment {

    /**
     * The same keys serve both the fragment arguments and the saved-instance bundle, so
     * initArguments can read a value from either source with one lookup.
     */
    private static final String BRIDGE_KEY = "BRIDGE_KEY";
    private static final String GROUP_KEY = "GROUP_KEY";
    private static final String GROUP_TYPE_KEY = "GROUP_TYPE_KEY";
    private static final String GROUP_CLASS_KEY = "GROUP_CLASS_KEY";
    private static final String SELECTED_LIGHTS = "SELECTED_LIGHTS";
    /**
     * Request code passed to ChooseRoomClassFragment through setTargetFragment; onActivityResult
     * only reads results that carry it.
     */
    private static final int REQ_CODE = 1;
    /**
     * Room class that was picked or loaded. It is only written to the group for rooms, and null
     * makes the icon show the default class.
     */
    public PHGroup.PHGroupClass mGroupClass;
    private PHHueSDK hueSdk;
    private View layout;
    private PHBridge mBridge;
    private GroupModel mGroup;
    private GroupType mGroupType;
    /**
     * Kept as a field while the fragment lives, so a rebuilt view can read the previous checkbox
     * state from it.
     */
    private LightAdapter mAdapter;
    private EditText profileName;
    /**
     * Light ids read back from saved state. Null means nothing was saved, which lets the group's
     * stored lights be used instead; an empty list means no light was checked.
     */
    private ArrayList<String> restoredLightIdentifiers;

    /**
     * Stores the upper-cased bridge MAC and the type name. With no group id, the save path starts
     * from a new group.
     */
    public static CreateGroupFragment newInstance(@NonNull PHBridge bridge, @NonNull GroupType groupType) {
        CreateGroupFragment fragment = new CreateGroupFragment();
        Bundle args = new Bundle();
        args.putString(BRIDGE_KEY, bridge.getResourceCache().getBridgeConfiguration().getMacAddress().toUpperCase());
        args.putString(GROUP_TYPE_KEY, groupType.name());
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Also stores the group id, so the screen opens filled with that group's name, lights and
     * class.
     */
    public static CreateGroupFragment newInstance(@NonNull PHBridge bridge, @NonNull GroupType groupType, @NonNull GroupModel groupModel) {
        CreateGroupFragment fragment = new CreateGroupFragment();
        Bundle args = new Bundle();
        args.putString(BRIDGE_KEY, bridge.getResourceCache().getBridgeConfiguration().getMacAddress().toUpperCase());
        args.putString(GROUP_TYPE_KEY, groupType.name());
        args.putString(GROUP_KEY, groupModel.getIdentifier());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hueSdk = PHHueSDK.getInstance();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        layout = inflater.inflate(R.layout.create_group, container, false);
        setHasOptionsMenu(true);
        // Arguments must be resolved first, because the name, icon and light list below read
        // mBridge, mGroup and mGroupClass.
        initArguments(getArguments(), savedInstanceState);

        initProfileName();
        initProfileImage(mGroupClass);
        // Every cached light gets a row, in cache order; groupLights only decides which rows are
        // checked.
        List<PHLight> allLights = mBridge.getResourceCache().getAllLights();
        List<String> groupLights = null;
        // When the view is rebuilt, e.g. after the class chooser is popped, the current checkbox
        // choices are kept. Otherwise choices saved in onSaveInstanceState, even none, take
        // precedence over the group's stored lights.
        if (mAdapter != null) {
            groupLights = getSelectedLightIdentifiers(mAdapter.getLights());
        } else if (restoredLightIdentifiers != null) { // restore previously selected lights
            groupLights = restoredLightIdentifiers;
        } else if (mGroup != null) {
            groupLights = mGroup.getLightIdentifiers();
        }
        List<LightModel> lightModels = mergeIntoLightModelList(allLights, groupLights);
        initRecyclerView(lightModels);

        initDiscardButton();
        initSaveButton();
        return layout;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only stores the chosen class. The icon changes when onCreateView runs again after the
        // chooser is popped off the back stack.
        if (requestCode == REQ_CODE) { // choose new room class
            mGroupClass = (PHGroup.PHGroupClass) data.getSerializableExtra(ChooseRoomClassFragment.GROUP_CLASS);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null && getActivity() instanceof AppCompatActivity) {
            if (((AppCompatActivity) getActivity()).getSupportActionBar() != null) {
                // Any type other than ROOM, including null, gets the light-group subtitle.
                if (mGroupType == GroupType.ROOM) {
                    ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(R.string.preferences_title_manage_create_rooms);
                } else {
                    ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(R.string.preferences_title_manage_create_group);
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle savedInstanceState) {
        // Each value is saved only when set. The bridge is saved by its cached MAC so that
        // initArguments can look it up again.
        if (mBridge != null) {
            savedInstanceState.putString(BRIDGE_KEY, mBridge.getResourceCache().getBridgeConfiguration().getMacAddress());
        }
        if (mGroupType != null) {
            savedInstanceState.putString(GROUP_TYPE_KEY, mGroupType.name());
        }
        if (mGroup != null) {
            savedInstanceState.putString(GROUP_KEY, mGroup.getIdentifier());
        }
        if (mGroupClass != null) {
            savedInstanceState.putSerializable(GROUP_CLASS_KEY, mGroupClass);
        }

        // Stored as an ArrayList because that is the list type the bundle accepts. An empty
        // selection is still saved and restores as no lights checked.
        List<String> selectedLights = getSelectedLightIdentifiers(mAdapter.getLights());
        savedInstanceState.putStringArrayList(SELECTED_LIGHTS, new ArrayList<>(selectedLights));
        super.onSaveInstanceState(savedInstanceState);
    }

    private void initArguments(Bundle arguments, Bundle savedInstanceState) {
        String macAddress = null;
        // For each value, arguments are read when present and saved state only when there are no
        // arguments at all. A key missing from the chosen bundle leaves the value null.
        if (arguments != null) {
            macAddress = arguments.getString(BRIDGE_KEY);
        } else if (savedInstanceState != null) {
            macAddress = savedInstanceState.getString(BRIDGE_KEY);
        }
        if (macAddress != null) {
            mBridge = HueUtils.getBridgeObject(hueSdk, macAddress);
        }

        String groupId = null;
        if (arguments != null) {
            groupId = arguments.getString(GROUP_KEY);
        } else if (savedInstanceState != null) {
            groupId = savedInstanceState.getString(GROUP_KEY);
        }
        if (groupId != null) {
            // Looked up on mBridge, so the bridge has to be resolved before this.
            mGroup = HueUtils.getGroupObject(mBridge, groupId);
        }

        String groupType = null;
        if (arguments != null) {
            groupType = arguments.getString(GROUP_TYPE_KEY);
        } else if (savedInstanceState != null) {
            groupType = savedInstanceState.getString(GROUP_TYPE_KEY);
        }
        if (groupType != null) {
            // valueOf needs the exact constant name, which is what name() writes in the factories
            // and in onSaveInstanceState.
            mGroupType = GroupType.valueOf(groupType);
        }

        // A class already held in the field, such as one just picked in the chooser, is never
        // overwritten here. With saved state, the saved class is used even if it is null; the
        // group's own class is used only when there is no saved state.
        if (savedInstanceState != null && mGroupClass == null) {
            mGroupClass = (PHGroup.PHGroupClass) savedInstanceState.getSerializable(GROUP_CLASS_KEY);
        } else if (mGroupClass == null && mGroup != null) {
            mGroupClass = mGroup.getGroupClass();
        }

        // Set only from saved state; otherwise any earlier value of the field is kept.
        if (savedInstanceState != null) {
            restoredLightIdentifiers = savedInstanceState.getStringArrayList(SELECTED_LIGHTS);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_help, menu);
        AndroidUtils.setMenuIconColorWhite(getContext(), menu.findItem(R.id.help));
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        final int id = item.getItemId();
        switch (id) {
            // The toolbar's up arrow behaves like the back button.
            case android.R.id.home:
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                }
                break;
            case R.id.help:
                if (getActivity() != null) {
                    String message = "";
                    String title = "";
                    // Title and message stay empty strings if the type is neither ROOM nor
                    // LIGHT_GROUP.
                    if (mGroupType == GroupType.ROOM) {
                        title = getResources().getString(R.string.help_dialog_title_create_room);
                        message += getResources().getString(R.string.help_dialog_message_create_room);
                    } else if (mGroupType == GroupType.LIGHT_GROUP) {
                        title = getResources().getString(R.string.help_dialog_title_create_group);
                        message += getResources().getString(R.string.help_dialog_message_create_group);
                    }
                    new AlertDialog.Builder(getActivity())
                            .setTitle(title)
                            .setMessage(message)
                            .create()
                            .show();
                }
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    private void initProfileName() {
        profileName = (EditText) layout.findViewById(R.id.profileName);
        // Copies the group's name only into a blank field; with no group, the field stays as
        // inflated.
        if (profileName.getText().toString().trim().equalsIgnoreCase("") && mGroup != null) {
            profileName.setText(mGroup.getName());
        }
    }

    private void initProfileImage(@Nullable PHGroup.PHGroupClass groupClass) {
        final ImageView profileImage = (ImageView) layout.findViewById(R.id.profileImage);
        // Rooms get a bordered icon for their class, or for the default class when none is set;
        // light groups hide the image.
        if (isRoom() && getContext() != null) {
            setBorder(profileImage);
            if (groupClass == null) {
                profileImage.setImageDrawable(HueIcons.getIcon(getContext(), RoomManager.getDefaultGroupClass().name())); // default icon
            } else {
                profileImage.setImageDrawable(HueIcons.getIcon(getContext(), groupClass.name()));
            }
        } else {
            profileImage.setVisibility(View.INVISIBLE);
            profileImage.getLayoutParams().width = 0;  // hide the image but keep the view in the layout
        }

        // The chooser replaces the whole content view and is added to the back stack. Its result
        // returns through onActivityResult with REQ_CODE.
        profileImage.setOnClickListener(v -> {
            ChooseRoomClassFragment chooseRoomClassFragment = ChooseRoomClassFragment.newInstance();
            chooseRoomClassFragment.setTargetFragment(CreateGroupFragment.this, REQ_CODE);
            if (getActivity() != null) {
                getActivity()
                        .getSupportFragmentManager()
                        .beginTransaction()
                        .replace(android.R.id.content, chooseRoomClassFragment)
                        .addToBackStack(null)
                        .commit();
            }
        });
    }

    /**
     * Sets the view's background to a 1 dp accent-coloured outline over a transparent fill.
     * Without a context nothing changes.
     */
    void setBorder(View view) {
        if (getContext() != null) {
            GradientDrawable rectangleBorder = new GradientDrawable();
            final int backgroundColor = ContextCompat.getColor(getContext(), R.color.colorTransparent);
            final int accentColor = ContextCompat.getColor(getContext(), R.color.colorAccent);
            final float borderSizeInDP = 1;
            final int strokeSizeInPx = (int) ScreenUtils.pxFromDp(getContext(), borderSizeInDP);
            rectangleBorder.setColor(backgroundColor);
            rectangleBorder.setStroke(strokeSizeInPx, accentColor);
            view.setBackground(rectangleBorder);
        }
    }

    private void initRecyclerView(List<LightModel> lightModels) {
        RecyclerView recyclerView = (RecyclerView) layout.findViewById(R.id.recyclerView);
        // A new adapter is made on each build, and mAdapter then points to it, so save and
        // onSaveInstanceState read this list.
        mAdapter = new LightAdapter();
        recyclerView.setAdapter(mAdapter);

        // The adapter keeps this same list, so checkbox changes are written into these LightModel
        // objects.
        mAdapter.updateLights(lightModels);
    }

    private void initDiscardButton() {
        Button discardButton = (Button) layout.findViewById(R.id.discard_button);
        // Leaves through the back action without sending anything to the bridge.
        discardButton.setOnClickListener(view -> {
            if (getActivity() != null) {
                getActivity().onBackPressed();
            }
        });
    }

    // This method saves the created group to the hue hub.
    private void initSaveButton() {

        Button saveButton = (Button) layout.findViewById(R.id.save_button);
        saveButton.setOnClickListener(view -> {

            // onCreated and onSuccess react the same way: the stored order list for this type is
            // updated, then the screen is left.
            PHGroupListener groupListener = new PHGroupListener() {

                @Override
                public void onCreated(PHGroup phGroup) {
                    if (mGroupType == GroupType.ROOM) {
                        SharedPrefOrderHelper.addRoomList(getContext(), mBridge);
                    } else if (mGroupType == GroupType.LIGHT_GROUP) {
                        SharedPrefOrderHelper.addGroupList(getContext(), mBridge);
                    }
                    if (getActivity() != null) {
                        // Posted with runOnUiThread so the navigation runs on the main thread,
                        // whichever thread calls this listener.
                        getActivity().runOnUiThread(() -> getActivity().onBackPressed());
                    }
                }

                @Override
                public void onSuccess() {
                    if (mGroupType == GroupType.ROOM) {
                        SharedPrefOrderHelper.addRoomList(getContext(), mBridge);
                    } else if (mGroupType == GroupType.LIGHT_GROUP) {
                        SharedPrefOrderHelper.addGroupList(getContext(), mBridge);
                    }
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> getActivity().onBackPressed());
                    }
                }

                @Override
                public void onReceivingGroupDetails(PHGroup phGroup) {
                }

                @Override
                public void onStateUpdate(Map<String, String> map, List<PHHueError> list) {
                }

                @Override
                public void onReceivingAllGroups(List<PHBridgeResource> list) {
                }

                @Override
                public void onError(int i, String string) {
                    // Every error, whatever its code or text, is shown as the same message about a
                    // light belonging to only one room.
                    final String message = getString(R.string.lights_can_only_be_linked_to_one_room);
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show());
                    }
                }

            };

            String name = profileName.getText().toString().trim();
            // A blank name only shows a hint, and nothing is saved.
            if (name.isEmpty() && getActivity() != null) {
                getActivity().runOnUiThread(() -> Toast.makeText(getActivity(), R.string.enter_name, Toast.LENGTH_LONG).show());

            } else {

                // Selected ids are read from the adapter rows in list order.
                List<String> lightIdentifiers = getSelectedLightIdentifiers(mAdapter.getLights());

                // With no group loaded, a new model wraps a fresh PHGroup. After the first save
                // mGroup stays set, so a second tap reuses this model.
                if (mGroup == null) {
                    PHGroup group = new PHGroup(name, "");
                    mGroup = new GroupModel(group, mBridge);
                }

                mGroup.setName(name);
                mGroup.setLightIdentifiers(lightIdentifiers);

                // Only rooms get a class. A null mGroupClass is stored as it is, and createGroup
                // then leaves out the class field.
                if (isRoom()) {
                    mGroup.setType(GroupType.ROOM.getName());
                    mGroup.setGroupClass(mGroupClass);
                } else {
                    mGroup.setType(GroupType.LIGHT_GROUP.getName());
                }

                // Groups already present in the bridge cache go through the SDK's updateGroup; all
                // others are created by the raw POST in createGroup.
                if (groupExistsOnBridge(mBridge, mGroup)) {
                    mBridge.updateGroup(mGroup, groupListener);
                } else {
                    createGroup(mGroup, groupListener);
                }

            }
        });
    }

    /**
     * Creates the group by posting JSON to the bridge's groups endpoint, using the cached IP and
     * username, then parses the reply itself and reports to the listener.
     */
    private void createGroup(GroupModel group, PHGroupListener listener) {
        String username = mBridge.getResourceCache().getBridgeConfiguration().getUsername();
        String bridgeIpAddress = mBridge.getResourceCache().getBridgeConfiguration().getIpAddress();

        // The light ids are read back from the model through getAllLights.
        JsonArray lightIds = new JsonArray();
        List<? extends PHLight> allLights = group.getAllLights();
        for (PHLight light : allLights) {
            lightIds.add(light.getIdentifier());
        }

        // Body example for a light group: {"name":"Desk","type":"LightGroup","lights":["1","3"]}.
        // The class is added only when the group has one.
        JsonObject data = new JsonObject();
        data.addProperty("name", group.getName());
        data.addProperty("type", group.getType());
        if (group.getGroupClass() != null) {
            data.addProperty("class", group.getGroupClass().getValue());
        }
        data.add("lights", lightIds);

        PHHTTPListener httpListener = new PHHTTPListener() {
            @Override
            synchronized public void onHTTPResponse(String response) {
                try {
                    // clean result
                    String result = response.replaceAll("\\n", "");  // remove line breaks
                    JsonElement jsonElement = new JsonParser().parse(result);
                    JsonArray jsonArray = jsonElement.getAsJsonArray();

                    // The reply is an array of result objects: one with success carries the new
                    // id, and one with error carries a type code and a description. For example,
                    // [{"success":{"id":"7"}}] calls onCreated with the cached group whose id is
                    // "7", or with null if the cache does not hold it yet.
                    for (int i = 0; i < jsonArray.size(); i++) {

                        JsonElement jsonResult = jsonArray.get(i);
                        if (jsonResult.isJsonObject()) {
                            JsonObject jsonResultObj = jsonResult.getAsJsonObject();

                            if (jsonResultObj.has("success")) {
                                JsonElement successElement = jsonResultObj.get("success");
                                String groupId = successElement.getAsJsonObject().get("id").getAsString();
                                listener.onCreated(getGroup(groupId));
                            }
                            if (jsonResultObj.has("error")) {
                                JsonElement errorElement = jsonResultObj.get("error");
                                JsonObject errorObject = errorElement.getAsJsonObject();
                                String errorCode = errorObject.get("type").getAsString();
                                String errorMessage = errorObject.get("description").getAsString();
                                // The error type is parsed as an int; a non-numeric type throws
                                // and ends up in the catch below.
                                listener.onError(Integer.parseInt(errorCode), errorMessage);
                            }
                        }
                    }
                } catch (Exception e) {
                    // A reply that is not an array, or any parse failure, is only logged, and the
                    // listener gets no further calls for that reply.
                    e.printStackTrace();
                }
            }
        };
        mBridge.doHTTPPost("http://" + bridgeIpAddress + "/api/" + username + "/groups", data.toString(), httpListener);

    }

    /**
     * Linear search of the cached groups by exact id; returns null when nothing matches.
     */
    private PHGroup getGroup(String identifier) {
        List<PHGroup> allGroups = mBridge.getResourceCache().getAllGroups();
        PHGroup group = null;
        for (PHGroup phGroup : allGroups) {
            if (phGroup.getIdentifier().equals(identifier)) {
                group = phGroup;
                break;
            }
        }
        return group;
    }

    private boolean isRoom() {
        // Counts as a room when the type is ROOM or when the loaded group's type string equals
        // "Room".
        return (mGroupType != null && mGroupType == GroupType.ROOM) || (mGroup != null && mGroup.getType() != null && mGroup.getType().equals(GroupType.ROOM.getName()));
    }

    /**
     * Example: cached lights 1, 2 and 3 with groupItems ["2"] give three models, with only light 2
     * selected. Null groupItems leaves every light unselected.
     */
    private List<LightModel> mergeIntoLightModelList(@NonNull List<PHLight> allLights, @Nullable List<String> groupItems) {
        if (groupItems == null) {
            groupItems = new LinkedList<>();
        }
        List<LightModel> lightModels = new LinkedList<>();
        for (PHLight light : allLights) {
            boolean isSelected = false;
            if (groupItems.contains(light.getIdentifier())) {
                isSelected = true;
            }
            LightModel lightModel = new LightModel(light, mBridge);
            lightModel.setSelected(isSelected);
            lightModels.add(lightModel);
        }
        return lightModels;
    }

    /**
     * Keeps adapter order; an empty result means no light is checked.
     */
    private List<String> getSelectedLightIdentifiers(List<LightModel> allLights) {
        List<String> identifiers = new LinkedList<>();
        for (LightModel light : allLights) {
            if (light.isSelected()) {
                identifiers.add(light.getIdentifier());
            }
        }
        return identifiers;
    }

    /**
     * Matches ids case-insensitively against the cache only, without a fresh query to the bridge.
     */
    private boolean groupExistsOnBridge(PHBridge bridge, PHGroup groupToFind) {
        List<PHGroup> allGroups = bridge.getResourceCache().getAllGroups();
        // check if group exists
        for (PHGroup group : allGroups) {
            if (group.getIdentifier().equalsIgnoreCase(groupToFind.getIdentifier())) {
                return true;
            }
        }
        return false;
    }

}
