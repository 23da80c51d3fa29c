/*
 * Holds the proxy's process-wide state in static fields and runs its start-up. Construction
 * records app id, settings and listener, watches the host activity's lifecycle, and re-registers a
 * connectivity receiver on the application context. It also queries the install referrer while a
 * stored count is positive, compiles data-free domain patterns from resources, and runs InitTask
 * to initialise Http off the main thread and report to the listener. getInstance reuses the
 * instance unless the app id (or, in the newer overload, the deployment) differs. onNetworkChange
 * updates the static status fields and forwards them to an optional listener; ActivityWatcher
 * tears the state down when the watched activity is destroyed.
 */
package nu.bi.binuproxy;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;

import app.referrer.ReferrerListener;

import com.android.installreferrer.api.InstallReferrerClient;

import shared.text.util.helper.Logger;

import java.util.ArrayList;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import nu.bi.binuproxy.http.Http;
import nu.bi.binuproxy.session.NetworkChangeReceiver;
import nu.bi.binuproxy.session.SessionManager;

public class BinuProxy {

    public interface OnInitFinishedListener {
        void onSuccess();
        void onFailure();
    }

    public interface OnNetworkChangeListener {
        void onFreeStatusChanged(FreeStatus status);
        void onConnectivityChange(NetStatus status);
    }

    public enum FreeStatus {
        FREE,
        PAID,
        WIFI,
        UNKNOWN
    }

    public enum NetStatus {
        OFFLINE,
        ONLINE,
        WIFI,
        UNKNOWN
    }

    public enum Event {
        ON_START, ON_RESUME, ON_PAUSE, ON_STOP, ON_DESTROY
    }

    public static final int NETWORK_CONNECTIVITY_CHANGE = 0x01;
    public static final int NETWORK_STATUS_CHANGE = 0x02;

    public static final String BINU_PREF_NAME = "BinuProxy";

    /**
     * In this class, changed only by onNetworkChange; it stays UNKNOWN until the first status
     * report.
     */
    public static FreeStatus FREE_STATUS = FreeStatus.UNKNOWN;
    public static NetStatus NET_STATUS = NetStatus.UNKNOWN;
    /**
     * Overwritten by every constructor and getInstance call. InitTask reads it only when it
     * finishes, so whichever listener is current at that moment gets the result.
     */
    public static OnInitFinishedListener initListener;
    public static OnNetworkChangeListener networkChangeListener;
    /**
     * Stays false until InitTask.onPostExecute stores the outcome of Http.init.
     */
    public static boolean isInitialised = false;
    public static int binuAppId = -1;
    public static ProxySettings settings;
    public static BinuProxy instance;
    public static BroadcastReceiver networkReceiver;
    /**
     * Null until a BinuProxy has been constructed; isDatafreeSite iterates it without a null
     * check.
     */
    public static ArrayList<Pattern> datafreePatterns;

    public BinuProxy() {
    }

    public static OnInitFinishedListener getInitFinishedListener() {
        return initListener;
    }

    /**
     * Returns the app identifier that is used to identify PWA instance. The identifier
     * is supplied as the first parameter to {@link BinuProxy#getInstance(Context, int, String, ProxySettings, OnInitFinishedListener)}
     * method.
     * @return {@link BinuProxy} application identifier
     */
    public static int getBinuAppId() {
        return binuAppId;
    }


    /**
     * Create or obtain instance of @{link BinuProxy}
     * @param context current application context
     * @param binuAppId Application identifier
     * @param binuToken authorisation token for the proxy
     * @param settings proxy settings
     * @param listener callback that is called once proxy initialisation is completed
     * @return instance of BinuProxy
     */
    @Deprecated
    public static synchronized BinuProxy getInstance(@NonNull Context context, int binuAppId, @NonNull String binuToken,
                                                     @NonNull ProxySettings settings, @NonNull OnInitFinishedListener listener) {

        // as deprecated method, pack all extra parameters
        settings.mExtras.put("binuAppId", Integer.toString(binuAppId));
        settings.mExtras.put("binuToken", binuToken);

        // With a live instance and the same app id, no receiver, referrer or Http setup runs
        // again. A fresh ActivityWatcher is registered and onSuccess is called synchronously,
        // before getInstance returns.
        if ((BinuProxy.instance == null) || (BinuProxy.binuAppId != binuAppId)) {
            instance = new BinuProxy(context, binuAppId, settings, listener);
        } else {
            BinuProxy.initListener = listener;
            ((Activity)context).getApplication().registerActivityLifecycleCallbacks(new ActivityWatcher(context));
            BinuProxy.initListener.onSuccess();
            BinuProxy.binuAppId = binuAppId;
            BinuProxy.settings = settings;
        }
        return instance;
    }


