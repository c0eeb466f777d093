/*
 * Shows a read-only preference screen with the network configuration of one Hue bridge, which is
 * identified by its MAC address. newInstance puts that MAC into the fragment arguments, and
 * onCreatePreferences reads it back from the arguments or from the saved state. On every resume,
 * onResume looks the bridge up among the SDK's bridges and passes the result to initAll, which
 * rebuilds the screen. If no bridge matches, the screen shows one "not connected" entry instead of
 * the six configuration rows. The Up button pops the fragment back stack.
 */
package systems.qualadex.huelight.a_preferencesView;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;
import android.view.MenuItem;

import com.philips.lighting.hue.sdk.PHHueSDK;
import com.philips.lighting.model.PHBridge;

import java.util.List;

import systems.qualadex.huelight.R;

public class PrefFragmentManageBridgeConfig extends PreferenceFragmentCompat {
    /**
     * Bundle key under which the bridge MAC travels, used both in the fragment arguments and in
     * the saved instance state.
     */
    private static final String BRIDGE_KEY = "KEY_BRIDGE";
    /**
     * MAC of the bridge to display. It stays null when neither bundle held one; the lookup then
     * returns null and the "not connected" entry is shown.
     */
    private String chosenBridgeMac = null;

    /**
     * Only the MAC string goes into the arguments, not the bridge object, so the fragment can be
     * re-created from its Bundle. The bridge object itself is resolved again on each resume.
     */
    public static PrefFragmentManageBridgeConfig newInstance(PHBridge bridge) {
        PrefFragmentManageBridgeConfig instance = new PrefFragmentManageBridgeConfig();

        Bundle args = new Bundle();
        args.putString(BRIDGE_KEY, bridge.getResourceCache().getBridgeConfiguration().getMacAddress());
        instance.setArguments(args);
        return instance;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.pref_empty);
        setHasOptionsMenu(true);

        // get Bundle off newInstance() or/and onSavedInstanceState()
        if (getArguments() != null) {
            // Arguments win: the saved state is read only when the fragment has no arguments at
            // all.
            chosenBridgeMac = getArguments().getString(BRIDGE_KEY);
        } else if (savedInstanceState != null) {
            chosenBridgeMac = savedInstanceState.getString(BRIDGE_KEY);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stored so that a fragment re-created without arguments can still find its bridge in
        // onCreatePreferences.
        outState.putString(BRIDGE_KEY, chosenBridgeMac);
        super.onSaveInstanceState(outState);
    }

    /**
     * Linear search over the SDK's bridges that compares MACs case-insensitively, so "aa:bb"
     * matches "AA:BB". It returns null when the SDK is null, when the list is empty or when
     * nothing matches, which includes a null bridgeMac because equalsIgnoreCase(null) is false.
     */
    private PHBridge getBridgeObject(PHHueSDK hueSDK, String bridgeMac) {
        if (hueSDK != null) {
            List<PHBridge> bridges = hueSDK.getAllBridges();
            for (PHBridge bridge : bridges) {
                String mac = bridge.getResourceCache().getBridgeConfiguration().getMacAddress();

                if (mac.equalsIgnoreCase(bridgeMac)) {
                    return bridge;
                }
            }
        }
        return null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The bridge is looked up on every resume, so the rows reflect the SDK's current resource
        // cache whenever the screen returns to the front.
        PHHueSDK hueSdk = PHHueSDK.getInstance();
        PHBridge selectedBridge = getBridgeObject(hueSdk, chosenBridgeMac);
        initAll(selectedBridge);

        // The subtitle is set only when the host is an AppCompatActivity that has a support action
        // bar; otherwise this step is skipped.
        if (getActivity() != null && getActivity() instanceof AppCompatActivity) {
            if (((AppCompatActivity) getActivity()).getSupportActionBar() != null) {
                ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(R.string.preferences_title_manage_bridge_configuration);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up navigation pops this fragment off the back stack instead of finishing the
                // activity.
                getFragmentManager().popBackStack();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }



    void initAll(PHBridge phBridge) {
        PreferenceScreen screen = this.getPreferenceScreen();
        // Clearing first keeps repeated resumes from appending a second copy of every row.
        screen.removeAll();

        // A null bridge covers both a missing MAC and a bridge the SDK does not currently know.
        if (phBridge == null) {
            screen.addPreference(createNoBridgePreference());
        } else {
            screen.addPreference(createIpPreference(phBridge));
            screen.addPreference(createMacPreference(phBridge));
            screen.addPreference(createDhcpPreference(phBridge));
            screen.addPreference(createGatewayPreference(phBridge));
            screen.addPreference(createNetMaskPreference(phBridge));
            screen.addPreference(createZigBeeChannelPreference(phBridge));
        }
    }

    private Preference createNoBridgePreference() {
        Preference emptyPref = new Preference(getPreferenceScreen().getContext());
        emptyPref.setTitle(getString(R.string.bridge_not_connected));
        emptyPref.setSummary(getString(R.string.list_cannot_be_obtained));
        return emptyPref;
    }

    private Preference createIpPreference(PHBridge phBridge) {
        Preference ipPref = new Preference(getPreferenceScreen().getContext());
        ipPref.setTitle(getString(R.string.ip_address));
        ipPref.setSummary(phBridge.getResourceCache().getBridgeConfiguration().getIpAddress());
        return ipPref;
    }

    private Preference createMacPreference(PHBridge phBridge) {
        Preference macPref = new Preference(getPreferenceScreen().getContext());
        macPref.setTitle(getString(R.string.mac_address));
        // The MAC is upper-cased for display only; the lookup does not depend on case.
        macPref.setSummary(phBridge.getResourceCache().getBridgeConfiguration().getMacAddress().toUpperCase());
        return macPref;
    }

    private Preference createDhcpPreference(PHBridge phBridge) {
        Preference dhcpPref = new Preference(getPreferenceScreen().getContext());
        dhcpPref.setTitle(getString(R.string.dhcp));

        // The boolean is mapped to the localized "enabled" or "disabled" text instead of being
        // shown raw.
        boolean dhcpIsEnabled = phBridge.getResourceCache().getBridgeConfiguration().getDhcpEnabled();
        if (dhcpIsEnabled) {
            dhcpPref.setSummary(getString(R.string.enabled));
        } else {
            dhcpPref.setSummary(getString(R.string.disabled));
        }
        return dhcpPref;
    }

    private Preference createGatewayPreference(PHBridge phBridge) {
        Preference gatewayPref = new Preference(getPreferenceScreen().getContext());
        gatewayPref.setTitle(getString(R.string.gateway));
        gatewayPref.setSummary(phBridge.getResourceCache().getBridgeConfiguration().getGateway());
        return gatewayPref;
    }

    private Preference createNetMaskPreference(PHBridge phBridge) {
        Preference netmaskPref = new Preference(getPreferenceScreen().getContext());
        netmaskPref.setTitle(getString(R.string.netmask));
        netmaskPref.setSummary(phBridge.getResourceCache().getBridgeConfiguration().getNetmask());
        return netmaskPref;
    }

    private Preference createZigBeeChannelPreference(PHBridge phBridge) {
        Preference zigbeeChannelPref = new Preference(getPreferenceScreen().getContext());
        zigbeeChannelPref.setTitle(getString(R.string.zigbee_channel));
        // Concatenating with "" turns the numeric channel into the string that setSummary needs.
        zigbeeChannelPref.setSummary(phBridge.getResourceCache().getBridgeConfiguration().getZigbeeChannel() + "");
        return zigbeeChannelPref;
    }
}
