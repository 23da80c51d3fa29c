/*
 * Exercises the web page screen by calling the callbacks a WebView would call and checking how the
 * app handles each. It covers the loaded URL and X-Binu header, the progress bar, the location
 * prompt, HTTP authentication, app-scheme and outside links, http and blob downloads, and a
 * binuxml link that becomes an in-app page with an access list. A single test runs these steps in
 * order on one page, so each step reads the newest dialog or started activity left by the step
 * before it.
 */
package nu.bi.binuapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import app.web.JsBridge;
import nu.bi.binuproxy.BinuProxy;
import nu.bi.coreapp.BinuWebView;
import nu.bi.coreapp.R;

/**
 * J9: the web page. Robolectric's WebView loads nothing, so the test calls the app's WebViewClient,
 * WebChromeClient, download listener and JavaScript bridge as the WebView would.
 */
@RunWith(RobolectricTestRunner.class)
public class WebPageTest extends AppTest {

    /**
     * Waits until exactly one BinuWebView is in the main content and returns it. After the binuxml
     * link replaces the page, the same call finds the new view.
     */
    static BinuWebView webView(MainActivity activity) throws Exception {
        AppScreen.waitFor(() -> ContentPagesTest.views(activity.mainContent, BinuWebView.class).size() == 1, 10000);
        return ContentPagesTest.views(activity.mainContent, BinuWebView.class).get(0);
    }

    /**
     * Reads only the message view of the latest dialog, without the title.
     */
    static String dialogText() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void webPageLoadsItsUrlAndHandlesItsLinks() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Write permission is granted before start for the downloads later in the test.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = startApp();
        ContentPagesTest.choose(activity, "Web page");
        BinuWebView page = webView(activity);
        ShadowWebView shadow = shadowOf(page);
        assertEquals("http://content.binuapp.example/page.html", shadow.getLastLoadedUrl());
        // The page load carries the X-Binu header with protocol 3, as native page requests do.
        assertTrue(shadow.getLastAdditionalHttpHeaders().get("X-Binu").startsWith("proto=3"));
        WebViewClient client = shadow.getWebViewClient();

        // the progress bar
        ProgressBar progress = activity.mainContent.findViewById(R.id.progressbar_content);
        // Below 100 the bar is visible and shows the value; at 100 it is hidden.
        shadow.getWebChromeClient().onProgressChanged(page, 40);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(40, progress.getProgress());
        shadow.getWebChromeClient().onProgressChanged(page, 100);
        assertEquals(View.GONE, progress.getVisibility());

        // a page asking for the location: the user is asked, and the answer is not kept
        List<String> answers = new ArrayList<>();
        // The callback gets no answer until the user responds to the dialog. OK then answers with
        // allow true and retain false.
        shadow.getWebChromeClient().onGeolocationPermissionsShowPrompt("http://content.binuapp.example/",
                (origin, allow, retain) -> answers.add(origin + " " + allow + " " + retain));
        assertTrue(answers.isEmpty());
        assertEquals(activity.getString(R.string.location_prompt, "http://content.binuapp.example/"), dialogText());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The button's click is delivered through the main looper, so the looper is idled before
        // the answer is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[http://content.binuapp.example/ true false]", answers.toString());

        // HTTP authentication: the app's credentials go to the web view's proxy only
        List<String> auth = new ArrayList<>();
        HttpAuthHandler handler = new HttpAuthHandler() {
            @Override
            public void proceed(String user, String password) {
                auth.add(user);
            }

            @Override
            public void cancel() {
                auth.add("cancel");
            }
        };
        // A request from any other host is cancelled. A request from the host in http.proxyHost
        // proceeds with the app id as the user name.
        client.onReceivedHttpAuthRequest(page, handler, "other.example", "realm");
        client.onReceivedHttpAuthRequest(page, handler, System.getProperty("http.proxyHost"), "realm");
        assertEquals(Arrays.asList("cancel", String.valueOf(BinuProxy.getBinuAppId())), auth);

