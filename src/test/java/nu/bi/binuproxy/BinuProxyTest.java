package nu.bi.binuproxy;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

import app.proxy.ProxyResolver;
import app.referrer.ReferrerListener;
import app.telemetry.UsageDatabase;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.zip.GZIPInputStream;

import nu.bi.binuproxy.http.BinuHeaders;
import nu.bi.binuproxy.http.Http;
import nu.bi.binuproxy.http.HttpBinuGet;
import nu.bi.binuproxy.http.HttpDelete;
import nu.bi.binuproxy.http.HttpPost;
import nu.bi.binuproxy.http.HttpPut;
import nu.bi.binuproxy.http.HttpUtil;
import nu.bi.binuproxy.session.SessionManager;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.piwik.sdk.TrackMe;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import retrofit2.Call;
import retrofit2.Response;

/** The proxy of Deployment.HTTP2 (h2optsystest, port 443) is this MockWebServer (stubs/hosts). */
@RunWith(RobolectricTestRunner.class)
public class BinuProxyTest {
    final MockWebServer proxy = new MockWebServer();
    /**
     * Init and request callbacks append here; next() consumes the strings in arrival order, so
     * each test reads events in the order it triggered them.
     */
    final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    /**
     * The same map is handed to ProxySettings. Later puts here (channel, buildId) reach what the
     * library reads, and the library writes "referral" back into it, as the referrer test asserts.
     */
    final Map<String, String> extras = new HashMap<>();
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Rebuilt for every test; its pause and stop later close the usage period.
     */
    ActivityController<Activity> activity;

    @Before
    public void startProxy() throws Exception {
        // The fixed loopback port 443 matches the socket address asserted in the errors test; if
        // another process holds the port, every test here fails at setup.
        proxy.start(InetAddress.getByName("127.0.0.1"), 443);
        // The fixed device id appears as did in X-Binu and the session context, and as cid in the
        // analytics request.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "dev42");
        extras.put("binuAppId", "7");
        extras.put("binuToken", "t");
        // Clearing the static instance, the network receiver and the cached retrofit forces
        // getInstance and Http to build new ones against this test's settings; otherwise state
        // from an earlier test would carry over.
        BinuProxy.instance = null;
        BinuProxy.networkReceiver = null;
        Http.retrofit = null;
        activity = Robolectric.buildActivity(Activity.class).setup();
        start(extras);
    }

    void start(Map<String, String> extras) throws InterruptedException {
        // Fails the test unless the init listener reports success within next()'s wait.
        BinuProxy.getInstance(activity.get(), new ProxySettings(Deployment.HTTP2, extras), new BinuProxy.OnInitFinishedListener() {
            public void onSuccess() { events.add("init"); }
            public void onFailure() { events.add("failed"); }
        });
        assertEquals("init", next());
    }

    /** The next callback event; callbacks run on the main looper, idled here. */
    String next() throws InterruptedException {
        // Up to 200 rounds of idling the main looper and waiting 25 ms each, about 5 s in all. On
        // timeout it returns null, which the callers' assertEquals then reports as a mismatch.
        String event = null;
        for (int i = 0; i < 200 && event == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            event = events.poll(25, MILLISECONDS);
        }
        return event;
    }

    @After
    public void stopProxy() throws Exception {
        proxy.shutdown();
    }

    void get(String url) {
        // Constructing the HttpBinuGet sends the request. Only onSuccess records an event, so the
        // error texts checked later must arrive there as the body.
        new HttpBinuGet(url) {
            @Override
            public void onSuccess(Response<ResponseBody> response, String body) {
                events.add(body);
            }
        };
    }

    static String context(RecordedRequest request, boolean gzipped) throws Exception {
        // The header is base64 without line breaks. When the context is compressed its bytes are a
        // gzip stream, and the "\A" delimiter makes Scanner return the whole input as one token.
        byte[] data = Base64.decode(request.getHeader("X-Binu-Context"), Base64.NO_WRAP);
        return new Scanner(gzipped ? new GZIPInputStream(new ByteArrayInputStream(data)) : new ByteArrayInputStream(data), "UTF-8")
                .useDelimiter("\\A").next();
    }

