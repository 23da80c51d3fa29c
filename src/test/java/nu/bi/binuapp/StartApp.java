package nu.bi.binuapp;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import nu.bi.coreapp.BinuActivity;
import nu.bi.coreapp.R;

/**
 * The start: runs the app in its host as Android starts it, against the stand-in servers, prints what the screen
 * holds and saves a screenshot. Not part of the default test run: see the README.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        StubServers.start();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        controller.setup();
        MainActivity activity = controller.get();
        AppScreen.waitFor(() -> activity.appNode != null && AppScreen.pageShown(activity), 30000);

        System.out.println("Title: " + activity.getTitle());
        Menu drawer = activity.navigationView.getMenu();
        for (int i = 0; i < drawer.size(); i++) {
            System.out.println("Drawer: " + drawer.getItem(i).getTitle());
        }
        System.out.println("Page: " + AppScreen.text(activity.mainContent));
        File png = new File("target/start.png");
        AppScreen.screenshot(activity, png);
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }
}