        // app-scheme link: missing app, then the app
        assertTrue(client.shouldOverrideUrlLoading(page, "whatsapp://send?text=hello"));
        // With no app installed for the scheme, the link is still consumed, and a toast names the
        // link.
        assertEquals("cannot handle whatsapp://send?text=hello", ShadowToast.getTextOfLatestToast());
        // Once the package is installed, the link opens in that package as the matching https
        // link, with its query kept.
        PackageInfo whatsapp = new PackageInfo();
        whatsapp.packageName = "com.whatsapp";
        shadowOf(app.getPackageManager()).installPackage(whatsapp);
        assertTrue(client.shouldOverrideUrlLoading(page, "whatsapp://send?text=hello"));
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals("com.whatsapp", sent.getPackage());
        assertEquals("https://api.whatsapp.com/send?text=hello", sent.getData().toString());
        // The text parameter survives percent-encoding: %20 and %21 come back as a space and an
        // exclamation mark.
        assertTrue(client.shouldOverrideUrlLoading(page, "whatsapp://send?text=hi%20there%21"));
        assertEquals("hi there!", shadowOf(app).getNextStartedActivity().getData().getQueryParameter("text"));

        // leaving the data-free zone asks first; OK opens the site outside
        assertTrue(client.shouldOverrideUrlLoading(page, "http://www.example.com/"));
        // An outside link is consumed and first shows the exit message from a raw resource. Only
        // OK starts a view intent for the site.
        assertEquals(nu.bi.coreapp.Util.readRawFile(activity, R.raw.ccl_exit_msg), dialogText());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://www.example.com/", shadowOf(app).getNextStartedActivity().getDataString());

        // downloads: http to the DownloadManager, blob through the page's script and JsBridge
        shadow.getDownloadListener().onDownloadStart("http://content.binuapp.example/img/photo.png", "UA",
                "attachment; filename=photo.png", "image/png", 100);
        // The http download is queued with the DownloadManager as request 0, with its URL
        // unchanged.
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals("http://content.binuapp.example/img/photo.png",
                shadowOf(shadowOf(downloads).getRequest(0)).getUri().toString());
        page.setProxyMode(BinuWebView.ProxyMode.EXTERNAL, null); // blobs are read in the page in any mode
        // A blob URL is read inside the page: the app loads a script that calls the bridge's
        // saveBlobData with the base64 data and the file name from the content disposition.
        shadow.getDownloadListener().onDownloadStart("blob:http://content.binuapp.example/1", "UA",
                "attachment; filename=note.txt", "text/plain", 5);
        assertTrue(shadow.getLastLoadedUrl().contains("binu.saveBlobData(base64data, 'note.txt')"));
        ((JsBridge) shadow.getJavascriptInterface("binu")).saveBlobData("data:text/plain;base64,aGVsbG8=", "note.txt");
        // The bridge decodes the data URL and writes the bytes to Downloads under the given name.
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "note.txt");
        assertEquals("hello", new String(Files.readAllBytes(saved.toPath()), "UTF-8"));

        // a binuxml link opens as a native page: an in-app web view of inline html with its ACL
        assertTrue(client.shouldOverrideUrlLoading(page, "http://content.binuapp.example/inapp.xml?binuxml=1"));
        // The native page replaces the web view. The new view is recognised by its
        // loadDataWithBaseURL call, since it loads inline HTML instead of a URL.
        AppScreen.waitFor(() -> shadowOf(webView(activity)).getLastLoadDataWithBaseURL() != null, 10000);
        BinuWebView inApp = webView(activity);
        assertTrue(shadowOf(inApp).getLastLoadDataWithBaseURL().data.contains("Blocked</a>"));
        // Inline data causes no progress callbacks here, so the bar stays hidden.
        assertEquals(View.GONE, activity.mainContent.findViewById(R.id.progressbar_content).getVisibility());
        WebViewClient inAppClient = shadowOf(inApp).getWebViewClient();
        // The in-app client lets an allowed URL load in the view by returning false. A blocked
        // host is consumed with true and shows the blocked message.
        assertFalse(inAppClient.shouldOverrideUrlLoading(inApp, "http://content.binuapp.example/page.html"));
        assertTrue(inAppClient.shouldOverrideUrlLoading(inApp, "http://blocked.example/"));
        assertEquals(nu.bi.coreapp.Util.readRawFile(activity, R.raw.ccl_blocked_msg), dialogText());
    }
}
