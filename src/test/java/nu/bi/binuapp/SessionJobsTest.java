/*
 * Checks the session side of the app end to end: analytics tracking of pages, the X-Binu and
 * context headers on page requests, the context reports posted to the proxy host, the
 * installed-apps report, and when video ads are set up. The request log on the local server is
 * cleared before each test, so every count and index read from reports() belongs to that test
 * alone. Reports are read after actions that end or start a session, such as restart() or a second
 * launch, because the tests expect the later reports to arrive then.
 */
package nu.bi.binuapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;

import app.telemetry.UsageDatabase;

import com.xminds.videoadlib.controller.VideoAdsClient;

import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.piwik.sdk.TrackMe;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import nu.bi.binuproxy.BinuTracker;
import nu.bi.coreapp.BinuActivity;
import nu.bi.coreapp.ContentFragment;
import nu.bi.coreapp.R;

/** J24, J25, J28, J29: analytics, the session headers and reports, installed apps and video ads, from the start. */
@RunWith(RobolectricTestRunner.class)
public class SessionJobsTest extends AppTest {

    private static final String CONTENT = "http://content.binuapp.example/";

    /** Each test reads only what reached the stand-in proxy during it. */
    @Before
    public void forgetRequests() throws Exception {
        // Sends a DELETE to the log endpoint with NO_PROXY, so the request skips any configured
        // proxy. getResponseCode is what sends the request and reads the reply.
        HttpURLConnection forget = (HttpURLConnection) new URL("http://127.0.0.1/__stub/requests").openConnection(Proxy.NO_PROXY);
        forget.setRequestMethod("DELETE");
        forget.getResponseCode();
    }

    /** Chooses the drawer entry, as the user does, and waits until the page of that URL is shown. */
    static void openDrawerItem(BinuActivity activity, String title, String url) throws Exception {
        // Waits until the main fragment is a ContentFragment with a parsed doc whose clickUrl
        // equals CONTENT plus the given path. A page left over from an earlier step therefore does
        // not pass.
        choose(activity, title);
        AppScreen.waitFor(() -> {
            Fragment page = activity.getSupportFragmentManager().findFragmentById(R.id.main_content);
            return page instanceof ContentFragment && ((ContentFragment) page).doc != null
                    && ((ContentFragment) page).clickUrl.equals(CONTENT + url);
        }, 10000);
    }

    /** The context reports (POSTs to the proxy itself) that the stand-in proxy received. */
    static List<JSONObject> reports() throws Exception {
        // Keeps only requests whose url is exactly the proxy host root, in log order, so index 0
        // is the first report of the test and index 1 the second.
        JSONArray requests = new JSONArray(StubServers.requests());
        List<JSONObject> reports = new ArrayList<>();
        for (int i = 0; i < requests.length(); i++) {
            if (requests.getJSONObject(i).getString("url").equals("http://h2opt.vendor.example/")) {
                reports.add(requests.getJSONObject(i));
            }
        }
        return reports;
    }

    @Test
    public void analyticsTrackScreensAndEventsOfAppPages() throws Exception {
        MainActivity activity = startApp();
        openDrawerItem(activity, "Analytics", "analytics.xml");
        assertEquals(1, BinuTracker.tracker.config.siteId);
        // Every tracked hit is scanned, so other hits before or between them do not matter. It
        // needs one screen view for the page URL and one event with its category, action, name and
        // two custom dimensions.
        boolean screen = false, event = false;
        for (TrackMe t : BinuTracker.tracker.tracked) {
            screen |= (CONTENT + "analytics.xml").equals(t.get("url")) && "Analytics".equals(t.get("action_name"));
            event |= "sample".equals(t.get("e_c")) && "view".equals(t.get("e_a")) && "analytics-page".equals(t.get("e_n"))
                    && "1".equals(t.get("dimension2")) && "standalone".equals(t.get("dimension3"));
        }
        assertTrue(screen && event);
    }

