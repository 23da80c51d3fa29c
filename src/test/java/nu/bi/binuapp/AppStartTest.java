/*
 * Checks how the app starts: MainActivity reaching its first page, and BinuActivity launched with
 * no attributes, with an app page the content server answers with an error status, with a page
 * that is not an app, and with a deployment whose proxy cannot be reached. Each test starts the
 * activity through AppScreen, runs the main looper until a page, a dialog or the finish appears,
 * then reads the toast and dialog that Robolectric's shadows recorded.
 */
package nu.bi.binuapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import nu.bi.coreapp.BinuActivity;
import nu.bi.coreapp.R;

/** J1 and J2: the start against the stand-in proxy and content server, and its failures. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends AppTest {

    /**
     * Base of every page URL these tests launch; the error test also expects it verbatim inside
     * the dialog message.
     */
    private static final String CONTENT = "http://content.binuapp.example/";

    @Test
    public void startShowsTitleLogoDrawerAndDefaultPage() throws Exception {
        MainActivity activity = AppScreen.start(MainActivity.class);
        // pageShown needs both the splash view removed and some visible text in the main content,
        // so an empty content area keeps the wait going.
        AppScreen.waitFor(() -> AppScreen.pageShown(activity), 20000);

        assertEquals("Sample App", activity.appNode.getTitle());
        assertEquals(View.VISIBLE, activity.toolbar.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbar_image).getVisibility());
        Menu drawer = activity.navigationView.getMenu();
        assertEquals("Home", drawer.getItem(0).getTitle().toString());
        // The drawer must have at least ten items for index 9 to exist.
        assertEquals("Analytics", drawer.getItem(9).getTitle().toString());
        assertTrue(AppScreen.text(activity.mainContent).startsWith("Welcome"));
    }

    @Test
    public void missingAttributesSayInvalidApp() {
        // appAttributes is static and AppScreen.launch sets it in other tests, so it is cleared
        // here to make the start see no attributes.
        BinuActivity.appAttributes = null;
        BinuActivity activity = AppScreen.start(BinuActivity.class);
        // No wait is needed: the toast and the finish happen during the activity's setup, which
        // AppScreen.start runs in full.
        assertEquals(activity.getString(R.string.invalid_app), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void serverErrorShowsTheFilledTemplateAndOkEnds() throws Exception {
        // The path carries the status and the query its reason; the message is expected to read
        // "Error 503: Down".
        BinuActivity activity = AppScreen.launch(CONTENT + "status/503?reason=Down", "PRODUCTION");
        AppScreen.waitFor(() -> ShadowDialog.getLatestDialog() != null, 20000);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        assertTrue(message, message.contains("from content.binuapp.example."));
        assertTrue(message, message.contains(CONTENT + "status/503?reason=Down"));
        assertTrue(message, message.contains("Error 503: Down"));
        // Pressing OK on the error dialog is what ends the activity; the wait then runs the looper
        // until finishing is set.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppScreen.waitFor(activity::isFinishing, 5000);
    }

    @Test
    public void pageThatIsNotAnAppOpensTheServerConfig() throws Exception {
        BinuActivity activity = AppScreen.launch(CONTENT + "home.xml", "PRODUCTION");
        AppScreen.waitFor(() -> ShadowDialog.getLatestDialog() != null, 20000);

        // A page that is not an app gets a toast, then the dialog holding the start URL field, and
        // the activity stays open.
        assertEquals("Invalid App page", ShadowToast.getTextOfLatestToast());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.findViewById(R.id.sc_starturl) != null);
        assertTrue(!activity.isFinishing());
    }

    @Test
    public void noReachableProxyGivesTheNetworkError() throws Exception {
        // this deployment's proxy port has no server here
        BinuActivity activity = AppScreen.launch(CONTENT + "app.xml", "HTTP2");
        // Longer limit than the other waits, since the failure only comes once connecting to the
        // proxy gives up.
        AppScreen.waitFor(activity::isFinishing, 30000);
        assertEquals(activity.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
    }
}
