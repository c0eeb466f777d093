/*
 * Wraps an SDK group together with the bridge it came from, so the app can show it, select it,
 * store it as JSON and control its lights. The constructor copies the group and derives a global
 * id from the bridge MAC and group id, and an icon key from the group class. Queries such as
 * getAllLights, isOn and getLastKnownHueColor read the bridge's resource cache again on each call
 * and wrap matches in new LightModel objects. Commands such as toggleOn, setLightState and blink
 * send a light state for the whole group through the bridge.
 */
package systems.qualadex.huelight.models;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.philips.lighting.model.PHBridge;
import com.philips.lighting.model.PHGroup;
import com.philips.lighting.model.PHLight;
import com.philips.lighting.model.PHLightState;

import java.util.ArrayList;
import java.util.List;

import systems.qualadex.hueimages.HueIcons;
import systems.qualadex.huelight.HueColor;
import systems.qualadex.huelight.R;
import systems.qualadex.huelight.a_preferencesView.createLGS.group.GroupType;

public class GroupModel extends PHGroup implements ILGSModel {
    /**
     * Transient, so Gson leaves the bridge out of toJson. A model rebuilt by fromJson has no
     * bridge, and the bridge-backed methods cannot run on it. bridgeMac is a separate, serialized
     * field, so the MAC survives the JSON round trip.
     */
    private final transient PHBridge bridge;
    private boolean selected = false;
    private String globalId = "";
    private String iconId = "";
    private final String bridgeMac;

    public GroupModel(PHGroup group, PHBridge bridge) {
        super(group);
        this.setGroupClass(group.getGroupClass());
        this.setType(group.getType());
        final String bridgeMac = bridge.getResourceCache().getBridgeConfiguration().getMacAddress();
        final String groupId = this.getIdentifier();
        // For a bridge MAC M and group id 3 the id is "M_3", which keeps groups with the same id
        // on different bridges apart.
        globalId = bridgeMac + "_" + groupId;
        // A group without a class keeps an empty icon key.
        if(this.getGroupClass() != null) {
            iconId = this.getGroupClass().name();
        }
        this.bridge = bridge;
        this.bridgeMac = bridge.getResourceCache().getBridgeConfiguration().getMacAddress();
    }

    @Override
    public String getGlobalUniqueId() {
        return globalId;
    }

