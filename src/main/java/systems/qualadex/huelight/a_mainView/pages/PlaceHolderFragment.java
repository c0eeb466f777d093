/*
 * Holds two broadcast action strings that other screens use for color changes, and answers the Hue
 * listener callback without doing anything.
 */
package systems.qualadex.huelight.a_mainView.pages;

import android.support.v4.app.Fragment;

import com.philips.lighting.model.PHBridge;

import java.util.List;

import systems.qualadex.huelight.interfaces.IHueListener;

public class PlaceHolderFragment extends Fragment implements IHueListener {

    public static final String CHANGED_COLOR = "systems.qualadex.huelight_color_changed_intent";
    public static final String MAIN_COLOR_CHANGED_INTENT = "systems.qualadex.huelight_main_color_changed_intent";

    /**
     * Bridge cache updates are accepted and ignored.
     */
    @Override
    public void updateResourceCache(List<PHBridge> bridges) {
    }
}
