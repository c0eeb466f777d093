package systems.qualadex.huelight;

import android.view.View;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import systems.qualadex.huelight.a_mainView.MainActivity;

/**
 * The README's start: launches MainActivity under Robolectric as Android's launcher does, lets it
 * run (-Dstart.seconds, default 15), taps the views named in -Dstart.taps (ids or shown texts,
 * comma separated, each as soon as it shows), then prints the texts on the screen and writes
 * target/start.png. Not part of the test run (see pom.xml).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        AppDriver app = new AppDriver();
        app.launch(MainActivity.class);
        long seconds = Long.parseLong(System.getProperty("start.seconds", "15"));
        long end = System.currentTimeMillis() + seconds * 1000;
        for (String tap : System.getProperty("start.taps", "").split(",")) {
            if (tap.isEmpty()) continue;
            View[] target = new View[1];
            app.runUntil(end - System.currentTimeMillis(), () -> {
                target[0] = app.view(tap) != null ? app.view(tap) : app.text(tap);
                return target[0] != null;
            });
            System.out.println("tap " + tap + (target[0] == null ? ": not shown" : ""));
            if (target[0] != null) app.click(target[0]);
        }
        app.run(Math.max(0, end - System.currentTimeMillis()));
        System.out.println("screen of " + app.current().getClass().getSimpleName() + ":");
        for (String text : app.texts()) {
            System.out.println("  " + text);
        }
        File shot = app.screenshot(new File("target/start.png"));
        System.out.println("screenshot: " + shot.getPath());
    }
}
