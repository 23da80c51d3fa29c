/*
 * Checks the dialogs an app page brings: the rate and share prompts that follow a count of
 * navigations, the news and update messages that show always, once or daily, the first-run welcome
 * pager and the network banner. The launch helper closes what ran before, resets the recorded
 * dialogs and starts BinuActivity on a given app page, so each launch's dialogs are read alone;
 * other helpers read the navigation count from the proxy's preferences, press dialog buttons and
 * fake network changes. State kept in shared preferences carries from one launch to the next, so
 * the steps within a test depend on their order.
 */
package nu.bi.binuapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import nu.bi.binuproxy.BinuProxy;
import nu.bi.coreapp.BinuActivity;
import nu.bi.coreapp.BinuAppAttributes;
import nu.bi.coreapp.R;
import nu.bi.coreapp.WelcomeFragment;

/** J18-J20: the app page's dialogs, the welcome pager and the banner, from the start. */
@RunWith(RobolectricTestRunner.class)
public class DialogJobsTest extends AppTest {

    /**
     * Base of the app page URLs launched here.
     */
    private static final String CONTENT = "http://content.binuapp.example/";

    static int navCount(Context context) {
        // -1 when no count has been stored.
        return context.getSharedPreferences("BinuProxy", Context.MODE_PRIVATE).getInt("nav_count", -1);
    }

    /** Opens drawer pages, as the user does; each one counts as a navigation. */
    static void navigate(MainActivity activity, String... titles) throws Exception {
        for (String title : titles) {
            // The count before each choice; the next page is opened only after this one has raised
            // it by exactly one.
            int count = navCount(activity);
            choose(activity, title);
            AppScreen.waitFor(() -> navCount(activity) == count + 1, 10000);
        }
    }

    static String title(Dialog dialog) {
        // The title as the Robolectric shadow recorded it.
        return shadowOf((AlertDialog) dialog).getTitle().toString();
    }

    static void press(Dialog dialog, int button) throws Exception {
        ((AlertDialog) dialog).getButton(button).performClick();
        // A condition that is already true still runs one idle pass, so work posted by the
        // button's handler runs before returning.
        AppScreen.waitFor(() -> true, 0);
    }

    @Test
    public void rateAndSharePromptsComeAfterTheirCountRemindResetsDeclineStops() throws Exception {
        // A restart resets the recorded dialogs, so none shown means no prompt is due yet.
        MainActivity activity = restart();
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        // Five navigations; the restart after them shows both prompts.
        navigate(activity, "List", "Cards", "Image", "Buttons", "Bookmark");

        activity = restart();
        // Rate comes first and share second in the list of shown dialogs.
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        Dialog rate = ShadowDialog.getShownDialogs().get(0);
        Dialog share = ShadowDialog.getShownDialogs().get(1);
        assertEquals("Rate us", title(rate));
        assertEquals("Share App", title(share));
        press(share, DialogInterface.BUTTON_NEGATIVE);
        // The neutral button on rate sets the navigation count back to 0, so the prompt comes
        // again after as many navigations.
        press(rate, DialogInterface.BUTTON_NEUTRAL);
        assertEquals(0, navCount(activity));

        activity = restart();
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        navigate(activity, "List", "Cards", "Image", "Buttons", "Bookmark");
        // Share was declined, so after five more navigations only rate shows.
        restart();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals("Rate us", title(ShadowDialog.getLatestDialog()));
    }

    /** Starts the shell on an app page with MainActivity's attributes and more, and waits for its page. */
    static BinuActivity launch(String appNodeUrl, Bundle more) throws Exception {
        // Closes the earlier activities and resets the recorded dialogs, so getShownDialogs holds
        // only this launch's.
        AppScreen.close();
        ShadowDialog.reset();
        // The extras start as a copy of more, then the fixed attributes are put over it, replacing
        // any of the same keys.
        Bundle extras = new Bundle(more);
        extras.putString("deployment", "production");
        extras.putInt("binuAppId", 1001);
        extras.putString("appNodeUrl", appNodeUrl);
        extras.putString("mode", BinuAppAttributes.DeployMode.STANDALONE.name());
        BinuActivity.appAttributes = new BinuAppAttributes(RuntimeEnvironment.getApplication(), extras);
        BinuActivity activity = AppScreen.start(BinuActivity.class);
        AppScreen.waitFor(() -> AppScreen.pageShown(activity), 20000);
        return activity;
    }

    static String text(Dialog dialog) {
        // The dialog's content view is a TextView holding the rendered markdown.
        return ((TextView) shadowOf((AlertDialog) dialog).getView()).getText().toString();
    }

    @Test
    public void viewAndUpdateDialogsShowTheirMarkdownAlwaysOnceOrDaily() throws Exception {
        BinuActivity activity = launch(CONTENT + "app-dialogs.xml", new Bundle());
        // Both messages show on the first launch, news then update.
        Dialog view = ShadowDialog.getShownDialogs().get(0);
        Dialog update = ShadowDialog.getShownDialogs().get(1);
        assertEquals("News", title(view));
        assertEquals("Read the news page.", text(view));
        Spanned spanned = (Spanned) ((TextView) shadowOf((AlertDialog) view).getView()).getText();
        // The second StyleSpan in the message covers the word "news".
        assertEquals("news", spanned.subSequence(spanned.getSpanStart(spanned.getSpans(0, spanned.length(), StyleSpan.class)[1]),
                spanned.getSpanEnd(spanned.getSpans(0, spanned.length(), StyleSpan.class)[1])).toString());
        assertEquals("Update", title(update));
        assertEquals("Version 2 is out.", text(update));
        press(update, DialogInterface.BUTTON_POSITIVE);
        // Accepting the update finishes the activity.
        assertTrue(activity.isFinishing());

        launch(CONTENT + "app-dialogs.xml", new Bundle());
        // On the second launch only the news shows; the update waits.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals("News", title(ShadowDialog.getLatestDialog()));
        // a day later
        SharedPreferences prefs = activity.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
        // One less in the stored msg_node_date makes the next launch see the update as last shown
        // a day earlier; 0 when not stored.
        prefs.edit().putInt("msg_node_date", prefs.getInt("msg_node_date", 0) - 1).commit();
        launch(CONTENT + "app-dialogs.xml", new Bundle());
        assertEquals("Update", title(ShadowDialog.getLatestDialog()));

        launch(CONTENT + "app-single.xml", new Bundle());
        assertEquals("This app has a single page and no drawer.", text(ShadowDialog.getLatestDialog()));
        launch(CONTENT + "app-single.xml", new Bundle());
        // The single-page app's message shows on the first launch only.
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }

