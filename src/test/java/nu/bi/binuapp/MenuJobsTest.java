/*
 * Drives the app's toolbar and drawer menu actions end to end under Robolectric: bookmarks,
 * sharing, the about and data-usage dialogs, rating, the developer configuration dialog, and
 * bookmarks that survive an activity recreate. Each test starts the app and triggers an action
 * through the same menu calls a tap makes. It then checks toasts, dialogs, started intents,
 * SharedPreferences stores and the request log returned by StubServers.requests(). All tests share
 * the static helpers, and tap waits for the toolbar item to exist, so a test can tap straight
 * after a page change. Steps inside a test build on each other, such as a store filled or cleared
 * just before a tap.
 */
package nu.bi.binuapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.view.GravityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import nu.bi.coreapp.BinuActivity;
import nu.bi.coreapp.Constants;
import nu.bi.coreapp.MenuAction;
import nu.bi.coreapp.R;

/** J12-J17: the bookmark, the options menu and the developer menu, from the start. */
@RunWith(RobolectricTestRunner.class)
public class MenuJobsTest extends AppTest {

    /**
     * Base of every content URL the tests build. Bookmark keys, share text and config values are
     * all compared against strings that begin with it, so it must end with a slash.
     */
    private static final String CONTENT = "http://content.binuapp.example/";

    /** Chooses the drawer entry, as the user does, and waits for the page to show the text. */
    static void openDrawerItem(MainActivity activity, int id, String text) throws Exception {
        // performIdentifierAction runs the same item-selected handling as a real tap. The page
        // then loads asynchronously, so the wait polls its text for up to 10000 ms.
        activity.navigationView.getMenu().performIdentifierAction(id, 0);
        AppScreen.waitFor(() -> AppScreen.text(activity.mainContent).contains(text), 10000);
    }

    /**
     * Finds a drawer item's id by its exact title. The loop has no upper bound and ends only on a
     * match, so callers must pass a title the drawer shows.
     */
    static int drawerItemId(MainActivity activity, String title) {
        for (int i = 0; ; i++) {
            MenuItem item = activity.navigationView.getMenu().getItem(i);
            if (item.getTitle().toString().equals(title)) {
                return item.getItemId();
            }
        }
    }

    /** Taps the toolbar's item for the action, as the user does. */
    static void tap(MainActivity activity, MenuAction action) throws Exception {
        // The item exists only once the shown page has built the toolbar menu, so findItem is
        // polled for up to 5000 ms before the item is performed.
        AppScreen.waitFor(() -> activity.toolbar.getMenu().findItem(action.getId()) != null, 5000);
        activity.toolbar.getMenu().performIdentifierAction(action.getId(), 0);
        AppScreen.waitFor(() -> true, 0);
    }

