/*
 * Turns Wi-Fi broadcasts into bridge state changes on the MainFragment it was built with.
 * onReceive reads a connected flag from either the supplicant-connection action or the
 * network-state action and ignores every other action. On connect it marks the bridges as waiting
 * and then asks the fragment to reconnect; on loss it marks them disconnected.
 */
package systems.qualadex.huelight.a_mainView;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import systems.qualadex.huelight.BridgeState;
import systems.qualadex.huelight.a_mainView.main.MainFragment;

/**
 * Follows the Wi-Fi connection: once connected the fragment reconnects to its bridges, once lost
 * it shows them as disconnected.
 */
public class WiFiReceiver extends BroadcastReceiver {

    private final MainFragment fragment;

    public WiFiReceiver(MainFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean connected;
        if (WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION.equals(intent.getAction())) {
            // The extra defaults to false, so a broadcast without it counts as a lost connection.
            connected = intent.getBooleanExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED, false);
        } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
            NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            // A missing NetworkInfo also counts as disconnected.
            connected = networkInfo != null && networkInfo.isConnected();
        } else {
            // Other actions leave the fragment's state untouched.
            return;
        }

        if (connected) {
            // The state is set before the reconnect starts, so the fragment shows waiting from the
            // first moment.
            fragment.setBridgeState(BridgeState.WAITING);
            fragment.connectToBridges();
        } else {
            fragment.setBridgeState(BridgeState.DISCONNECTED);
        }
    }
}
