/*
 * Looks up SDK objects by string key. One method finds a bridge among all bridges the SDK holds by
 * MAC address. The other finds a group in a bridge's resource cache by identifier and wraps it in
 * a GroupModel. Both compare ignoring case and return the first match. Both return null when the
 * SDK or bridge argument is null or nothing matches.
 */
package systems.qualadex.huelight.helper.hue;

import com.philips.lighting.hue.sdk.PHHueSDK;
import com.philips.lighting.model.PHBridge;
import com.philips.lighting.model.PHGroup;

import java.util.List;

import systems.qualadex.huelight.models.GroupModel;

public class HueUtils {
    public static PHBridge getBridgeObject(PHHueSDK hueSdk, String bridgeMac) {
        if (hueSdk != null) {
            List<PHBridge> bridges = hueSdk.getAllBridges();
            for (PHBridge bridge : bridges) {
                String mac = bridge.getResourceCache().getBridgeConfiguration().getMacAddress();
                // A null bridgeMac never matches, because equalsIgnoreCase returns false for null.
                if (mac.equalsIgnoreCase(bridgeMac)) {
                    return bridge;
                }
            }
        }
        return null;
    }

    public static GroupModel getGroupObject(PHBridge bridge, String groupIdentifier) {
        if(bridge != null) {
            List<PHGroup> groups = bridge.getResourceCache().getAllGroups();
            for (PHGroup group : groups) {
                String identifier = group.getIdentifier();
                if(identifier.equalsIgnoreCase(groupIdentifier)) {
                    // A new wrapper is built on every call, so its selection flag starts false.
                    return new GroupModel(group, bridge);
                }
            }
        }
        return null;
    }

}
