package systems.qualadex.hueimages;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import systems.qualadex.huelight.R;

/**
 * Icons for lights, bridges and rooms, looked up by a key.
 */
public class HueIcons {

    /**
     * @param key a light model number, a bridge model id ("BSB..."), a room class name
     *            ("CLASS_..."), or "default", "" or null for the default icon
     * @return a new drawable that the caller may tint
     */
    public static Drawable getIcon(Context context, String key) {
        int icon;
        if (key == null || key.isEmpty() || key.equals("default")) {
            icon = R.drawable.hue_icon_default;
        } else if (key.startsWith("BSB")) {
            icon = R.drawable.hue_icon_bridge;
        } else if (key.startsWith("CLASS_")) {
            icon = R.drawable.hue_icon_room;
        } else {
            icon = R.drawable.hue_icon_light;
        }
        return ContextCompat.getDrawable(context, icon).mutate();
    }
}
