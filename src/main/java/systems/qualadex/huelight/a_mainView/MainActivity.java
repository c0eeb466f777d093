/*
 * Sets up the app's single activity and hands its content to a MainFragment. In debug builds crash
 * collection is turned off, the action bar is hidden if present, and the shared Hue SDK instance
 * is given the app name and this device's model before any fragment runs. onPostResume is passed
 * on to whichever MainFragment is on screen.
 */
package systems.qualadex.huelight.a_mainView;

import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import com.google.firebase.crash.FirebaseCrash;
import com.philips.lighting.hue.sdk.PHHueSDK;

import systems.qualadex.huelight.BuildConfig;
import systems.qualadex.huelight.R;
import systems.qualadex.huelight.a_mainView.main.MainFragment;

public class MainActivity extends AppCompatActivity {
    private static final String bridgeUniqueAppName = "HueLight";
    private MainFragment mainFragment;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //disable crash collection for debug builds
        if (BuildConfig.BUILD_TYPE.equals("debug")) {
            FirebaseCrash.setCrashCollectionEnabled(false);
        }

        setContentView(R.layout.activity_main);
        if(getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        PHHueSDK hueSDK = PHHueSDK.getInstance();
        hueSDK.setAppName(bridgeUniqueAppName);
        hueSDK.setDeviceName(Build.MODEL);

        // A new fragment is built on every creation, but it is only committed on a first start;
        // after a restore it is replaced by the one the fragment manager brought back.
        mainFragment = new MainFragment();

        if (findViewById(android.R.id.content) != null) {
            if (savedInstanceState == null) {
                getSupportFragmentManager().beginTransaction()
                        .replace(android.R.id.content, mainFragment)
                        .commit();
            } else {
                // The restored fragment is the one shown, so onPostResume is forwarded to it.
                mainFragment = (MainFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
            }
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Null when no MainFragment was found in the content container after a restore.
        if(mainFragment!=null){
            mainFragment.onPostResume();
        }
    }
}
