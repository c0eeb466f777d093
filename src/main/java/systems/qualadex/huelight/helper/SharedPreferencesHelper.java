/*
 * Stores app settings and known bridges in two places. Single values such as flags, the
 * pro-version expiration time and the install's unique id live in the default shared preferences.
 * Each bridge is kept in a separate private file under its upper-cased MAC address, as a JSON
 * string with ip, name and model id. Bridges saved in an older layout, with ip and name as two
 * default-preference keys and no MAC, are moved into the bridges file under a placeholder MAC
 * whenever the list is read. That placeholder entry is removed once a bridge with the same ip and
 * name is added under a real MAC.
 */
package systems.qualadex.huelight.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.v7.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import systems.qualadex.huelight.R;
import systems.qualadex.huelight.models.HueLightBridge;

public class SharedPreferencesHelper {

    private static final String BRIDGES_PREFERENCES_FILE_NAME = "philips_hue_bridges";
    /**
     * These are the property names inside each bridge's JSON value; getHueBridges ignores entries
     * lacking any of them.
     */
    private static final String JSON_KEY_IP = "ip";
    private static final String JSON_KEY_NAME = "name";
    private static final String JSON_KEY_MODEL_ID = "modelid";

    public static final String EXPIRATION_DATE_OF_PRO_VERSION = "systems.qualadex.huelight.expiration_date_of_pro_version";

    /**
     * Keys of the older single-bridge layout, read and removed only by the migration.
     */
    private static final String HUE_IP = "systems.qualadex.huelight.hue_ip";
    private static final String HUE_NAME = "systems.qualadex.huelight.hue_name";
    private static final String SKIP_CONNECTION_INTRO = "systems.qualadex.huelight.skip_connect_intro";
    /**
     * Holds the random id created by getUniqueId, which also names this install's node in the
     * database paths.
     */
    private static final String UNIQUE_ID = "systems.qualadex.huelight.unique_id";
    private static final String INTRO_SHOWN = "intro_shown";
    private static final String IS_PAGER_START_UP = "is_pager_start_up";

    // Moves a bridge stored in the old single-bridge format into the bridges file
    private static void mergeBridgeDataIntoNewPattern(Context context) {

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        String ip = sharedPref.getString(HUE_IP, null);
        String name = sharedPref.getString(HUE_NAME, null);

        // Runs only when both old values exist. The bridge is stored under the placeholder MAC
        // with the default model id, and removing the old keys makes the migration run only once.
        if (ip != null && name != null) {
            addHueBridge(context, new HueLightBridge("Unknown Mac".toUpperCase(), ip, name, HueLightBridge.defaultModelId));
            sharedPref.edit().remove(HUE_IP).remove(HUE_NAME).apply();
        }
    }

