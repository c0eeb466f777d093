/*
 * Tests the pairing screen end to end against the test bridge from HueTestBase. A bridge that is
 * found by search, or reached at a typed address, is saved once its link button is pressed during
 * the 30-step countdown. Finding no bridge, an address that does not answer and an expired
 * countdown each end in Retry and Later buttons. Every wait goes through until, which pumps the
 * main looper and records each new text of the message view in messages. The hue.bridges setting
 * decides what the search finds; an empty value makes it find nothing.
 */
package systems.qualadex.huelight.a_connectView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;

import systems.qualadex.huelight.HueTestBase;
import systems.qualadex.huelight.a_mainView.MainActivity;
import systems.qualadex.huelight.helper.SharedPreferencesHelper;
import systems.qualadex.huelight.models.HueLightBridge;

public class ConnectActivityTest extends HueTestBase {

    /** The connect screen's messages, in the order they were shown. */
    private final List<String> messages = new ArrayList<>();

    /** Pairing: banner -> search finds the stand-in -> countdown -> link button -> saved, main screen. */
    @Test
    public void pairsBridgeFoundBySearchWhenLinkButtonIsPressed() throws Exception {
        SharedPreferencesHelper.setIntroShown(context(), true);
        app.launch(MainActivity.class);
        // The banner appears only because no bridge is saved yet.
        assertTrue(app.runUntil(3000, () -> app.view("not_connected_banner") != null));
        app.click(app.view("not_connected_banner"));
        assertEquals(ConnectActivity.class, app.current().getClass());

        pressLinkButtonDuringCountdown();

        HueLightBridge saved = savedBridge();
        // BRIDGE_MAC is lower case and the app saves the MAC in upper case.
        assertEquals(BRIDGE_MAC.toUpperCase(), saved.getMacAddress());
        assertEquals(address(), saved.getIpAddress());
        assertEquals("BSB002", saved.getModelId());
        // The saved username must be a whitelist entry on the bridge, which shows that pairing
        // created that user there.
        JsonObject user = bridgeState().getAsJsonObject("config").getAsJsonObject("whitelist")
                .getAsJsonObject(saved.getUsername());
        assertTrue(user.get("name").getAsString().startsWith("HueLight#"));
    }

    /** Manual -> typed address -> Go pairs with that address (the search finds nothing). */
    @Test
    public void pairsBridgeByTypedAddress() throws Exception {
        System.setProperty("hue.bridges", "");
        SharedPreferencesHelper.setIntroShown(context(), true);
        app.launch(ConnectActivity.class);
        app.click(app.text("Manual"));
        assertTrue(until(10000, () -> app.view("ip_address") != null));
        ((EditText) app.view("ip_address")).setText(" " + address() + " ");
        app.click(app.view("go_button"));

        pressLinkButtonDuringCountdown();

        assertEquals(address(), savedBridge().getIpAddress());
    }

    /** Pairing error: the typed address does not answer -> "cannot connect", Retry searches anew. */
    @Test
    public void typedAddressNotAnsweringOffersRetryAndLater() {
        System.setProperty("hue.bridges", "");
        app.launch(ConnectActivity.class);
        app.click(app.text("Manual"));
        assertTrue(until(10000, () -> app.view("ip_address") != null));
        ((EditText) app.view("ip_address")).setText("127.0.0.1:1");
        app.click(app.view("go_button"));
        // The 20 s limit leaves room for the SDK's real-time connection timeout.
        assertTrue(until(20000, () -> button("left_button", "Retry")));
        assertTrue(messages.toString(), messages.containsAll(List.of("I CANNOT CONNECT TO YOUR BRIDGE",
                "RETRY NOW OR TRY AGAIN LATER?")));
        assertTrue(button("right_button", "Later"));

        app.click(app.view("left_button"));
        // After Retry a new search runs, and during a search the left button reads Manual.
        assertTrue(until(5000, () -> button("left_button", "Manual")));
    }

