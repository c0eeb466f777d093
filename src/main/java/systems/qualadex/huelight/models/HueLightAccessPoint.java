/*
 * Makes an SDK access point parcelable so it can be passed between Android components. It can be
 * built from an existing access point, from a HueLightBridge, or from a connected bridge's
 * configuration. The last two hand the IP, username and MAC to the SDK constructor in that order.
 * writeToParcel and the private Parcel constructor handle the same four strings in the same order:
 * username, bridge id, IP, MAC. Android uses CREATOR to rebuild instances.
 */
package systems.qualadex.huelight.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.philips.lighting.hue.sdk.PHAccessPoint;
import com.philips.lighting.model.PHBridge;

public class HueLightAccessPoint extends PHAccessPoint implements Parcelable {

    public HueLightAccessPoint(PHAccessPoint accessPoint) {
        super(accessPoint);
    }

    public HueLightAccessPoint(HueLightBridge hueLightBridge) {
        super(new PHAccessPoint(hueLightBridge.getIpAddress(),
                hueLightBridge.getUsername(),
                hueLightBridge.getMacAddress()));
    }

    public HueLightAccessPoint(PHBridge bridge) {
        super(new PHAccessPoint(bridge.getResourceCache().getBridgeConfiguration().getIpAddress(),
                bridge.getResourceCache().getBridgeConfiguration().getUsername(),
                bridge.getResourceCache().getBridgeConfiguration().getMacAddress()));
    }

    /**
     * The read order must match writeToParcel exactly. Reordering either side silently swaps
     * fields.
     */
    private HueLightAccessPoint(Parcel in) {
        this.setUsername(in.readString());
        this.setBridgeId(in.readString());
        this.setIpAddress(in.readString());
        this.setMacAddress(in.readString());
    }

    public static final Creator<HueLightAccessPoint> CREATOR = new Creator<HueLightAccessPoint>() {
        @Override
        public HueLightAccessPoint createFromParcel(Parcel in) {
            return new HueLightAccessPoint(in);
        }

        @Override
        public HueLightAccessPoint[] newArray(int size) {
            return new HueLightAccessPoint[size];
        }
    };

    @Override
    public int describeContents() {
        // 0 because the parcel holds only strings and no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.getUsername());
        parcel.writeString(this.getBridgeId());
        parcel.writeString(this.getIpAddress());
        parcel.writeString(this.getMacAddress());
    }



}