    /**
     * Deletes the placeholder entry only when its ip and name both equal the given ones. Example:
     * a placeholder with ip A and name B is removed when adding ip A with name B, but kept when
     * adding ip A with name C.
     */
    private static void removeIfOldVersionExistsWithoutMac(Context context, String ip, String name) {
        SharedPreferences sharedPref = context.getSharedPreferences(BRIDGES_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        String existingBridgeConfig = sharedPref.getString("Unknown Mac".toUpperCase(), null);
        if (existingBridgeConfig != null) {
            Gson gson = new Gson();
            JsonObject existingBridgeData = gson.fromJson(existingBridgeConfig, JsonObject.class);

            String existingIp = existingBridgeData.get(JSON_KEY_IP).getAsString();
            String existingName = existingBridgeData.get(JSON_KEY_NAME).getAsString();

            if (existingIp.equals(ip) && existingName.equals(name)) {
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.remove("Unknown Mac".toUpperCase());
                editor.apply();
            }
        }
    }

    public static void addHueBridge(Context context, HueLightBridge bridge) {
        // This runs first so a bridge now known by its real MAC replaces its migrated placeholder
        // entry instead of being stored twice.
        removeIfOldVersionExistsWithoutMac(context, bridge.getIpAddress(), bridge.getUsername());

        // The existing entry is read before writing, because the entry below overwrites it and its
        // model id would otherwise be lost.
        HueLightBridge existingBridge = getBridge(context, bridge.getMacAddress());

        JsonObject jo = new JsonObject();
        jo.addProperty(JSON_KEY_IP, bridge.getIpAddress());
        jo.addProperty(JSON_KEY_NAME, bridge.getUsername());
        // Any model id other than the default one from the caller always wins.
        if (!bridge.getModelId().equals(HueLightBridge.defaultModelId)) {
            jo.addProperty(JSON_KEY_MODEL_ID, bridge.getModelId());
        }
        else if (existingBridge != null && !existingBridge.getModelId().equals(HueLightBridge.defaultModelId)) {
            // Keep a known model id instead of overwriting it with the default one
            jo.addProperty(JSON_KEY_MODEL_ID, existingBridge.getModelId());
        }
        else{
            jo.addProperty(JSON_KEY_MODEL_ID, HueLightBridge.defaultModelId);
        }
        SharedPreferences sharedPref = context.getSharedPreferences(BRIDGES_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        // Keys are upper-cased, so "ab:cd" and "AB:CD" address the same entry; getBridge
        // upper-cases its lookup the same way.
        editor.putString(bridge.getMacAddress().toUpperCase(), jo.toString());
        editor.apply();
    }

    public static void deleteHueBridge(Context context, String mac){
        SharedPreferences sharedPref = context.getSharedPreferences(BRIDGES_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        // Migrates old bridge data before removing
        getHueBridges(context);
        // mac is upper-cased to match the key written by addHueBridge.
        editor.remove(mac.toUpperCase());
        editor.apply();
    }

    public static List<HueLightBridge> getHueBridges(@NonNull Context context) {
        // Every read first runs the migration, so callers always see an old-layout bridge in the
        // list.
        mergeBridgeDataIntoNewPattern(context);

        SharedPreferences sharedPref = context.getSharedPreferences(BRIDGES_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        List<HueLightBridge> bridges = new LinkedList<>();

        for (Map.Entry<String, ?> e : sharedPref.getAll().entrySet()) {
            // Non-string values are skipped, and entries missing ip, name or model id are left out
            // of the list.
            if (e.getValue() instanceof String) {
                Gson gson = new Gson();
                JsonObject bridgeData = gson.fromJson((String) e.getValue(), JsonObject.class);
                if (bridgeData.has(JSON_KEY_IP) && bridgeData.has(JSON_KEY_NAME) && bridgeData.has(JSON_KEY_MODEL_ID)) {
                    HueLightBridge bridge = new HueLightBridge();
                    bridge.setIpAddress(bridgeData.get(JSON_KEY_IP).getAsString());
                    bridge.setUsername(bridgeData.get(JSON_KEY_NAME).getAsString());
                    bridge.setModelId(bridgeData.get(JSON_KEY_MODEL_ID).getAsString());
                    // The MAC comes from the key, so returned bridges carry it upper-cased.
                    bridge.setMacAddress(e.getKey());
                    bridges.add(bridge);
                }

            }
        }
        return bridges;
    }

    private static HueLightBridge getBridge(Context context, String macAddress) {
        HueLightBridge bridgeObject = null;

        SharedPreferences sharedPref = context.getSharedPreferences(BRIDGES_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        // Returns null when no entry exists for the MAC; a present entry must hold all three JSON
        // properties.
        String bridge = sharedPref.getString(macAddress.toUpperCase(), null);
        if (bridge != null) {
            Gson gson = new Gson();
            JsonObject bridgeData = gson.fromJson(bridge, JsonObject.class);

            bridgeObject = new HueLightBridge();
            bridgeObject.setIpAddress(bridgeData.get(JSON_KEY_IP).getAsString());
            bridgeObject.setUsername(bridgeData.get(JSON_KEY_NAME).getAsString());
            bridgeObject.setModelId(bridgeData.get(JSON_KEY_MODEL_ID).getAsString());
            // The MAC is set as passed in, not upper-cased.
            bridgeObject.setMacAddress(macAddress);
        }

        return bridgeObject;
    }

    public static void setSkipConnectionIntro(Context context, boolean skip) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(SKIP_CONNECTION_INTRO, skip).apply();
    }

    public static boolean isSkipConnectionIntro(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(SKIP_CONNECTION_INTRO, false);
    }

    public static void setExpirationDateOfProVersion(Context context, long expirationDate) {
        PreferenceManager
                .getDefaultSharedPreferences(context)
                .edit()
                .putLong(EXPIRATION_DATE_OF_PRO_VERSION, expirationDate)
                .apply();
    }

    public static long getStartDateOfProVersion(Context context) {
        // Reads the same key that setExpirationDateOfProVersion writes, returning 0 when none was
        // stored.
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(EXPIRATION_DATE_OF_PRO_VERSION, 0);
    }

    public static boolean bridgeCredentialExist(Context context) {
        // Going through getHueBridges also migrates an old-layout bridge, so a bridge saved that
        // way counts as existing.
        List<HueLightBridge> bridges = getHueBridges(context);
        return bridges.size() != 0;
    }

    public static boolean turnLightOnWhenSelected(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // The preference key comes from a string resource, and an unset value reads as false.
        String strTurnLightOnWhenSelected = context.getString(R.string.preferences_key_turn_light_on_when_selected);
        return sharedPref.getBoolean(strTurnLightOnWhenSelected, false);
    }

    public static boolean autoSelectLightsOnStartup(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        String strAutoSelectLights = context.getString(R.string.preferences_key_auto_select_lights_when_app_launches);
        return sharedPref.getBoolean(strAutoSelectLights, false);
    }

    public static String getUniqueId(Context context) {
        // The first call stores a new random UUID; apply makes it visible to the read below at
        // once, so the same id is returned on every later call.
        if (PreferenceManager.getDefaultSharedPreferences(context).getString(UNIQUE_ID, null) == null) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString(UNIQUE_ID, UUID.randomUUID().toString()).apply();
        }
        return PreferenceManager.getDefaultSharedPreferences(context).getString(UNIQUE_ID, null);
    }

    public static boolean wasIntroShown(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // This reads false until setIntroShown stores true.
        return sharedPref.getBoolean(INTRO_SHOWN, false);
    }

    public static void setIntroShown(Context context, boolean introShown){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPref.edit().putBoolean(INTRO_SHOWN, introShown).apply();
    }

    public static void setIsPagerStartUp(Context context, boolean isStartUp){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPref.edit().putBoolean(IS_PAGER_START_UP, isStartUp).apply();
    }

    // Returns the flag once and resets it
    public static boolean isPagerStartUp(Context context){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        boolean isStartUp = sharedPref.getBoolean(IS_PAGER_START_UP, false);
        // After the reset, a second call returns false until setIsPagerStartUp sets the flag
        // again.
        sharedPref.edit().putBoolean(IS_PAGER_START_UP, false).apply();

        return isStartUp;
    }
}
