package systems.qualadex.huelight.a_mainView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import systems.qualadex.huelight.HueTestBase;
import systems.qualadex.huelight.a_preferencesView.PrefActivity;

public class MainActivityTest extends HueTestBase {

    /** J1: picker, ad, not-connected view after its delay, options button to the settings. */
    @Test
    public void startWithoutBridgeShowsNotConnectedViewAndOpensSettings() {
        app.launch(MainActivity.class);
        assertNotNull(app.view("colorpicker_container"));
        assertEquals(View.VISIBLE, app.view("adView").getVisibility());
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("open_main")));

        app.run(2100);
        assertNotNull(app.view("not_connected_banner"));

        app.click(app.view("main_options_menu"));
        assertEquals(PrefActivity.class, app.current().getClass());
    }
}