    @Test
    public void requestsCarryTheSessionAndStoppedSessionsLeaveWithTheContext() throws Exception {
        proxy.enqueue(new MockResponse().setBody("<doc/>"));
        get("http://content.example/page");
        assertEquals("<doc/>", next());
        RecordedRequest page = proxy.takeRequest();
        assertEquals("GET http://content.example/page HTTP/1.1", page.getRequestLine());
        String xBinu = page.getHeader("X-Binu");
        // The value lists proto, did and appId before the hex flags.
        assertTrue(xBinu, xBinu.startsWith("proto=3, did=dev42, appId=7, flags=0x"));
        // The low three flag bits are 6 here (values 2 and 4 set). The large session below yields
        // 7, so the value-1 bit goes with a gzipped context.
        assertEquals(6, BinuHeaders.parseFlags(xBinu) & 7);
        JSONObject session = new JSONObject(context(page, false));
        assertEquals("dev42", session.getString("did"));
        assertEquals("7", session.getJSONObject("s").getString("appId"));

        // a tagged page (its query map puts binuTag first) is asked without the tag; the proxy's
        // 407 is answered on the same request
        proxy.enqueue(new MockResponse().setResponseCode(407).setHeader("Proxy-Authenticate", "Basic"));
        // This second response answers the retry that carries credentials.
        proxy.enqueue(new MockResponse().setBody("<doc/>"));
        get("http://content.example/page?binuTag=1&z=2");
        assertEquals("<doc/>", next());
        // The request that was answered 407 already lacks binuTag, keeping only z=2.
        assertEquals("GET http://content.example/page?z=2 HTTP/1.1", proxy.takeRequest().getRequestLine());
        page = proxy.takeRequest();
        assertEquals("application/xml", page.getHeader("Accept"));
        assertTrue(page.getHeader("Proxy-Authorization").startsWith("Basic "));

        // a session over 1 KiB is gzipped
        extras.put("channel", new String(new char[1100]).replace('\0', 'c'));
        // Re-initialising the session picks up the 1100-character channel, which makes the context
        // large enough to be gzipped; the channel sits at index 6 of the "a" array.
        SessionManager.init(app);
        proxy.enqueue(new MockResponse().setBody("<doc/>"));
        get("http://content.example/page");
        assertEquals("<doc/>", next());
        page = proxy.takeRequest();
        assertEquals(7, BinuHeaders.parseFlags(page.getHeader("X-Binu")) & 7);
        assertEquals(extras.get("channel"), new JSONObject(context(page, true)).getJSONArray("a").getString(6));

        // Each navigation is counted under nav_count in the BinuProxy preferences.
        SessionManager.onNavigate(app, "http://content.example/a", "A");
        assertEquals(1, app.getSharedPreferences("BinuProxy", 0).getInt("nav_count", 0));

        // Stopping the activity stores the session as a usage record with one period, whose index
        // 4 holds the navigation count 1 from above.
        activity.pause().stop();
        UsageDatabase usage = new UsageDatabase(app);
        String stopped = usage.loadUsages(false).get(0);
        JSONArray periods = new JSONObject(stopped).getJSONArray("a");
        assertEquals(1, periods.length());
        assertEquals(1, periods.getJSONArray(0).getInt(4));

        proxy.enqueue(new MockResponse());
        // With true, the stored usages are posted as a JSON array whose first entry has the
        // record's time, with a gzipped context header. Afterwards the database is empty and
        // APP_NET_CHANGE_SENT is set.
        HttpUtil.sendBinuContext(true);
        RecordedRequest report = proxy.takeRequest(5, SECONDS);
        assertEquals("POST", report.getMethod());
        assertEquals(new JSONObject(stopped).getLong("time"), new JSONArray(report.getBody().readUtf8()).getJSONObject(0).getLong("time"));
        assertFalse(context(report, true).isEmpty());
        assertTrue(usage.loadUsages(false).isEmpty());
        assertTrue(Http.APP_NET_CHANGE_SENT);
        // Called again with no argument and nothing stored, no request reaches the server within
        // 300 ms.
        HttpUtil.sendBinuContext();
        assertNull(proxy.takeRequest(300, MILLISECONDS));
    }

