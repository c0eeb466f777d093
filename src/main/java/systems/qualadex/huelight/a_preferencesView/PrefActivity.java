/*
 * Hosts one preference fragment chosen from a StartFragment extra. newInstance builds an explicit
 * intent and adds the extra only when both a context and a start fragment are given. On first
 * creation only, onCreate places the fragment picked by getStartFragment into the content view.
 * getStartFragment decides from that extra and the first bridge the Hue SDK knows, with
 * PrefFragment as the fallback.
 */
package systems.qualadex.huelight.a_preferencesView;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import com.philips.lighting.hue.sdk.PHHueSDK;
import com.philips.lighting.model.PHBridge;

import java.util.List;

import org.jetbrains.annotations.Nullable;

import systems.qualadex.huelight.BuildConfig;
import systems.qualadex.huelight.a_preferencesView.createLGS.group.CreateGroupFragment;
import systems.qualadex.huelight.a_preferencesView.createLGS.group.GroupType;
import systems.qualadex.huelight.a_preferencesView.createLGS.light.AddLightsFragment;

public class PrefActivity extends AppCompatActivity {
    public static final String START_FRAGMENT = "START_FRAGMENT";

    /**
     * Use this to create a new Activity for a Fragment
     * @param context         context
     * @param startFragment enum to define Fragment that will be started in the new Activity
     * @return Intent
     */
    public static Intent newInstance(@Nullable Context context,
                                     @Nullable StartFragment startFragment) {
        // Names the class by the app's package, so a null context still gives an explicit intent.
        Intent intent = new Intent().setClassName(BuildConfig.APPLICATION_ID, PrefActivity.class.getName());
        // A null context also drops the requested start fragment, so the activity then opens
        // PrefFragment.
        if (context != null && startFragment != null) {
            Bundle bundle = new Bundle();
            bundle.putSerializable(START_FRAGMENT, startFragment);
            intent.putExtras(bundle);
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the existing fragment, so the replace is
        // skipped to avoid adding a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content,
                    getStartFragment())
                .commit();
        }
    }

    public enum StartFragment {
        CREATE_LIGHT, CREATE_ROOM, CREATE_GROUP
    }

    /**
     * The create screens need a bridge: only the first bridge in the SDK list is used, and a
     * missing bridge or extra falls back to PrefFragment. Example: CREATE_ROOM with one connected
     * bridge gives CreateGroupFragment for ROOM, while CREATE_ROOM with no bridges gives
     * PrefFragment.
     */
    private Fragment getStartFragment() {
        StartFragment receivedStartFragment = null;
        if (getIntent() != null) {
            receivedStartFragment =
                (StartFragment) getIntent().getSerializableExtra(START_FRAGMENT);
        }
        final PHHueSDK phHueSDK = PHHueSDK.getInstance();
        List<PHBridge> allBridges = phHueSDK.getAllBridges();
        PHBridge bridge = null;
        if (!allBridges.isEmpty()) {
            bridge = allBridges.get(0);
        }
        Fragment startFragment;
        if (bridge != null && receivedStartFragment != null) {
            switch (receivedStartFragment) {
                case CREATE_GROUP:
                    startFragment = CreateGroupFragment.newInstance(bridge, GroupType.LIGHT_GROUP);
                    break;
                case CREATE_ROOM:
                    startFragment = CreateGroupFragment.newInstance(bridge, GroupType.ROOM);
                    break;
                case CREATE_LIGHT:
                    startFragment = AddLightsFragment.newInstance(bridge);
                    break;
                default:
                    startFragment = new PrefFragment();
            }
        }
        else {
            startFragment = new PrefFragment();
        }

        return startFragment;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The action bar can be absent depending on the activity theme, hence the null check.
        if(getSupportActionBar() != null) {
            getSupportActionBar().show();
        }
    }
}
