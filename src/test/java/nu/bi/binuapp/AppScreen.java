package nu.bi.binuapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import nu.bi.coreapp.BinuActivity;
import nu.bi.coreapp.BinuAppAttributes;
import nu.bi.coreapp.R;

/** What tests that run the app need: waiting for the main looper, reading and saving the screen. */
final class AppScreen {

    /**
     * Controllers of every activity started here, so close() can tear all of them down and
     * recreate() can find one by its activity. close() empties the list.
     */
    private static final List<ActivityController<?>> started = new ArrayList<>();

    /** Starts an activity as Android does, to be closed by close(). */
    static <T extends Activity> T start(Class<T> activityClass) {
        ActivityController<T> controller = Robolectric.buildActivity(activityClass);
        started.add(controller);
        // setup() runs create, start, post-create, resume and visible, so the activity returned
        // already has its views laid out.
        return controller.setup().get();
    }

    /** Destroys the activities started, as Android does when they end. */
    static void close() {
        for (ActivityController<?> controller : started) {
            // Pause, then stop, then destroy, the same order Android uses when an activity ends.
            controller.pause().stop().destroy();
        }
        started.clear();
    }

    /** Starts the shell on another app page or deployment, with the attributes MainActivity gives. */
    static BinuActivity launch(String appNodeUrl, String deployment) {
        Bundle extras = new Bundle();
        extras.putString("deployment", deployment);
        extras.putInt("binuAppId", 1001);
        extras.putString("appNodeUrl", appNodeUrl);
        extras.putString("mode", BinuAppAttributes.DeployMode.STANDALONE.name());
        // The shell reads this static field when it is created, so it has to be set before
        // start(). It stays set for any later start in the same test.
        BinuActivity.appAttributes = new BinuAppAttributes(RuntimeEnvironment.getApplication(), extras);
        return start(BinuActivity.class);
    }

    /** Runs the main looper until the condition holds. */
    static void waitFor(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            // idle() runs only what is due on the main looper now. Work posted later from
            // background threads is picked up on a later pass, which is why this loops and sleeps.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            // The condition is checked at least once even when millis is 0, so waitFor(() -> true,
            // 0) drains the looper once and returns.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
        }
    }

    /** Whether a page is shown in the main content (the splash gone, some text there). */
    static boolean pageShown(BinuActivity activity) {
        return activity.findViewById(R.id.splash_content) == null && !text(activity.mainContent).isEmpty();
    }

    /** The text of every visible text view below the view. */
    static String text(View view) {
        StringBuilder text = new StringBuilder();
        collect(view, text);
        return text.toString().trim();
    }

    private static void collect(View view, StringBuilder text) {
        // A view that is invisible or gone is skipped together with everything below it.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty text views add nothing, so a page holding only empty labels reads as "".
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), text);
            }
        }
    }

    /** Draws the window into a PNG file. */
    static void screenshot(Activity activity, File png) throws IOException {
        View root = activity.getWindow().getDecorView();
        // createBitmap throws when the width or height is 0, so the window must already be laid
        // out.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Makes the activity again, as Android does after a configuration change, and gives the new one. */
    static Activity recreate(Activity activity) {
        for (ActivityController<?> controller : started) {
            if (controller.get() == activity) {
                // The controller then holds the new activity, so close() tears down the new one
                // and not the old one.
                return controller.recreate().get();
            }
        }
        // Only activities started through start() or launch() can be found here.
        throw new AssertionError("not started here");
    }
}
