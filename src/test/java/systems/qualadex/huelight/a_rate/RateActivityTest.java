/*
 * Tests the rating screen: a low rating asks for written feedback, a high one offers the store
 * listing, and both are restored when the screen opens again. openRate walks from the main screen
 * through the settings to the "Rate the app" entry. touchStars taps the rating bar where a finger
 * would and checks the rating it gets.
 */
package systems.qualadex.huelight.a_rate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static systems.qualadex.huelight.a_preferencesView.PrefFragmentTest.pref;

import android.os.SystemClock;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;

import org.junit.Test;

import systems.qualadex.huelight.HueTestBase;
import systems.qualadex.huelight.a_mainView.MainActivity;
import systems.qualadex.huelight.a_preferencesView.PrefActivity;

public class RateActivityTest extends HueTestBase {

    /** Rating: 2 stars ask for feedback, Send stores it; reopening restores stars and message. */
    @Test
    public void lowRatingStoresFeedbackAndReopeningRestoresIt() {
        openRate();
        touchStars(2);
        assertNotNull(app.text("What could be better"));
        ((EditText) app.view("review_text")).setText("Colours are too dim");
        app.click(app.text("Send"));
        // Sending closes the rating screen and returns to the settings.
        assertEquals(PrefActivity.class, app.current().getClass());

        openRate();
        assertEquals(2f, ((RatingBar) app.view("ratingBar")).getRating(), 0f);
        assertEquals("Colours are too dim", ((EditText) app.view("review_text")).getText().toString());
    }

    /** Rating: 4 stars offer the store listing instead of the feedback box; reopening restores them. */
    @Test
    public void highRatingOffersStoreListing() {
        openRate();
        touchStars(4);
        assertNull(app.view("review_text"));
        app.click(app.text("Sure"));
        assertEquals("market://details?id=systems.qualadex.huelight",
                app.externalIntents.get(app.externalIntents.size() - 1).getDataString());

        // Closes the rating screen left open under the store intent, so the settings are current
        // again.
        app.current().finish();
        openRate();
        assertEquals(4f, ((RatingBar) app.view("ratingBar")).getRating(), 0f);
        assertNotNull(app.text("Sure"));
    }

    /** Main screen, options button, then the "Rate the app" entry of the settings. */
    private void openRate() {
        // On a second visit the settings are already current, so only the entry is clicked.
        if (app.current() == null) {
            app.launch(MainActivity.class);
            assertTrue(app.runUntil(3000, () -> app.view("main_options_menu") != null));
            app.click(app.view("main_options_menu"));
        }
        app.idle();
        PreferenceFragmentCompat settings = (PreferenceFragmentCompat) ((PrefActivity) app.current())
                .getSupportFragmentManager().findFragmentById(android.R.id.content);
        pref(settings.getPreferenceScreen(), "Rate the app").performClick();
        app.idle();
        assertEquals(RateActivity.class, app.current().getClass());
    }

    /** Taps the rating bar on the given star, as a finger does. */
    private void touchStars(int stars) {
        RatingBar bar = (RatingBar) app.view("ratingBar");
        // Splits the bar's inner width into five cells and taps three quarters of the way into the
        // chosen star. For a bar 500 px wide with no padding and 2 stars, x = 500 × 1.75 / 5 =
        // 175, inside the second cell (100 to 200).
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * (stars - 0.25f) / 5f;
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Down and up share one time and tap the bar's vertical middle.
            MotionEvent event = MotionEvent.obtain(now, now, action, x, bar.getHeight() / 2f, 0);
            bar.dispatchTouchEvent(event);
            event.recycle();
        }
        app.idle();
        assertEquals(stars, bar.getRating(), 0f);
        // The positive button must show once a rating is set.
        assertEquals(View.VISIBLE, app.view("positive_button").getVisibility());
    }
}
