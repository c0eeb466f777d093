/*
 * Callback interface that receives a list of bridges for a resource-cache update.
 */
package systems.qualadex.huelight.interfaces;

import com.philips.lighting.model.PHBridge;

import java.util.List;

public interface IHueListener {
    void updateResourceCache (List<PHBridge> bridges);
}
