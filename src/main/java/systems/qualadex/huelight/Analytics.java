package systems.qualadex.huelight;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import systems.qualadex.huelight.helper.SharedPreferencesHelper;

/**
 * Helps to log analytics events of the application.
 */
public class Analytics {

    /**
     * Log the opening event of MainFragment together with the unique id of the user.
     *
     * @param context context used to access Firebase Analytics and the shared preferences
     */
    public static void logOpenMainFragment(Context context) {
        // Without a context neither Firebase nor the preferences can be reached, so the event is
        // dropped silently instead of failing.
        if (context == null) return;
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        Bundle bundle = new Bundle();
        // Every open event carries the stored unique id, so opens can be grouped per install.
        bundle.putString(Param.USER_ID, SharedPreferencesHelper.getUniqueId(context));
        mFirebaseAnalytics.logEvent(Event.OPEN_MAIN, bundle);
    }

    /**
     * Only for the events
     */
    public class Event {
        /**
         * Event names sent to Firebase.
         */
        public static final String OPEN_MAIN = "open_main";
    }

    /**
     * Only for the params
     */
    public class Param {
        /**
         * Parameter keys for event bundles.
         */
        public static final String USER_ID = "user_id";
    }
}