    void write(int verb, RequestBody body) {
        // verb 0 sends POST, 1 sends PUT, any other value sends DELETE. onFailure calls super
        // first, so the library's own failure handling, which includes any resend, runs before
        // "failed" is recorded.
        String url = "http://content.example/form";
        if (verb == 0) {
            new HttpPost(url, "text/plain", null, body) {
                public void onSuccess(Response<ResponseBody> r, String text) { events.add(text); }
                public void onFailure(Call<ResponseBody> c, Response<ResponseBody> r) { super.onFailure(c, r); events.add("failed"); }
            };
        } else if (verb == 1) {
            new HttpPut(url, "text/plain", null, body) {
                public void onSuccess(Response<ResponseBody> r, String text) { events.add(text); }
                public void onFailure(Call<ResponseBody> c, Response<ResponseBody> r) { super.onFailure(c, r); events.add("failed"); }
            };
        } else {
            new HttpDelete(url, null, body) {
                public void onSuccess(Response<ResponseBody> r, String text) { events.add(text); }
                public void onFailure(Call<ResponseBody> c, Response<ResponseBody> r) { super.onFailure(c, r); events.add("failed"); }
            };
        }
    }

    @Test
    public void writesAreResentOnEagainWithTheResendFlagOnly() throws Exception {
        RequestBody body = RequestBody.create(MediaType.parse("text/plain"), "x=1");
        // One response per verb that must not cause a resend: EAGAIN with only flag 0x20000 for
        // POST, EPERM for PUT, and status 503 for DELETE even with 0x10000.
        String[] noResend = {"HTTP/1.1 500 EAGAIN", "HTTP/1.1 500 EPERM", "HTTP/1.1 503 EAGAIN"};
        for (int verb = 0; verb < 3; verb++) {
            // A 500 with reason phrase EAGAIN and X-Binu flag 0x10000 causes a resend. The caller
            // first sees "failed" for the original, then "done" from the resend.
            proxy.enqueue(new MockResponse().setStatus("HTTP/1.1 500 EAGAIN").setHeader("X-Binu", "flags=0x10000"));
            proxy.enqueue(new MockResponse().setBody("done"));
            write(verb, body);
            assertEquals("failed", next());
            assertEquals("done", next());
            RecordedRequest first = proxy.takeRequest();
            RecordedRequest again = proxy.takeRequest();
            assertEquals(first.getMethod(), again.getMethod());
            assertEquals("x=1", again.getBody().readUtf8());
            // The original request does not carry 0x10000; the resend sets it and repeats the
            // method and the "x=1" body.
            assertEquals(0, BinuHeaders.parseFlags(first.getHeader("X-Binu")) & 0x10000);
            assertEquals(0x10000, BinuHeaders.parseFlags(again.getHeader("X-Binu")) & 0x10000);

            proxy.enqueue(new MockResponse().setStatus(noResend[verb]).setHeader("X-Binu", verb == 0 ? "flags=0x20000" : "flags=0x10000"));
            write(verb, body);
            assertEquals("failed", next());
            proxy.takeRequest();
            // No further request within 300 ms shows that no resend happened.
            assertNull(proxy.takeRequest(300, MILLISECONDS));

            // a resend that fails reaches the caller as well
            proxy.enqueue(new MockResponse().setStatus("HTTP/1.1 500 EAGAIN").setHeader("X-Binu", "flags=0x10000"));
            proxy.enqueue(new MockResponse().setStatus("HTTP/1.1 500 EPERM"));
            write(verb, body);
            // Both the original failure and the failing resend reach onFailure, so two "failed"
            // events arrive.
            assertEquals("failed failed", next() + " " + next());
            // Both recorded requests are drained so the next verb's takeRequest calls start with
            // its own traffic.
            proxy.takeRequest();
            proxy.takeRequest();
        }
    }