    /**
     * Collects all text in the latest dialog's window, title and body together; the about test
     * expects the two joined by a newline.
     */
    static String dialogText() {
        return AppScreen.text(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    /**
     * Counts logged requests whose url starts with the prefix, so a query string after it still
     * counts. The bookmark test compares two counts to show that opening a bookmark fetched
     * nothing new.
     */
    static int proxied(String url) throws Exception {
        JSONArray requests = new JSONArray(StubServers.requests());
        int count = 0;
        for (int i = 0; i < requests.length(); i++) {
            count += requests.getJSONObject(i).getString("url").startsWith(url) ? 1 : 0;
        }
        return count;
    }

    @Test
    public void bookmarkIsStoredListedReadFromTheCacheAndRemoved() throws Exception {
        MainActivity activity = startApp();
        SharedPreferences store = activity.getSharedPreferences(MenuAction.BOOKMARK.getStore(), Context.MODE_PRIVATE);
        // Ten entries fill the store to its limit. Each key is a page URL and each value is a set
        // of name=value strings.
        for (int i = 0; i < 10; i++) {
            store.edit().putStringSet(CONTENT + "page" + i + ".xml", new HashSet<>(Arrays.asList("title=" + i))).commit();
        }
        openDrawerItem(activity, drawerItemId(activity, "Bookmark"), "Tap the bookmark icon");
        tap(activity, MenuAction.BOOKMARK);
        // With ten bookmarks stored, the tap on the bookmark page is refused with a toast that
        // names the limit.
        assertEquals("Bookmark limit reached (10)", ShadowToast.getTextOfLatestToast());

        // Emptying the store lifts the limit. The key of the page still shown keeps its binuTag
        // query, so the same URL with another tag would be a different bookmark.
        store.edit().clear().commit();
        String key = CONTENT + "bookmark.xml?binuTag=3";
        tap(activity, MenuAction.BOOKMARK);
        // A stored bookmark is a set of three strings: title, days and thumbUrl, with the
        // thumbnail URL kept together with its query.
        assertEquals(new HashSet<>(Arrays.asList("title=Saved page", "days=3", "thumbUrl=" + CONTENT + "img/thumb.png?v=2")),
                store.getStringSet(key, null));
        // A tap on an already bookmarked page removes it, and a third tap stores it again, so one
        // entry remains for the list below.
        tap(activity, MenuAction.BOOKMARK);
        assertFalse(store.contains(key));
        tap(activity, MenuAction.BOOKMARK);
        assertTrue(store.contains(key));

        // Opens the drawer and waits up to 5000 ms for the bookmark entry to become visible before
        // choosing it.
        activity.drawerLayout.openDrawer(GravityCompat.START);
        AppScreen.waitFor(() -> activity.navigationView.getMenu().findItem(MenuAction.BOOKMARK.getId()).isVisible(), 5000);
        openDrawerItem(activity, MenuAction.BOOKMARK.getId(), "Saved page");
        // The list page fetches the thumbnail, so its entry in the log shows that the list has
        // been drawn. The closing quote in the match pins the logged url to end exactly at v=2.
        AppScreen.waitFor(() -> StubServers.requests().contains("/img/thumb.png?v=2\""), 10000);
        RecyclerView list = activity.mainContent.findViewById(R.id.recyclerview_fragment);
        // Number of bookmark.xml fetches before the click. The same number after it shows that the
        // saved page was read from the cache.
        int fetched = proxied(CONTENT + "bookmark.xml");
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        AppScreen.waitFor(() -> AppScreen.text(activity.mainContent).contains("Tap the bookmark icon"), 10000);
        assertEquals(fetched, proxied(CONTENT + "bookmark.xml"));

        openDrawerItem(activity, MenuAction.BOOKMARK.getId(), "Saved page");
        RecyclerView bookmarks = activity.mainContent.findViewById(R.id.recyclerview_fragment);
        ItemTouchHelper.Callback swipe = null;
        // ItemTouchHelper attaches itself as an item decoration, so the loop finds it there and
        // reads its private mCallback by reflection. If no ItemTouchHelper is attached, swipe
        // stays null.
        for (int i = 0; i < bookmarks.getItemDecorationCount(); i++) {
            if (bookmarks.getItemDecorationAt(i) instanceof ItemTouchHelper) {
                Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
                callback.setAccessible(true);
                swipe = (ItemTouchHelper.Callback) callback.get(bookmarks.getItemDecorationAt(i));
            }
        }
        // Calling onSwiped directly takes the same path as a left swipe on the first row. It must
        // remove that row from both the adapter and the preference store.
        swipe.onSwiped(bookmarks.findViewHolderForAdapterPosition(0), ItemTouchHelper.LEFT);
        AppScreen.waitFor(() -> true, 0);
        assertEquals(0, bookmarks.getAdapter().getItemCount());
        assertTrue(store.getAll().isEmpty());
    }

    @Test
    public void shareAppAndShareDocumentStartTheirIntents() throws Exception {
        MainActivity activity = startApp();
        // The toolbar share sends the app's start URL, after a fixed prefix, as plain text in an
        // ACTION_SEND intent.
        tap(activity, MenuAction.SHARE);
        Intent app = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, app.getAction());
        assertEquals("Try the Sample App: " + CONTENT + "app.xml", app.getStringExtra(Intent.EXTRA_TEXT));

        // SHARE_D shares the current document, so it is tapped on a page reached from the drawer.
        // The subject and the item title checked below belong to that page.
        openDrawerItem(activity, drawerItemId(activity, "Share"), "Tap the share icon");
        tap(activity, MenuAction.SHARE_D);
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, page.getAction());
        assertEquals("A shared page", page.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Share the page", activity.toolbar.getMenu().findItem(MenuAction.SHARE_D.getId()).getTitle());
    }

    @Test
    public void aboutShowsItsMessageAsMarkdown() throws Exception {
        MainActivity activity = startApp();
        tap(activity, MenuAction.ABOUT);
        assertEquals("About\nSample App shows the pages this app can build.", dialogText());
        Spanned text = (Spanned) ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.mi_text)).getText();
        StyleSpan[] spans = text.getSpans(0, text.length(), StyleSpan.class);
        // Style 1 is Typeface.BOLD. A bold span that ends at the length of "Sample App" shows that
        // the markdown emphasis became a span over just those words.
        assertTrue(Arrays.stream(spans).anyMatch(s -> s.getStyle() == 1 && text.getSpanEnd(s) == "Sample App".length()));
    }

    @Test
    public void dataUsageShowsTheTrafficStats() throws Exception {
        MainActivity activity = startApp();
        tap(activity, MenuAction.USAGE);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Data Usage", ((TextView) dialog.findViewById(R.id.mi_title)).getText().toString());
        ListView list = dialog.findViewById(R.id.ts_list);
        // The first row starts with the total traffic to two decimals, zero in a fresh run,
        // followed by a since-line. The second row holds the version string.
        assertTrue(list.getAdapter().getItem(0).toString().startsWith("Data Usage: 0.00 MBytes\nSince: "));
        assertTrue(list.getAdapter().getItem(1).toString().contains("Ver. 1.1.2"));
    }

    @Test
    public void rateAppOpensTheStoreOrSaysThereIsNone() throws Exception {
        MainActivity activity = startApp();
        // With checkActivities(true), starting an intent that no activity resolves fails. The
        // first tap therefore finds no store app, shows the error toast and starts nothing.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        tap(activity, MenuAction.RATE);
        assertEquals(activity.getString(R.string.err_rateApp), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(activity).getNextStartedActivity() == null);

        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=nu.bi.binuapp"));
        // Registering a resolver for the market URI lets the second tap start it. A successful
        // start also sets rated_app in the MainActivity preferences.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(store, new ResolveInfo());
        tap(activity, MenuAction.RATE);
        assertEquals(store.getData(), shadowOf(activity).getNextStartedActivity().getData());
        assertTrue(activity.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).getBoolean("rated_app", false));
    }

    @Test
    public void developerMenuSetsConfigClearsCacheShowsBuildAndSendsLog() throws Exception {
        MainActivity activity = startApp();
        // The config dialog shows the proxy mode and prefills the start URL from the running
        // configuration.
        tap(activity, MenuAction.CONFIG);
        AlertDialog config = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Proxy: PRODUCTION", ((TextView) config.findViewById(R.id.sc_proxy)).getText().toString());
        EditText startUrl = config.findViewById(R.id.sc_starturl);
        assertEquals(CONTENT + "app.xml", startUrl.getText().toString());

        config.findViewById(R.id.sc_clearCache).performClick();
        assertEquals("cache cleared", ShadowToast.getTextOfLatestToast());

        // Build info opens a second dialog on top of the config dialog. getLatestDialog now
        // returns that second dialog, while config keeps its own reference for the later steps.
        config.findViewById(R.id.sc_build).performClick();
        AlertDialog build = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) build.findViewById(android.R.id.message)).getText().toString().contains("\"appId\": 1001"));

        // on Android, Downloads lies in the external storage that the FileProvider's external-path names
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // Puts Robolectric's external storage at the parent of Downloads, so the log file lands
        // where the provider URI expects it. Both storage permissions are granted before sending.
        ShadowEnvironment.setExternalStorageDirectory(downloads.getParentFile().toPath());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // Send log writes nu.bi.binuapp.txt into Downloads and wraps a message/rfc822 send intent
        // in a chooser. The attached stream is a content URI under the provider authority, the
        // external path name and the Download folder.
        config.findViewById(R.id.sc_sendLog).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertEquals("content://nu.bi.binuapp.nu.bi.provider/external/Download/nu.bi.binuapp.txt",
                mail.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        assertTrue(new File(downloads, "nu.bi.binuapp.txt").exists());

        // Save applies the edits: the new start URL is stored as sc_starturl, and the unticked
        // welcome box is stored as sc_firstrun false.
        startUrl.setText(CONTENT + "app-md.xml");
        ((CheckBox) config.findViewById(R.id.sc_welcome_state)).setChecked(false);
        config.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppScreen.waitFor(() -> true, 0);
        SharedPreferences prefs = activity.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
        assertEquals(CONTENT + "app-md.xml", prefs.getString("sc_starturl", null));
        assertFalse(prefs.getBoolean("sc_firstrun", true));

        // a start URL without a path leaves the base of the app page whole
        prefs.edit().putString("sc_starturl", "http://content.binuapp.example").commit();
        // The restart makes the app read the stored sc_starturl again before the static
        // configuration is checked.
        restart();
        assertEquals(CONTENT + "app.xml", Constants.mConfig.mBaseUrl);
    }

    @Test
    public void bookmarksShowAgainWhenTheScreenIsMadeAgain() throws Exception {
        // Seeds one bookmark through the application context before any activity exists, so it is
        // already present at launch.
        RuntimeEnvironment.getApplication().getSharedPreferences(MenuAction.BOOKMARK.getStore(), Context.MODE_PRIVATE).edit()
                .putStringSet(CONTENT + "bookmark.xml?binuTag=3", new HashSet<>(Arrays.asList(
                        "title=Saved page", "days=3", "thumbUrl=" + CONTENT + "img/thumb.png"))).commit();
        BinuActivity activity = AppScreen.launch(CONTENT + "app-extras.xml", "PRODUCTION"); // a drawer, no bottom bar
        AppScreen.waitFor(() -> AppScreen.pageShown(activity), 20000);
        // Bookmarks are chosen by the action's menu id here, because this app page's titles are
        // not looked up.
        activity.navigationView.getMenu().performIdentifierAction(MenuAction.BOOKMARK.getId(), 0);
        AppScreen.waitFor(() -> AppScreen.text(activity.mainContent).contains("Saved page"), 10000);
        // Recreating builds a new activity instance. The wait needs that instance to have its app
        // node and to show the saved title again.
        BinuActivity again = (BinuActivity) AppScreen.recreate(activity);
        AppScreen.waitFor(() -> again.appNode != null && AppScreen.text(again.mainContent).contains("Saved page"), 20000);
    }
}
