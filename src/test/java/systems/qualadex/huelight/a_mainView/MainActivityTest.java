/*
 * Robolectric checks of the main screen with no bridge connected. One test launches it and expects
 * the colour picker container, a visible ad view, a logged open_main event, the not-connected
 * banner once its delay passes, and the settings after the options button. The other restarts the
 * screen and counts the replies to one colour request sent through LocalBroadcastManager.
 */
package systems.qualadex.huelight.a_mainView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import systems.qualadex.huelight.HueTestBase;
import systems.qualadex.huelight.a_mainView.colorPicker.ColorPickerFragment;
import systems.qualadex.huelight.a_preferencesView.PrefActivity;

public class MainActivityTest extends HueTestBase {

    /** Start: picker, ad, not-connected view after its delay, options button to the settings. */
    @Test
    public void startWithoutBridgeShowsNotConnectedViewAndOpensSettings() {
        app.launch(MainActivity.class);
        assertNotNull(app.view("colorpicker_container"));
        assertEquals(View.VISIBLE, app.view("adView").getVisibility());
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("open_main")));

        // 2100 ms passes the not-connected view's 2 s delay, so the banner can only exist after
        // this run.
        app.run(2100);
        assertNotNull(app.view("not_connected_banner"));

        app.click(app.view("main_options_menu"));
        assertEquals(PrefActivity.class, app.current().getClass());
    }

    /** A closed main screen's colour picker no longer answers colour requests. */
    @Test
    public void onlyTheShownColourPickerAnswersColourRequests() {
        app.launch(MainActivity.class);
        // The first screen closes and a new one starts, so two pickers have existed; a single
        // reply shows the closed one stopped listening.
        restartMain();
        List<Integer> replies = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A reply without the colour extra still counts, as 0.
                replies.add(intent.getIntExtra(ColorPickerFragment.COLOR, 0));
            }
        };
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(context());
        broadcasts.registerReceiver(receiver, new IntentFilter("test.colour.reply"));
        // The response key names the action the picker must reply on, so the receiver above hears
        // only the replies to this request.
        broadcasts.sendBroadcast(new Intent(ColorPickerFragment.REQUEST_CURRENT_COLOR_INTENT)
                .putExtra(ColorPickerFragment.REQUEST_CURRENT_COLOR_RESPONSE_KEY, "test.colour.reply"));
        // Delivers the queued broadcasts before the count is read.
        app.idle();
        broadcasts.unregisterReceiver(receiver);
        assertEquals(1, replies.size());
    }
}
