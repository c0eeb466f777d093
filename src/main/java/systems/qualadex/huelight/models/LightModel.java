/*
 * Wraps an SDK light with the bridge it came from, so the app can show it, select it, store it as
 * JSON and control it. The constructor copies the light and derives a global id from the bridge
 * MAC and light id, and an icon key from the model number. Reads such as isOn and
 * getLastKnownHueColor use the last known state held by this object. Commands go to the bridge
 * through updateLightState.
 */
package systems.qualadex.huelight.models;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.philips.lighting.model.PHBridge;
import com.philips.lighting.model.PHLight;
import com.philips.lighting.model.PHLightState;

import systems.qualadex.hueimages.HueIcons;
import systems.qualadex.huelight.HueColor;

public class LightModel extends PHLight implements ILGSModel {
    /**
     * Transient, so toJson leaves the bridge out. A model from fromJson has no bridge and cannot
     * send commands; bridgeMac is serialized to keep the owning bridge known.
     */
    private final transient PHBridge bridge;
    private boolean selected = false;
    private String globalId = "";
    private String iconId = "";
    private String bridgeMac;

    public LightModel(PHLight light, PHBridge bridge) {
        super(light);
        this.bridge = bridge;
        final String bridgeMac = bridge.getResourceCache().getBridgeConfiguration().getMacAddress();
        final String lampId = this.getIdentifier();
        // For a bridge MAC M and light id 5 the id is "M_5", which is unique across bridges.
        globalId = bridgeMac + "_" + lampId;
        iconId = this.getModelNumber();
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
        // Missing hue, saturation or brightness values are passed as 0.
        hueColor.setPhilipsColor(this.getLastKnownLightState().getHue() != null ? this.getLastKnownLightState().getHue() : 0, this.getLastKnownLightState().getSaturation() != null ? this.getLastKnownLightState().getSaturation() : 0, this.getLastKnownLightState().getBrightness() != null ? this.getLastKnownLightState().getBrightness() : 0);
        return hueColor;
    }

    public void turnOn() {
        toggleOnOff(true);
    }


    public void turnOff() {
        toggleOnOff(false);
    }

    public void toggleOnOff(boolean on) {
        // Nothing is sent when the stored state already matches the request. A stale stored state
        // can therefore cause a command to be skipped.
        if (on != this.getLastKnownLightState().isOn()) {
            PHLightState lightState = new PHLightState();
            // Only the on flag is sent; color and brightness stay as they are.
            lightState.setOn(on);
            bridge.updateLightState(this, lightState);
        }
    }

    public boolean isOn() {
        return this.getLastKnownLightState().isOn();
    }

    @Override
    public Drawable getIcon(Context context) {
        // The icon is chosen by the light's model number, the same value kept as the icon key.
        return HueIcons.getIcon(context, this.getModelNumber());
    }

    public void setLightState(PHLightState lightState) {
        bridge.updateLightState(this, lightState);
    }

    @Override
    public JsonElement toJson() {
        return new Gson().toJsonTree(this);
    }

    public static LightModel fromJson(String json) {
        return new Gson().fromJson(json, LightModel.class);
    }

    public static LightModel fromJson(JsonElement jsonElement) {
        return new Gson().fromJson(jsonElement, LightModel.class);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        LightModel other = (LightModel) obj;
        // Equality needs matching model numbers, light types, version numbers and global ids. Null
        // model and version numbers count as equal only to null.
        if (this.getModelNumber() == null) {
            if (other.getModelNumber() != null)
                return false;
        } else if (!this.getModelNumber().equals(other.getModelNumber()))
            return false;
        // The light types are compared by identity.
        if (this.getLightType() != other.getLightType())
            return false;
        if (this.getVersionNumber() == null) {
            if (other.getVersionNumber() != null)
                return false;
        } else if (!this.getVersionNumber()
                .equals(other.getVersionNumber()))
            return false;
        if (!this.getGlobalUniqueId().equals(other.getGlobalUniqueId())) {
            return false;
        }
        return true;
    }

    public void blink() {
        final PHLightState state = new PHLightState();
        // Sends only an alert mode, which makes the light signal without any other change to its
        // state.
        state.setAlertMode(PHLight.PHLightAlertMode.ALERT_SELECT);
        this.setLightState(state);
    }
}