    @Test
    public void errorsBecomeTextsAndTheRulesOfFlagsDomainsAndProxies() throws Exception {
        proxy.enqueue(new MockResponse().setStatus("HTTP/1.1 500 EPERM"));
        get("http://content.example/adult");
        // A 500 EPERM becomes restrictedErrorText filled with the reason phrase.
        assertEquals(String.format(Http.restrictedErrorText, "EPERM"), next());
        // a resent page that meets another error gives that error's text
        proxy.enqueue(new MockResponse().setStatus("HTTP/1.1 500 EAGAIN").setHeader("X-Binu", "flags=0x10000"));
        proxy.enqueue(new MockResponse().setStatus("HTTP/1.1 500 EPERM"));
        get("http://content.example/adult");
        assertEquals(String.format(Http.restrictedErrorText, "EPERM"), next());
        // EAGAIN without the resend flag is not resent: its error text comes
        proxy.enqueue(new MockResponse().setStatus("HTTP/1.1 500 EAGAIN"));
        get("http://content.example/adult");
        assertEquals(String.format(Http.netErrorText, "EAGAIN"), next());

        // The proxy URL reports the deployment's host name with port 443, while the socket address
        // is the loopback this server listens on.
        assertEquals("http://h2optsystest.vendor.example:443/", Http.getProxyUrl());
        assertEquals(InetAddress.getByName("127.0.0.1"), Http.getProxySocketAddress().getAddress());
        assertEquals(443, Http.getProxySocketAddress().getPort());
        // Replacing BinuProxy.settings changes what a new ProxyResolver reports: here the sandbox
        // host on port 80.
        BinuProxy.settings = new ProxySettings(Deployment.SANDBOX, extras);
        assertEquals("http://h2optsandbox.vendor.example:80", new ProxyResolver().toString());

        // With the server down, the connection failure yields netErrorText filled with "Network
        // Error".
        proxy.shutdown();
        get("http://content.example/page");
        assertEquals(String.format(Http.netErrorText, "Network Error"), next());

        // parseFlags reads the hex after "flags=" or a bare hex string. A non-hex value, a missing
        // flags field or null all give 0.
        assertEquals(0x1106, BinuHeaders.parseFlags("proto=3, did=x, flags=0x1106, t=1"));
        assertEquals(16, BinuHeaders.parseFlags("0x10"));
        assertEquals(0, BinuHeaders.parseFlags("proto=3, flags=zz"));
        assertEquals(0, BinuHeaders.parseFlags("proto=3, did=x"));
        assertEquals(0, BinuHeaders.parseFlags(null));

        // The host is matched case-insensitively, and path and query are ignored. A data-free name
        // followed by a further domain does not match, and neither does an unrelated host.
        assertTrue(BinuProxy.isDatafreeSite("http://news.vendor.example/a?b=c"));
        assertTrue(BinuProxy.isDatafreeSite("https://CONTENT.binuapp.example/"));
        assertFalse(BinuProxy.isDatafreeSite("http://content.binuapp.example.other.example/"));
        assertFalse(BinuProxy.isDatafreeSite("http://other.example/"));
    }

