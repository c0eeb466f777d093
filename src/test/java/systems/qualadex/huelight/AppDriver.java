package systems.qualadex.huelight;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Test support: runs the app's activities the way Android joins them. Activities that the app
 * starts are launched in turn; intents for other apps are kept in {@link #externalIntents}. The
 * main looper's clock moves on with real time, so the SDK's own threads and the app's delayed
 * handlers keep in step.
 */
public class AppDriver {
    public final List<Intent> externalIntents = new ArrayList<>();
    private final List<ActivityController<? extends Activity>> controllers = new ArrayList<>();
    private final java.util.Set<Activity> stopped = new java.util.HashSet<>();

    /** Launches an activity and makes it the current one. */
    public <T extends Activity> T launch(Class<T> activityClass, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        controllers.add(controller);
        idle();
        return controller.get();
    }

    public <T extends Activity> T launch(Class<T> activityClass) {
        return launch(activityClass, new Intent(RuntimeEnvironment.getApplication(), activityClass));
    }

    /** The newest activity that is not finishing. */
    public Activity current() {
        for (int i = controllers.size() - 1; i >= 0; i--) {
            Activity activity = controllers.get(i).get();
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                return activity;
            }
        }
        return null;
    }

    /**
     * Runs the main looper and follows started activities, without moving the clock. A finished
     * activity is destroyed and the one below it comes back to the front.
     */
    @SuppressWarnings("unchecked")
    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (next.getComponent() == null) {
                externalIntents.add(next);
                continue;
            }
            Activity previous = current();
            if (previous != null && stopped.add(previous)) {
                findController(previous).pause().stop();
            }
            try {
                Class<? extends Activity> cls =
                        (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
                controllers.add(Robolectric.buildActivity(cls, next).setup());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        for (ActivityController<? extends Activity> controller : controllers) {
            Activity activity = controller.get();
            if (activity.isFinishing() && !activity.isDestroyed()) {
                if (stopped.add(activity)) controller.pause().stop();
                controller.destroy();
            }
        }
        Activity top = current();
        if (top != null && stopped.remove(top)) {
            findController(top).restart().resume();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Recreates the current activity, as a rotation does, with its saved state. */
    public void recreate() {
        findController(current()).recreate();
        idle();
    }

    /** Destroys every activity that is still alive. */
    public void close() {
        for (ActivityController<? extends Activity> controller : controllers) {
            if (!controller.get().isDestroyed()) {
                if (stopped.add(controller.get())) controller.pause().stop();
                controller.destroy();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ActivityController<? extends Activity> findController(Activity activity) {
        for (ActivityController<? extends Activity> controller : controllers) {
            if (controller.get() == activity) return controller;
        }
        throw new IllegalStateException("unknown activity");
    }

    /** Lets the given real time pass, moving the main looper's clock along with it. */
    public void run(long millis) {
        long step = 50;
        for (long done = 0; done < millis; done += step) {
            try {
                Thread.sleep(step);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
            idle();
        }
    }

    /** Runs until the condition holds, at most the given real time; returns whether it held. */
    public boolean runUntil(long maxMillis, java.util.function.BooleanSupplier condition) {
        for (long done = 0; done < maxMillis; done += 50) {
            idle();
            if (condition.getAsBoolean()) return true;
            run(50);
        }
        return condition.getAsBoolean();
    }

    /** The root views shown now: the current activity's window, then an open dialog's. */
    public List<View> roots() {
        List<View> roots = new ArrayList<>();
        if (current() != null) roots.add(current().getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) roots.add(dialog.getWindow().getDecorView());
        return roots;
    }

    /** A shown view with this id name (R.id.NAME of the app, or of android). */
    public View view(String idName) {
        for (View root : roots()) {
            View found = find(root, v -> v.getId() != View.NO_ID && idName.equals(idName(v)));
            if (found != null) return found;
        }
        return null;
    }

    /** A shown TextView whose text contains the given text, ignoring case. */
    public TextView text(String text) {
        for (View root : roots()) {
            View found = find(root, v -> v instanceof TextView
                    && ((TextView) v).getText().toString().toLowerCase().contains(text.toLowerCase()));
            if (found != null) return (TextView) found;
        }
        return null;
    }

    /** The list row (a RecyclerView child) that shows this text. */
    public View row(String text) {
        View view = text(text);
        if (view == null) throw new AssertionError("no row shows " + text);
        while (!(view.getParent() instanceof android.support.v7.widget.RecyclerView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** Presses the positive button of the latest dialog. */
    public void confirm() {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    public void click(View view) {
        if (view == null) throw new AssertionError("nothing to click");
        view.performClick();
        idle();
    }

    /** The texts shown now, from top to bottom of the view tree. */
    public List<String> texts() {
        List<String> texts = new ArrayList<>();
        for (View root : roots()) {
            find(root, v -> {
                if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
                    texts.add(((TextView) v).getText().toString());
                }
                return false;
            });
        }
        return texts;
    }

    /** Draws the current activity into a PNG file. */
    public File screenshot(File file) throws IOException {
        View root = current().getWindow().getDecorView().getRootView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static String idName(View view) {
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static View find(View view, java.util.function.Predicate<View> match) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (match.test(view)) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), match);
                if (found != null) return found;
            }
        }
        return null;
    }
}