    @Override
    public String getBridgeMac() {
        return bridgeMac;
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    @Override
    public String getIconString() {
        return iconId;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public HueColor getLastKnownHueColor() {
        HueColor hueColor = new HueColor();
        List<LightModel> allLights = this.getAllLights();
        if (!allLights.isEmpty()) {
            // The first light's last known state stands for the color of the whole group. With no
            // lights, the default HueColor is returned.
            PHLightState lastKnownLightState = allLights.get(0).getLastKnownLightState();

            // Missing hue, saturation or brightness values are passed as 0.
            hueColor.setPhilipsColor(lastKnownLightState.getHue() != null ? lastKnownLightState.getHue() : 0, lastKnownLightState.getSaturation() != null ? lastKnownLightState.getSaturation() : 0, lastKnownLightState.getBrightness() != null ? lastKnownLightState.getBrightness() : 0);
        }
        return hueColor;
    }

    public List<LightModel> getAllLights() {
        List<String> lightIds = getLightIdentifiers();
        List<LightModel> allLightsOfGroup = new ArrayList<>();
        // Walks every light in the cache against every id in the group. The result follows the
        // cache order, and an id listed twice adds that light twice.
        List<PHLight> allLights = bridge.getResourceCache().getAllLights();
        for (PHLight light : allLights) {
            for(String lightId : lightIds) {
                if(light.getIdentifier().equals(lightId)) {
                    allLightsOfGroup.add(new LightModel(light, bridge));
                }
            }
        }
        return allLightsOfGroup;
    }

    public void turnOn() {
        toggleOn(true);
    }


    public void turnOff() {
        toggleOn(false);
    }

    public void toggleOn(boolean on) {
        PHLightState lightState = new PHLightState();
        lightState.setOn(on);
        // The state carries only the on flag, so other attributes are not sent.
        bridge.setLightStateForGroup(getIdentifier(), lightState);
    }

    /**
     * True only when the group has at least one light and every light's last known state is on.
     */
    public boolean isOn() {
        boolean allLampsOn = true;
        final List<LightModel> allLamps = getAllLights();
        for (LightModel light : allLamps) {
            if(! light.getLastKnownLightState().isOn()) {
                allLampsOn = false;
            }
        }
        if(allLamps.size() == 0) {
            allLampsOn = false;
        }
        return allLampsOn;
    }

    @Override
    public Drawable getIcon(Context context) {
        Drawable icon;
        // getType is overridden below and never returns null, so these comparisons cannot fail on
        // a null type.
        if(getType().equals(GroupType.LIGHT_GROUP.getName())) {
            icon = ContextCompat.getDrawable(context, R.drawable.ic_hue_group);
        } else if(getType().equals(GroupType.ROOM.getName())) {
            // An empty name is passed to the icon lookup when the room has no group class.
            String groupClassName = "";

            if(this.getGroupClass() != null) {
                groupClassName = this.getGroupClass().name();
            }
            icon = HueIcons.getIcon(context, groupClassName);
        } else {
            icon = HueIcons.getIcon(context, "default");
        }
        return icon;
    }

    public void setLightState(PHLightState lightState) {
        bridge.setLightStateForGroup(getIdentifier(), lightState);
    }

    @Override
    public String getType() {
        // A null type is reported as a light group, which drives both getIcon and equals.
        return super.getType() == null ? GroupType.LIGHT_GROUP.getName() : super.getType();
    }

    public boolean isTheOnlyOneSelected() {
        if(this.isSelected()) {
            final List<GroupModel> allGroupModels = getAllGroupModels();
            for (GroupModel groupModel : allGroupModels) {
                // Other models are matched by group identifier, not by global id.
                if (groupModel.isSelected() && !groupModel.getIdentifier().equals(this.getIdentifier()))
                    return false;
            }
            return true;
        }
        return false;
    }

    public List<GroupModel> getAllGroupModels() {
        final List<GroupModel> allGroupModels = new ArrayList<>();
        final List<PHGroup> allPhGroups = bridge.getResourceCache().getAllGroups();
        for(PHGroup phGroup : allPhGroups) {
            allGroupModels.add(new GroupModel(phGroup, bridge));
        }
        return allGroupModels;
    }

    @Override
    public JsonElement toJson() {

        // Gson serializes all non-transient fields, both the inherited ones and the selection, id
        // and MAC fields.
        return new Gson().toJsonTree(this);
    }

    public static GroupModel fromJson(String json) {

        return new Gson().fromJson(json, GroupModel.class);
    }

    public static GroupModel fromJson(JsonElement jsonElement) {

        return new Gson().fromJson(jsonElement, GroupModel.class);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        GroupModel other = (GroupModel) obj;
        // Equality needs matching model ids and types, then matching global ids. Because getType
        // never returns null, the global-id check is reached whenever the types are equal.
        if (this.getModelId() == null) {
            if (other.getModelId() != null)
                return false;
        } else if (!this.getModelId().equals(other.getModelId()))
            return false;
        if (this.getType() == null) {
            if (other.getType() != null)
                return false;
        } else if (!this.getType().equals(other.getType()))
            return false;
        else if (!this.getGlobalUniqueId().equals(other.getGlobalUniqueId())) {
            return false;
        }
        return true;
    }

    public void blink() {
        final PHLightState state = new PHLightState();
        // Sends only an alert mode to the whole group, which makes its lights signal without any
        // other change to their state.
        state.setAlertMode(PHLight.PHLightAlertMode.ALERT_SELECT);
        this.setLightState(state);
    }
}