    static boolean appPageShown(BinuActivity activity) {
        // The app page is shown once the app node is loaded, the welcome pager is gone and the
        // main text starts with the home page's heading.
        return activity.appNode != null && activity.findViewById(R.id.welcome_viewpager) == null
                && AppScreen.text(activity.mainContent).startsWith("Welcome\n");
    }

    @Test
    public void welcomePagerShowsOnFirstRunThenTheAppPage() throws Exception {
        Bundle welcome = new Bundle();
        welcome.putString("welcomeUrl", CONTENT + "welcome.xml");
        // The welcomeUrl attribute points at the pager's page on the content server.
        BinuActivity activity = launch(CONTENT + "app.xml", welcome);
        // both pages of the pager load, each in its own time
        AppScreen.waitFor(() -> AppScreen.text(activity.mainContent).contains("Welcome to the sample app.")
                && AppScreen.text(activity.mainContent).contains("Tap FINISH to open the app."), 10000);
        ViewPager pager = activity.findViewById(R.id.welcome_viewpager);
        Button next = activity.findViewById(R.id.welcome_next);
        assertEquals("NEXT", next.getText().toString());
        next.performClick();
        AppScreen.waitFor(() -> pager.getCurrentItem() == 1, 5000);
        // On the last page the button reads FINISH and skip is hidden.
        assertEquals("FINISH", next.getText().toString());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.welcome_skip).getVisibility());
        next.performClick();
        AppScreen.waitFor(() -> appPageShown(activity), 10000);

        BinuActivity again = launch(CONTENT + "app.xml", welcome);
        // No wait is needed: launch has waited for a shown page, and the pager does not come back
        // once the first run is done.
        assertTrue(appPageShown(again));

        // the developer menu's "First run" box asks for it again
        again.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit().putBoolean("sc_firstrun", true).commit();
        // With sc_firstrun set to true, the pager shows again on this launch.
        BinuActivity skipping = launch(CONTENT + "app.xml", welcome);
        // views made again, the fragments kept: a page shows its content again, the new buttons work
        AppScreen.waitFor(() -> AppScreen.text(skipping.mainContent).contains("Welcome to the sample app."), 10000);
        Fragment top = skipping.getSupportFragmentManager().findFragmentById(R.id.main_content);
        // The child page whose clickUrl ends with welcome1.xml.
        Fragment page = top.getChildFragmentManager().getFragments().stream()
                .filter(f -> ((WelcomeFragment) f).clickUrl.endsWith("welcome1.xml")).findFirst().get();
        // The page's view is made again from the kept fragment and must show its content again.
        remake(page);
        assertTrue(AppScreen.text(page.getView()).contains("Welcome to the sample app."));
        // Remaking the top fragment makes new buttons; skip must still lead to the app page.
        remake(top);
        skipping.findViewById(R.id.welcome_skip).performClick();
        AppScreen.waitFor(() -> appPageShown(skipping), 10000);
    }

    static void network(BinuActivity activity, int type) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A negative type means no active network; any other gives a connected network of that
        // type.
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
        // The connectivity broadcast makes the app read the new state, and the idle pass runs its
        // receiver.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bannerShowsTheNetworkState() throws Exception {
        BinuActivity activity = launch(CONTENT + "app-extras.xml", new Bundle());
        View banner = activity.findViewById(R.id.banner);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // Before any change the banner reads as low data.
        assertEquals("Low data\nThis app uses little of your data", AppScreen.text(banner));
        network(activity, ConnectivityManager.TYPE_WIFI);
        assertEquals("Wi-Fi\nConnected through Wi-Fi", AppScreen.text(banner));
        network(activity, -1);
        assertEquals("Offline\nNo network connection", AppScreen.text(banner));
        network(activity, ConnectivityManager.TYPE_MOBILE);
        // On mobile, the proxy's FREE status turns the banner to free data and PAID turns it back
        // to low data.
        BinuProxy.onNetworkChange(BinuProxy.NETWORK_STATUS_CHANGE, BinuProxy.FreeStatus.FREE);
        assertEquals("Free data\nThis app costs you no data", AppScreen.text(banner));
        BinuProxy.onNetworkChange(BinuProxy.NETWORK_STATUS_CHANGE, BinuProxy.FreeStatus.PAID);
        assertEquals("Low data\nThis app uses little of your data", AppScreen.text(banner));
    }

    /** Makes the fragment's view again, as a pager or the back stack does. */
    static void remake(Fragment fragment) {
        // Detaching with commitNow destroys the view at once; attaching makes it again from the
        // same fragment instance.
        fragment.getFragmentManager().beginTransaction().detach(fragment).commitNow();
        fragment.getFragmentManager().beginTransaction().attach(fragment).commitNow();
    }
}
