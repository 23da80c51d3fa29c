package nu.bi.binuapp;

import android.view.Menu;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.shadows.ShadowDialog;

import nu.bi.binuproxy.http.Http;
import nu.bi.coreapp.BinuActivity;

/** Tests that run the app from its start against the stand-in servers, each test as a new process. */
public abstract class AppTest {

    @BeforeClass
    public static void servers() throws Exception {
        // The servers start once per class, before its first test.
        StubServers.start();
    }

    /** The proxy's HTTP layer and session start again with this test's application. */
    @Before
    public void newProcess() {
        // Without this, a Retrofit instance built during an earlier test, tied to that test's
        // application, would serve this test's requests.
        Http.retrofit = null;
    }

    @After
    public void close() {
        // Runs even when the test fails, so no activity from one test leaks into the next.
        AppScreen.close();
    }

    /** Starts the app as the user does and waits for its first page. */
    static MainActivity startApp() throws Exception {
        MainActivity activity = AppScreen.start(MainActivity.class);
        AppScreen.waitFor(() -> AppScreen.pageShown(activity), 20000);
        return activity;
    }

    /** Starts the app again, as the user does after leaving it. */
    static MainActivity restart() throws Exception {
        AppScreen.close();
        // Dialogs from the run before would otherwise still appear in getShownDialogs().
        ShadowDialog.reset();
        return startApp();
    }

    /** Chooses the drawer item, as the user does. */
    static void choose(BinuActivity activity, String title) {
        Menu drawer = activity.navigationView.getMenu();
        for (int i = 0; i < drawer.size(); i++) {
            if (drawer.getItem(i).getTitle().toString().equals(title)) {
                // The first item whose title matches is used. If none matches, this throws instead
                // of doing nothing.
                drawer.performIdentifierAction(drawer.getItem(i).getItemId(), 0);
                return;
            }
        }
        throw new AssertionError("no drawer item " + title);
    }
}
