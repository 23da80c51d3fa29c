/*
 * Sends screen and event tracking to a Piwik tracker and, for screen views, builds a Google
 * Analytics URL; all state is static. enable sets bits in trackingFlags, creating the Piwik
 * tracker once or storing the Google URL, and track does nothing until a bit is set. getInstance
 * must run before enabling Piwik, since the tracker is built from the stored application context.
 */
package nu.bi.binuproxy;

import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.util.Log;

import app.support.tasks.GoogleTrackingTask;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import nu.bi.binuproxy.http.Http;
import nu.bi.binuproxy.session.SessionManager;

import org.piwik.sdk.Piwik;
import org.piwik.sdk.TrackMe;
import org.piwik.sdk.Tracker;
import org.piwik.sdk.TrackerConfig;
import org.piwik.sdk.extra.CustomDimension;
import org.piwik.sdk.extra.TrackHelper;

import timber.log.Timber;

public class BinuTracker {

    public enum TrackType {
        VIEW,
        EVENT,
        AB_TESTING,
        UNKNOWN
    }

    public static final int PIWIK_TRACKING = 0x01;
    public static final int GOOGLE_TRACKING = 0x02;

    public static BinuTracker instance;
    /**
     * Always an application context, never the activity passed in, as the constructor resolves it.
     */
    public static Context appContext;

    public static Tracker tracker;
    public static Uri googleAnalyticsUri;

    public static int trackingFlags;
    public static boolean screenTrackingEnabled;

    public BinuTracker(Context context) {
        // keep a copy of application context
        appContext = (context instanceof Application) ? context : context.getApplicationContext();
    }

    /**
     * The first call creates the instance; later calls return it whatever context is passed.
     */
    public static synchronized BinuTracker getInstance(@NonNull Context context, @NonNull ProxySettings settings) {
        if (instance != null) return instance;
        instance = new BinuTracker(context);
        return instance;
    }

    public static void track(TrackType type, TrackAttributes data) {
        // Nothing is tracked until enable has set at least one service bit.
        if (trackingFlags == 0) return;

        TrackMe tme = null;
        switch (type) {
            case VIEW:
                // Screen views also need screen tracking turned on and a non-empty URL.
                if (!screenTrackingEnabled) return;
                String url = data.url;
                if (url == null || url.isEmpty()) return;

                // Google tracking
                if ((trackingFlags & GOOGLE_TRACKING) == GOOGLE_TRACKING) {
                    String pageUrl = data.url;
                    String logUrl = googleAnalyticsUri.toString();
                    // A "BINUANL" query parameter acts as a placeholder, and replace swaps every
                    // occurrence in the string. For example, "...?BINUANL" becomes
                    // "...?cid=<device id>&uip=<client ip>&dl=<encoded page url>".
                    if (googleAnalyticsUri.getQueryParameterNames().contains("BINUANL")) {
                        logUrl = logUrl.replace("BINUANL", String.format("cid=%s&uip=%s&dl=%s", SessionManager.getDeviceId(), Http.getClientIpAddr(), Uri.encode(pageUrl)));
                    }
                    String trackingMessage = "execGoogleTracking: url=" + logUrl;
                    new GoogleTrackingTask(logUrl, null, null);
                }
                // The Piwik screen hit is built whether or not Google tracking is on; it is sent
                // below only if a tracker exists.
                tme = TrackHelper.track().screen(data.url).title(data.title).build();
                break;

            case EVENT:
                tme = TrackHelper.track().event(data.category, data.action).name(data.name).build();
                break;

            // AB_TESTING and UNKNOWN leave tme null, so nothing is sent for them.
            case AB_TESTING:
                //ignore
                break;

            default:
                // ignore
        }
        // tracker exists only after enable with PIWIK_TRACKING, so with only Google enabled this
        // step is skipped.
        if (tme != null && tracker != null){
            String.format("track: PIWIK type=%s %s", type.toString(), data.toString());
            List<String> extras = data.dimensions;
            // Dimension ids start at 1, so dimensions ["a","b"] set id 1 to "a" and id 2 to "b";
            // the list must be non-null.
            for (int i = 0; i < extras.size(); i++) {
                CustomDimension.setDimension(tme, i + 1, extras.get(i));
            }
            tracker.track(tme);
        }
    }


    /**
     * Enable implicit web tracking.
     *
     * @param service piwik or google
     * @param parameter numeric value for Piwik or Google URL
     */
    public void enable(ProxySettings settings, int service, String parameter, boolean enableScreenTracking) {

        // Overwritten on every enable call, whichever service is named.
        screenTrackingEnabled = enableScreenTracking;
        switch (service) {

            case PIWIK_TRACKING:
                trackingFlags |= PIWIK_TRACKING;
                // The tracker is created once, so later calls keep the first site id, server and
                // dispatch interval.
                if (tracker == null) {
                    // A non-numeric parameter falls back to site id -1.
                    int siteId = Util.getIntValue(parameter, -1);

                    Timber.plant(new Timber.DebugTree());
                    Piwik piwik = Piwik.getInstance(appContext);
                    String url = settings.mDeployment.mPiwikServer;
                    TrackerConfig cfg = TrackerConfig.createDefault(url, siteId);
                    tracker = piwik.newTracker(cfg).setDispatchInterval(settings.getPiwikDispatchInterval());
                }
                break;

            case GOOGLE_TRACKING:
                try {
                    // java.net.URI checks the syntax. On failure the flag stays unset and any
                    // earlier googleAnalyticsUri is kept; normalizeScheme lowercases the scheme.
                    URI googleAnalyticsURI = new URI(parameter);
                    googleAnalyticsUri = Uri.parse(googleAnalyticsURI.toString()).normalizeScheme();
                    trackingFlags |= GOOGLE_TRACKING;
                } catch (URISyntaxException e) {
                    Log.e("BinuTracker", "enable: Invalid Google Analytics URL - " + parameter, e);
                }
                break;

            default:
                // ignore
        }
    }
}
