/*
 * Keeps the user's ordering of lights, light groups and rooms in a private preferences file, as
 * one JSON string per kind. The add methods read the current items from the bridge SDK's resource
 * cache, merge them into the stored list without moving known items, and write the result back.
 * The get methods parse the stored JSON into model lists. The remove methods read a list, drop one
 * model and rewrite it. Stored lists use position keys, so reading back yields the same order that
 * was written.
 */
package systems.qualadex.huelight.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.philips.lighting.model.PHBridge;
import com.philips.lighting.model.PHGroup;
import com.philips.lighting.model.PHLight;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import systems.qualadex.huelight.a_preferencesView.createLGS.group.GroupType;
import systems.qualadex.huelight.models.GroupModel;
import systems.qualadex.huelight.models.ILGSModel;
import systems.qualadex.huelight.models.LightModel;

public class SharedPrefOrderHelper {

    /**
     * All three lists share this file, and each key below holds one JSON object string.
     */
    private static final String LGS_PREFERENCES_FILE_NAME = "philips_hue_lgs";
    private static final String ALL_LAMPS = "all_lamps_key";
    private static final String ALL_ROOMS = "all_rooms_key";
    private static final String ALL_GROUPS = "all_groups_key";

    public static void addLightList(Context context, PHBridge bridge) {
        List<LightModel> newLights = new LinkedList<>();
        for (PHLight light : bridge.getResourceCache().getAllLights()) {
            newLights.add(new LightModel(light, bridge));
        }

        // Known lights keep their stored position and only take the bridge's current name, while
        // lights new to the list are appended at the end. Matching uses the model's equals through
        // contains and indexOf. Stored lights missing from the bridge are kept.
        List<LightModel> orderedLights = getLightList(context);
        for(LightModel newLight : newLights){
            if(orderedLights.contains(newLight)){
                orderedLights.get(orderedLights.indexOf(newLight)).setName(newLight.getName());
            }
            else{
                orderedLights.add(newLight);
            }
        }
        setLightList(context, orderedLights);
    }

    public static void addGroupList(Context context, PHBridge bridge) {
        List<GroupModel> newGroups = new LinkedList<>();
        for (PHGroup group : bridge.getResourceCache().getAllGroups()) {
            // Only groups whose type equals the light-group name are taken; groups with no type
            // are skipped.
            if (group.getType() != null && group.getType().equals(GroupType.LIGHT_GROUP.getName())) {
                newGroups.add(new GroupModel(group, bridge));
            }
        }

        List<GroupModel> orderedGroups = getGroupList(context);
        ArrayList<GroupModel> mergedGroups = new ArrayList<>(orderedGroups);
        for (GroupModel newGroup : newGroups) {
            // Unlike lights, a matched group is replaced as a whole by the fresh model while
            // keeping its index.
            int index = mergedGroups.indexOf(newGroup);
            if (index == -1) {
                mergedGroups.add(newGroup);
            } else {
                mergedGroups.set(index, newGroup);
            }
        }
        setGroupLists(context, mergedGroups);
    }

    public static void addRoomList(Context context, PHBridge bridge) {
        List<GroupModel> newRooms = new LinkedList<>();
        for (PHGroup room : bridge.getResourceCache().getAllGroups()) {
            if (room.getType() != null && room.getType().equals(GroupType.ROOM.getName())) {
                newRooms.add(new GroupModel(room, bridge));
            }
        }

        List<GroupModel> orderedRooms = getRoomList(context);
        ArrayList<GroupModel> mergedRooms = new ArrayList<>(orderedRooms);
        for (GroupModel newRoom : newRooms) {
            int index = mergedRooms.indexOf(newRoom);
            if (index == -1) {
                mergedRooms.add(newRoom);
            } else {
                mergedRooms.set(index, newRoom);
            }
        }
        // setGroupLists splits by type, so when the list holds only rooms, only the rooms key is
        // written.
        setGroupLists(context, mergedRooms);
    }

    public static void setLightList(Context context, List<LightModel> lgsModels) {
        setLGSList(context, lgsModels, ALL_LAMPS);
    }

