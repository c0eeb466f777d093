package systems.qualadex.huelight.helper.hue;

import com.philips.lighting.hue.sdk.PHAccessPoint;
import com.philips.lighting.hue.sdk.PHBridgeSearchManager;
import com.philips.lighting.hue.sdk.PHHueSDK;
import com.philips.lighting.hue.sdk.PHSDKListener;
import com.philips.lighting.model.PHBridge;
import com.philips.lighting.model.PHHueParsingError;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs one bridge search of the SDK and hands its result to a listener.
 */
public class HueSearchAccessPointManager {

    /**
     * Gets the access points of one search, on an SDK thread.
     */
    public interface SearchListener {
        /**
         * @param accessPoints the found access points; empty when none was found
         */
        void onSearchFinished(List<PHAccessPoint> accessPoints);
    }

    /**
     * Starts a bridge search. Its first result (found access points, or none) goes to the
     * listener, and the search stops listening to the SDK.
     */
    public static void search(SearchListener listener) {
        PHHueSDK hueSDK = PHHueSDK.getInstance();
        PHSDKListener sdkListener = new PHSDKListener() {
            private boolean finished = false;

            private void finish(List<PHAccessPoint> accessPoints) {
                // Only the first result counts, even when two SDK threads report at once.
                synchronized (this) {
                    if (finished) {
                        return;
                    }
                    finished = true;
                }
                hueSDK.getNotificationManager().unregisterSDKListener(this);
                listener.onSearchFinished(accessPoints);
            }

            @Override
            public void onAccessPointsFound(List<PHAccessPoint> accessPoints) {
                finish(accessPoints);
            }

            @Override
            public void onError(int code, String message) {
                // 1157: the search found no bridge. Other errors belong to other requests.
                if (code == 1157) {
                    finish(new ArrayList<>());
                }
            }

            @Override
            public void onAuthenticationRequired(PHAccessPoint accessPoint) {
            }

            @Override
            public void onCacheUpdated(List cacheNotificationsList, PHBridge bridge) {
            }

            @Override
            public void onBridgeConnected(PHBridge bridge, String username) {
            }

            @Override
            public void onConnectionResumed(PHBridge bridge) {
            }

            @Override
            public void onConnectionLost(PHAccessPoint accessPoint) {
            }

            @Override
            public void onParsingErrors(List<PHHueParsingError> parsingErrorsList) {
            }
        };
        hueSDK.getNotificationManager().registerSDKListener(sdkListener);
        PHBridgeSearchManager searchManager = (PHBridgeSearchManager) hueSDK.getSDKService(PHHueSDK.SEARCH_BRIDGE);
        searchManager.search(true, true);
    }
}