    /**
     * Create or obtain instance of @{link BinuProxy}
     * @param context current application context
     * @param settings proxy settings
     * @param listener callback that is called once proxy initialisation is completed
     * @return instance of BinuProxy
     */

    public static synchronized BinuProxy getInstance(@NonNull Context context,
                                                     @NonNull ProxySettings settings, @NonNull OnInitFinishedListener listener) {

        // The app id travels in the extras as a string, and -1 is passed as the fallback value.
        int appId = Util.getIntValue(settings.mExtras.get("binuAppId"), -1);
        @SuppressWarnings("unused")
        String token = Util.getOrDefault(settings.mExtras, "binuToken", "X");
        // Rebuilds when there is no instance, the app id changed, or the deployment differs. !=
        // compares the deployment objects by reference, so an equal but separate deployment object
        // still causes a rebuild.
        if ((BinuProxy.instance == null) || (BinuProxy.binuAppId != appId) || settings.mDeployment != BinuProxy.settings.mDeployment) {
            instance = new BinuProxy(context, appId, settings, listener);
        } else {
            BinuProxy.initListener = listener;
            ((Activity) context).getApplication().registerActivityLifecycleCallbacks(new ActivityWatcher(context));
            // Unlike the constructor path, where InitTask reports later from onPostExecute, here
            // the listener runs immediately on the caller's thread.
            BinuProxy.initListener.onSuccess();
            BinuProxy.binuAppId = appId;
            BinuProxy.settings = settings;
        }
        return instance;
    }