    public static void setGroupLists(Context context, List<GroupModel> lgsModels) {
        List<GroupModel> groups = new LinkedList<>();
        List<GroupModel> rooms = new LinkedList<>();
        for (GroupModel group : lgsModels) {
            // Models of any other type are dropped, and getType() must not return null here.
            if (group.getType().equals(GroupType.LIGHT_GROUP.getName())) {
                groups.add(group);
            } else if (group.getType().equals(GroupType.ROOM.getName())) {
                rooms.add(group);
            }
        }

        // An empty partition writes nothing, so the stored list for that kind stays as it was;
        // this lets addRoomList and addGroupList share this method.
        if (groups.size() != 0) {
            setLGSList(context, groups, ALL_GROUPS);
        }
        if (rooms.size() != 0) {
            setLGSList(context, rooms, ALL_ROOMS);
        }
    }


    // Stores the list as a JSON object keyed by position to keep the order
    private static <T extends ILGSModel> void setLGSList(Context context, List<T> lgsModels, String lgsKey) {
        JsonObject list = new JsonObject();
        int i = 0;
        for (T lgsModel : lgsModels) {
            JsonElement json = lgsModel.toJson();
            // Example: three models are stored as {"0":…,"1":…,"2":…}.
            list.add(Integer.toString(i), json);
            i++;
        }

        SharedPreferences sharedPref = context.getSharedPreferences(LGS_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(lgsKey, list.toString());
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a following get already sees the new list.
        editor.apply();

    }

    public static void removeLight(Context context, LightModel lgsModel) {
        List<LightModel> list = getLightList(context);
        // Removal relies on the model's equals; a model not in the list leaves it unchanged, but
        // the list is still rewritten.
        list.remove(lgsModel);
        setLightList(context, list);
    }

    public static void removeRoom(Context context, GroupModel groupModel) {
        List<GroupModel> list = getRoomList(context);
        list.remove(groupModel);
        // This goes directly through setLGSList, so removing the last room stores an empty object
        // instead of being skipped as setGroupLists would.
        setLGSList(context, list, ALL_ROOMS);
    }

    public static void removeLightGroup(Context context, GroupModel groupModel) {
        List<GroupModel> list = getGroupList(context);
        list.remove(groupModel);
        setLGSList(context, list, ALL_GROUPS);
    }

    public static List<LightModel> getLightList(Context context) {
        Set<Map.Entry<String, JsonElement>> entrySet = getLGSList(context, ALL_LAMPS);

        List<LightModel> lgsList = new LinkedList<>();
        for (Map.Entry<String, JsonElement> entry : entrySet) {
            // The order comes from the entry order of the parsed object, which follows the
            // position keys as written.
            lgsList.add(LightModel.fromJson(entry.getValue()));
        }
        return lgsList;
    }

    public static List<GroupModel> getGroupList(Context context) {
        Set<Map.Entry<String, JsonElement>> entrySet = getLGSList(context, ALL_GROUPS);

        List<GroupModel> lgsList = new LinkedList<>();
        for (Map.Entry<String, JsonElement> entry : entrySet) {
            lgsList.add(GroupModel.fromJson(entry.getValue()));
        }
        return lgsList;
    }

    public static List<GroupModel> getRoomList(Context context) {
        Set<Map.Entry<String, JsonElement>> entrySet = getLGSList(context, ALL_ROOMS);

        List<GroupModel> lgsList = new LinkedList<>();
        for (Map.Entry<String, JsonElement> entry : entrySet) {
            lgsList.add(GroupModel.fromJson(entry.getValue()));
        }
        return lgsList;
    }

    @NonNull
    private static Set<Map.Entry<String, JsonElement>> getLGSList(Context context, String lgsKey) {
        SharedPreferences sharedPref = context.getSharedPreferences(LGS_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        String lgsStrings = sharedPref.getString(lgsKey, null);
        Set<Map.Entry<String, JsonElement>> set;
        // A key never written yields an empty set, so the get methods return an empty list rather
        // than null.
        if (lgsStrings == null) {
            set = new HashSet<>();
        } else {
            Gson gson = new Gson();
            JsonObject jsonList = gson.fromJson(lgsStrings, JsonObject.class);
            set = jsonList.entrySet();
        }
        return set;
    }
}
