/*
 * An access point that also carries a model id. The model id defaults to defaultModelId and is
 * replaced only by a non-null value.
 */
package systems.qualadex.huelight.models;

import com.philips.lighting.hue.sdk.PHAccessPoint;

public class HueLightBridge extends PHAccessPoint {

    public static final String defaultModelId = "BSB001";

    private String modelId = defaultModelId;

    public HueLightBridge() {
        super();
    }

    public HueLightBridge(String mac, String ip, String name, String modelId) {
        super();
        this.setMacAddress(mac);
        this.setIpAddress(ip);
        // The name argument is stored as the access point's username.
        this.setUsername(name);
        if (modelId != null) this.setModelId(modelId);
    }

    public String getModelId() {
        return modelId;
    }

    public void setModelId(String modelId) {
        // A null model id is ignored, so the previous value, at first the default, stays.
        if (modelId != null) this.modelId = modelId;
    }
}