    @Test
    public void analyticsKeepPiwikScreensAndEventsAndSendGoogleViews() throws Exception {
        // Resetting the tracker statics makes enableTracking create its tracker afresh.
        BinuTracker.tracker = null;
        BinuTracker.trackingFlags = 0;
        // The SIM operator set before SessionManager.init becomes dimension4. buildId and channel,
        // put into extras afterwards, still reach dimensions 2 and 3 through the shared map.
        shadowOf((TelephonyManager) app.getSystemService(TelephonyManager.class)).setSimOperator("65501");
        SessionManager.init(app);
        extras.put("buildId", "12");
        extras.put("channel", "web");
        ProxySettings settings = BinuProxy.getSettings();

        // In the request, the BINUANL marker is replaced by cid, uip=0 and the URL-encoded page
        // URL, so the query survives only as encoded text inside dl.
        settings.enableTracking(app, BinuTracker.GOOGLE_TRACKING, "http://ga.example/collect?v=1&BINUANL");
        proxy.enqueue(new MockResponse());
        BinuTracker.track(BinuTracker.TrackType.VIEW, new TrackAttributes().setUrl("http://content.example/a?b=1&c=2").setTitle("A"));
        assertEquals("GET http://ga.example/collect?v=1&cid=dev42&uip=0&dl=http%3A%2F%2Fcontent.example%2Fa%3Fb%3D1%26c%3D2 HTTP/1.1",
                proxy.takeRequest(5, SECONDS).getRequestLine());

        // An interval of 30 seconds set before enabling ends up as 30000 ms on the tracker.
        settings.setPiwikDispatchInterval(30);
        settings.enableTracking(app, BinuTracker.PIWIK_TRACKING, "3");
        assertEquals(30000, BinuTracker.tracker.dispatchInterval);
        assertEquals(Deployment.HTTP2.mPiwikServer, BinuTracker.tracker.config.apiUrl);
        // The site id string "3" becomes the integer siteId, and the API URL comes from the
        // deployment.
        assertEquals(3, BinuTracker.tracker.config.siteId);
        proxy.enqueue(new MockResponse());
        // A navigation records a screen view, with its url and with its title as action_name,
        // ahead of the event tracked next.
        SessionManager.onNavigate(app, "http://content.example/b", "B");
        BinuTracker.track(BinuTracker.TrackType.EVENT, new TrackAttributes().setCategoty("video").setAction("play").setName("intro"));
        List<TrackMe> tracked = BinuTracker.tracker.tracked;
        assertEquals(2, tracked.size());
        assertEquals("http://content.example/b", tracked.get(0).get("url"));
        assertEquals("B", tracked.get(0).get("action_name"));
        TrackMe event = tracked.get(1);
        assertEquals("video play intro", event.get("e_c") + " " + event.get("e_a") + " " + event.get("e_n"));
        // dimension1 is the referral recorded at startup; all four dimensions appear on both the
        // screen view and the event.
        String[] dimensions = {"UNSUPPORTED", "12", "web", "65501"};
        for (int i = 0; i < 4; i++) {
            assertEquals(dimensions[i], event.get("dimension" + (i + 1)));
            assertEquals(dimensions[i], tracked.get(0).get("dimension" + (i + 1)));
        }
    }

    @Test
    public void theInstallReferrerIsAskedWhileRetriesRemainAndRecorded() throws Exception {
        // the store of this host does not support it: asked (3 retries at first), recorded as unsupported
        SharedPreferences prefs = app.getSharedPreferences("BinuProxy", 0);
        // The referrer lookup already ran during start in setUp, leaving referral as "UNSUPPORTED"
        // and storing -1. The default 3 would show only if nothing had been stored.
        assertEquals("UNSUPPORTED", extras.get("referral"));
        assertEquals(-1, prefs.getInt("install_referrer", 3));
        Map<String, String> again = new HashMap<>(extras);
        again.remove("referral");
        BinuProxy.instance = null;
        // With -1 stored, a fresh start does not ask again, so the copied map never gets a
        // referral.
        start(again);
        assertNull(again.get("referral"));

        final List<String> ended = new ArrayList<>();
        // The client stub is always ready, returns a fixed referrer, and counts its endConnection
        // calls.
        InstallReferrerClient client = new InstallReferrerClient() {
            public boolean isReady() { return true; }
            public void startConnection(InstallReferrerStateListener listener) { }
            public void endConnection() { ended.add("ended"); }
            public ReferrerDetails getInstallReferrer() {
                Bundle details = new Bundle();
                details.putString("install_referrer", "utm_source=sms");
                return new ReferrerDetails(details);
            }
        };
        // The listener starts with 2 retries and writes into again, the map of the latest
        // settings. OK records the referrer and stores 0. SERVICE_UNAVAILABLE records "SERVICE
        // UNAVAILABLE" and stores 1. FEATURE_NOT_SUPPORTED records "UNSUPPORTED" and stores -1.
        // DEVELOPER_ERROR records "ERROR 3" and stores 1.
        ReferrerListener listener = new ReferrerListener(client, prefs, 2);
        int[] codes = {InstallReferrerClient.InstallReferrerResponse.OK, InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE,
                InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED, InstallReferrerClient.InstallReferrerResponse.DEVELOPER_ERROR};
        String[] referrals = {"utm_source=sms", "SERVICE UNAVAILABLE", "UNSUPPORTED", "ERROR 3"};
        int[] retries = {0, 1, -1, 1};
        for (int i = 0; i < 4; i++) {
            listener.onInstallReferrerSetupFinished(codes[i]);
            assertEquals(referrals[i], again.get("referral"));
            assertEquals(retries[i], prefs.getInt("install_referrer", 9));
        }
        // Across the four outcomes, endConnection is called exactly once.
        assertEquals(1, ended.size());
    }
}