    @Test
    public void sessionHeadersAndReportsReachTheProxy() throws Exception {
        // Sets ANDROID_ID before start, so the did field in the header, the context and the
        // reports can be matched exactly.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5e55104d0de71ce5");
        MainActivity activity = startApp();
        openDrawerItem(activity, "Share", "share.xml");
        JSONArray requests = new JSONArray(StubServers.requests());
        JSONObject page = null;
        for (int i = 0; i < requests.length(); i++) {
            // Keeps the last logged request for share.xml if it was fetched more than once.
            page = requests.getJSONObject(i).getString("url").equals(CONTENT + "share.xml") ? requests.getJSONObject(i) : page;
        }
        // The header must begin with protocol, device id, app id and flags in that order and end
        // with a numeric t field. The middle is left open.
        assertTrue(page.getJSONArray("x_binu").getString(0).matches("proto=3, did=5e55104d0de71ce5, appId=1001, flags=0x6, .*, t=\\d+"));
        JSONObject context = page.getJSONArray("x_binu_context").getJSONObject(0);
        assertEquals("5e55104d0de71ce5", context.getString("did"));
        assertEquals("1001", context.getJSONObject("s").getString("appId"));
        // During the first session exactly one report reaches the proxy host.
        assertEquals(1, reports().size());

        // Restarting ends the session and sends a second report. Its first body entry carries the
        // device id again.
        restart();
        List<JSONObject> reports = reports();
        assertEquals(2, reports.size());
        JSONObject stopped = reports.get(1).getJSONArray("body").getJSONObject(0);
        assertEquals("5e55104d0de71ce5", stopped.getString("did"));
        // one period in the foreground with its two navigations: the home page and the share page
        JSONArray period = stopped.getJSONArray("a").getJSONArray(0);
        assertEquals(1, period.getInt(2));
        assertEquals(2, period.getInt(4));
    }

    @Test
    public void installedAppsReportLeavesWithTheSession() throws Exception {
        // Installs a package with a name and version before launch, so the app's installed-apps
        // scan can see it.
        PackageInfo chat = new PackageInfo();
        chat.packageName = "com.example.chat";
        chat.versionName = "2.4";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(chat);
        DialogJobsTest.launch(CONTENT + "app-extras.xml", new Bundle());
        // The first launch records an apps entry in the usage database. Waiting for it makes sure
        // the scan has finished before the next launch.
        AppScreen.waitFor(() -> new UsageDatabase(RuntimeEnvironment.getApplication()).loadUsages(false).toString().contains("apps"), 10000);

        DialogJobsTest.launch(CONTENT + "app-extras.xml", new Bundle());
        // The second launch sends the stored records as report 1. Its body holds the package name
        // and version as the first two fields of an array.
        String sent = reports().get(1).getJSONArray("body").toString();
        assertTrue(sent, sent.contains("[\"com.example.chat\",\"2.4\","));
    }

    @Test
    public void videoAdsAreOffUnlessTheAttributeTurnsThemOn() throws Exception {
        // The ad client keeps static state between tests, so it is reset before the first launch.
        VideoAdsClient.initialised = null;
        VideoAdsClient.shown.clear();
        BinuActivity activity = DialogJobsTest.launch(CONTENT + "app-extras.xml", new Bundle());
        openDrawerItem(activity, "Video", "home.xml?binuvid=1");
        // Without the showVideoAd extra, opening a binuvid page neither initialises the client nor
        // shows an ad.
        assertTrue(VideoAdsClient.initialised == null && VideoAdsClient.shown.isEmpty());

        Bundle on = new Bundle();
        on.putBoolean("showVideoAd", true);
        BinuActivity shown = DialogJobsTest.launch(CONTENT + "app-extras.xml", on);
        // With the extra, the client is initialised at launch but shows nothing until the binuvid
        // page opens. Then one entry naming the ad server and the proxy host is recorded.
        assertTrue(VideoAdsClient.initialised != null && VideoAdsClient.shown.isEmpty());
        openDrawerItem(shown, "Video", "home.xml?binuvid=1");
        assertEquals(Arrays.asList("http://ads.vendor.example h2opt.vendor.example"), VideoAdsClient.shown);
    }
}