    /** Pairing error: nothing found -> its messages, Retry searches again, Later opens the main screen. */
    @Test
    public void noBridgeFoundOffersRetryAndLater() {
        System.setProperty("hue.bridges", "");
        app.launch(ConnectActivity.class);
        assertTrue(until(20000, () -> button("left_button", "Retry")));
        assertTrue(messages.toString(), messages.contains("I WAS NOT ABLE TO FIND YOUR BRIDGE")
                && messages.contains("ARE YOU CONNECTED TO YOUR NETWORK?"));
        assertTrue(button("right_button", "Later"));

        app.click(app.view("left_button"));
        // Clearing the list makes the first entry the first message shown after Retry.
        messages.clear();
        assertTrue(until(20000, () -> button("left_button", "Retry")));
        assertEquals("SEARCHING FOR YOUR BRIDGE", messages.get(0));

        app.click(app.view("right_button"));
        assertEquals(MainActivity.class, app.current().getClass());
        assertTrue(SharedPreferencesHelper.getHueBridges(context()).isEmpty());
    }

    /** Pairing error: the countdown runs out -> "did you press", Retry asks the same bridge again. */
    @Test
    public void linkButtonNeverPressedOffersRetryAndLater() {
        // hue.bridges still names the test bridge, so the search finds it, and because the link
        // button is never pressed the countdown starts.
        app.launch(ConnectActivity.class);
        assertTrue(until(20000, () -> countdown() > 0));
        long start = System.currentTimeMillis();
        assertTrue(until(60000, () -> button("left_button", "Retry")));
        // At least 29 s of real time must pass, which shows the 30 s countdown follows real time
        // rather than the faster looper clock; 1 s is slack.
        assertTrue(System.currentTimeMillis() - start >= 29000);
        assertTrue(messages.toString(), messages.containsAll(List.of("I COULD NOT CONNECT TO YOUR BRIDGE",
                "DID YOU PRESS THE LINK BUTTON?", "RETRY NOW OR TRY AGAIN LATER?")));
        assertTrue(button("right_button", "Later"));
        assertEquals(0, countdown());

        app.click(app.view("left_button"));
        // Retry goes straight back to the countdown for the same bridge, without a new search
        // result.
        assertTrue(until(20000, () -> countdown() > 0));
        assertTrue(SharedPreferencesHelper.getHueBridges(context()).isEmpty());
    }

    /** Waits for the countdown (one step a second out of 30), presses the link button, waits for the main screen. */
    private void pressLinkButtonDuringCountdown() {
        // Waiting for two steps puts the countdown mid-run before the label is checked.
        assertTrue(until(20000, () -> countdown() >= 2));
        ProgressBar progress = (ProgressBar) app.view("progressBar_bridge_registration");
        assertEquals(30, progress.getMax());
        // The label shows the remaining seconds; for example progress 2 gives "28 sec".
        assertEquals((30 - progress.getProgress()) + " sec", ((TextView) app.view("progress_in_sec")).getText().toString());
        // Nothing may be saved before the link button is pressed.
        assertTrue(SharedPreferencesHelper.getHueBridges(context()).isEmpty());
        bridge.pressLinkButton();
        assertTrue(until(5000, () -> app.current() instanceof MainActivity));
    }

    private HueLightBridge savedBridge() {
        List<HueLightBridge> saved = SharedPreferencesHelper.getHueBridges(context());
        // Exactly one saved bridge is expected, so a duplicate save fails here.
        assertEquals(1, saved.size());
        return saved.get(0);
    }

    /** The countdown's steps so far; 0 while it is not shown. */
    private int countdown() {
        View bar = app.view("progressBar_bridge_registration");
        return bar == null ? 0 : ((ProgressBar) bar).getProgress();
    }

    private boolean button(String id, String text) {
        View button = app.view(id);
        // The view must be shown and its text must match exactly.
        return button != null && ((TextView) button).getText().toString().equals(text);
    }

    /**
     * Runs until the condition holds, at most maxMillis of real time. The main looper's clock runs
     * four times faster than real time, which shortens the screen's timed messages; the SDK's
     * threads keep real time.
     */
    private boolean until(long maxMillis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + maxMillis;
        while (true) {
            app.idle();
            View message = app.view("message");
            String text = message == null ? "" : ((TextView) message).getText().toString();
            // Empty text is skipped, and a text equal to the last recorded one is not added again.
            // A message that stays for many passes is therefore recorded once, but one that
            // returns after another message is recorded again.
            if (!text.isEmpty() && (messages.isEmpty() || !messages.get(messages.size() - 1).equals(text))) {
                messages.add(text);
            }
            if (condition.getAsBoolean()) return true;
            // The condition is checked before the deadline, so a condition met on the last pass
            // still counts.
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            // Each 25 ms of real sleep advances the looper clock by 100 ms, four times faster than
            // real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }
}
