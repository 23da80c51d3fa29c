package nu.bi.binuapp;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Menu;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the app in its host as Android starts it, against the stand-in servers, prints what the screen
 * holds and saves a screenshot. Not part of the default test run: see the README.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // start() returns at once if the servers are already up, so repeated runs reuse them.
        StubServers.start();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        // setup() takes the activity through create, start and resume, as Android does at launch.
        controller.setup();
        MainActivity activity = controller.get();
        AppScreen.waitFor(() -> activity.appNode != null && AppScreen.pageShown(activity), 30000);
        // let the images arrive: Picasso delivers them in delayed batches
        for (int i = 0; i < 40; i++) {
            // Each round advances the main looper 50 ms and runs what is due, 40 × 50 ms = 2 s in
            // all. The sleep gives background threads time to post.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(25);
        }

        System.out.println("Title: " + activity.getTitle());
        Menu drawer = activity.navigationView.getMenu();
        for (int i = 0; i < drawer.size(); i++) {
            System.out.println("Drawer: " + drawer.getItem(i).getTitle());
        }
        System.out.println("Page: " + AppScreen.text(activity.mainContent));
        // The path is relative to the working directory, normally the module root.
        File png = new File("target/start.png");
        AppScreen.screenshot(activity, png);
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }
}
