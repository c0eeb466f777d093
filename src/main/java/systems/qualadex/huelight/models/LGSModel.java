/*
 * Compact stored record of an item: its global id, selected flag and icon key, kept as a JSON
 * string under the three key constants. All constructors and toJson are private. Outside code
 * reaches this class only through the two static converters, which parse stored strings into
 * records and serialize records back. Both converters return null for a null list rather than an
 * empty one.
 */
package systems.qualadex.huelight.models;

import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;

//LGS -> LightGroupScene
public class LGSModel<T extends ILGSModel> {

    public static final String JSON_KEY_ID = "LightId";
    public static final String JSON_KEY_SELECTED = "Selected";
    public static final String JSON_KEY_ICON = "icon";
    private boolean selected;
    private String globalId;
    private String iconId = "";

    private LGSModel(String json) {
        // All three keys must be present. For a missing key, get returns null and the following
        // getAs call throws a NullPointerException.
        JsonObject lightData = new Gson().fromJson(json, JsonObject.class);
        globalId = lightData.get(JSON_KEY_ID).getAsString();
        selected = lightData.get(JSON_KEY_SELECTED).getAsBoolean();
        iconId = lightData.get(JSON_KEY_ICON).getAsString();
    }

    private LGSModel(String globalId, boolean selected) {
        // The icon key stays empty with this constructor.
        this.globalId = globalId;
        this.selected = selected;
    }

    private LGSModel(T lightModel) {
        this.globalId = lightModel.getGlobalUniqueId();
        this.selected = lightModel.isSelected();
        this.iconId = lightModel.getIconString();
    }

    private String toJson() {
        JsonObject lightData = new JsonObject();
        lightData.addProperty(JSON_KEY_ID, globalId);
        lightData.addProperty(JSON_KEY_SELECTED, selected);
        lightData.addProperty(JSON_KEY_ICON, iconId);
        // Produces, for example, {"LightId":"M_3","Selected":true,"icon":"x"}, which the String
        // constructor reads back.
        return lightData.toString();
    }

    @Nullable
    public static ArrayList<LGSModel> stringListToArrayList(ArrayList<String> lastKnownSelectedLights) {
        ArrayList<LGSModel> lastKnownSelected = null;
        if (lastKnownSelectedLights != null) {
            lastKnownSelected = new ArrayList<>();
            for (String s : lastKnownSelectedLights) {
                // Each string is parsed on its own. One malformed entry throws and aborts the
                // whole conversion.
                LGSModel liteLightModel = new LGSModel(s);
                lastKnownSelected.add(liteLightModel);
            }
        }
        return lastKnownSelected;
    }

    @Nullable
    public static ArrayList<String> arrayListToStringList(ArrayList<LGSModel> lastKnownSelectedLights) {
        ArrayList<String> lastKnownSelected = null;
        if (lastKnownSelectedLights != null) {
            lastKnownSelected = new ArrayList<>();
            for (LGSModel liteLightModel : lastKnownSelectedLights) {
                lastKnownSelected.add(liteLightModel.toJson());
            }
        }
        return lastKnownSelected;
    }
}
