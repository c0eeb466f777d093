package systems.qualadex.huelight.helper;

import android.content.Context;

/**
 * Static screen unit helpers.
 */
public class ScreenUtils {

    /**
     * @return the given density-independent pixels as pixels of this screen
     */
    public static float pxFromDp(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }
}