    /**
     *
     * @param context current context object
     * @param pwaAppID proxy application identifier
     * @param initFinishedListener initialisation callback
     * @throws IllegalArgumentException
     */
    public BinuProxy(@NonNull Context context, int pwaAppID, @NonNull ProxySettings settings, @NonNull OnInitFinishedListener initFinishedListener)
            throws IllegalArgumentException {
        // These fields are static, so each construction overwrites the app id, settings and
        // listener left by any earlier instance.
        binuAppId = pwaAppID;
        BinuProxy.settings = settings;
        initListener = initFinishedListener;

        System.out.printf("BinuProxy: version=%s %d\n", BuildConfig.VERSION_TAG, binuAppId);

        ((Activity) context).getApplication().registerActivityLifecycleCallbacks(new ActivityWatcher(context));

        // setup network status monitor
        Context appCtx = context.getApplicationContext();
        // Any receiver left in the field by an earlier construction is unregistered first, so the
        // field refers to the one registration made below.
        if (networkReceiver != null) {
            appCtx.unregisterReceiver(networkReceiver);
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        networkReceiver = NetworkChangeReceiver.getInstance();
        appCtx.registerReceiver(networkReceiver, filter);

        // query the install referrer while retries remain
        SharedPreferences prefs = context.getSharedPreferences(BINU_PREF_NAME, Context.MODE_PRIVATE);
        // The count defaults to 3 when never stored, and the query is skipped once it reaches 0 or
        // less.
        int retries = prefs.getInt("install_referrer", 3);
        if (retries > 0) {
            InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(context).build();
            referrerClient.startConnection(new ReferrerListener(referrerClient, prefs, retries));
        }

        ImageOptimizer.init(context);

        // load data-free domains as case-insensitive patterns, '*' acts as wildcard
        String[] datafreeDomains = context.getResources().getStringArray(R.array.datafree_domain);
        ArrayList<Pattern> patterns = new ArrayList<>();
        if (datafreeDomains.length > 0) {
            for (String domain : datafreeDomains) {
                try {
                    // Dots are escaped before "*" becomes ".*", so the dot inserted for the
                    // wildcard is not escaped. For example, "*.example.com" becomes
                    // ".*\.example\.com". Because matches() needs the whole domain to match,
                    // "m.example.com" matches but "example.com" does not.
                    String regex = domain.replace(".", "\\.").replace("*", ".*");
                    Pattern p = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
                    patterns.add(p);
                } catch (PatternSyntaxException pex) {
                    String.format("loadDatafreeDomains: Invalid regex [%s]", domain);
                } catch (Exception ex) {
                    Logger.logd("loadDatafreeDomains: ").append(ex.getMessage()).toString();
                }
            }
        }
        // The list is assigned only after the loop, so readers see either the previous list or the
        // complete new one.
        datafreePatterns = patterns;

        // AsyncTask runs doInBackground on a worker thread and onPostExecute back on the main
        // thread.
        new InitTask().execute(context);
    }

    /**
     * Returns whether a site is datafree or not.
     */
    public static boolean isDatafreeSite(@NonNull String url) {
        // Needs datafreePatterns to be loaded, that is, a BinuProxy constructed first. With no
        // patterns, or none matching, the result is false.
        String domain = Util.getDomain(url);
        boolean isDatafree = false;
        for (Pattern pattern : BinuProxy.datafreePatterns) {
            // The assignment keeps the latest match result, and the loop stops at the first
            // pattern that matches.
            if (isDatafree = pattern.matcher(domain).matches()) break;
        }
        System.out.printf("isDatafreeSite: %s (%s)\n", isDatafree, domain);
        return isDatafree;
    }

    /**
     * Returns the proxy settings
     * @return the current proxy settings
     */
    public static ProxySettings getSettings() {
        return settings;
    }

    /**
     *
     * @return Current BinuProxy version tag
     */
    public static String getVersion() {
        return BuildConfig.VERSION_TAG;
    }


    /**
     * Start, stop and destroy are forwarded only for the activity captured at construction; resume
     * is forwarded for every activity in the application.
     */
    public static class ActivityWatcher implements Application.ActivityLifecycleCallbacks {
        public Activity activity;

        public ActivityWatcher(Context context) {
            activity = (Activity)context;
        }

        @Override
        public void onActivityCreated(Activity a, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity a) {
            if (a == activity) {
                SessionManager.onLifecycleEvent(a, Event.ON_START);
            }
        }

        @Override
        public void onActivityResumed(Activity a) {
            SessionManager.onLifecycleEvent(a, Event.ON_RESUME);
        }

        @Override
        public void onActivityPaused(Activity a) {
        }

        @Override
        public void onActivityStopped(Activity a) {
            if (a == activity) {
                SessionManager.onLifecycleEvent(a, Event.ON_STOP);
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity a, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity a) {
            // Tear-down order: unregister the receiver and null the field, so a later constructor
            // does not unregister it again. Then unregister this watcher and drop the instance, so
            // the next getInstance builds a new one.
            if (a == activity) {
                SessionManager.onLifecycleEvent(a, Event.ON_DESTROY);
                if (networkReceiver != null) {
                    a.getApplicationContext().unregisterReceiver(networkReceiver);
                    networkReceiver = null;
                }
                a.getApplication().unregisterActivityLifecycleCallbacks(this);
                instance = null;
            }
        }
    }


    public static class InitTask extends AsyncTask<Context, Object, Boolean> {

        @Override
        public Boolean doInBackground(Context... contexts) {
            // Only the first context passed to execute is used.
            Context context = contexts[0];
            try {
                // Any exception from Http.init is logged and turned into a false result instead of
                // propagating.
                Http.init(context);
            } catch (Exception ex) {
                Log.e("BinuProxy", "Initialisation failed", ex);
                return false;
            }
            return true;
        }

        @Override
        public void onPostExecute(Boolean success) {
            // getInitFinishedListener reads the current static listener, which may have been
            // replaced after the task started.
            isInitialised = success;
            if (success) {
                getInitFinishedListener().onSuccess();
            } else {
                getInitFinishedListener().onFailure();
            }
        }
    }


    /**
     * type picks the cast: a connectivity change expects a NetStatus, a status change a
     * FreeStatus. A null FreeStatus keeps the previous value but still notifies the listener with
     * it. Other type values are ignored.
     */
    public static void onNetworkChange(int type, Object statusObj) {
        switch(type) {
            case NETWORK_CONNECTIVITY_CHANGE:
                NetStatus netStatus = (NetStatus)statusObj;
                System.out.printf("net status change %s->%s\n", NET_STATUS, netStatus);
                NET_STATUS = netStatus;
                if (networkChangeListener != null) {
                    networkChangeListener.onConnectivityChange(NET_STATUS);
                }
                break;
            case NETWORK_STATUS_CHANGE:
                if (statusObj != null) {
                    System.out.printf("datafree status change %s->%s\n", FREE_STATUS, statusObj);
                    FREE_STATUS = (FreeStatus) statusObj;
                }
                if (networkChangeListener != null) {
                    networkChangeListener.onFreeStatusChanged(FREE_STATUS);
                }
                break;
            default:
                // ignore
        }
    }


    /**
     *
     * @param listener network change listener
     */
    public static void setOnNetworkChangeListener(OnNetworkChangeListener listener) {
        // Passing null turns off the callbacks, because onNetworkChange checks for null before
        // each call.
        networkChangeListener = listener;
    }

}
