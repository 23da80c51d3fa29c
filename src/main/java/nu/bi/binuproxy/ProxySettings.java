package nu.bi.binuproxy;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import androidx.work.WorkManager;

import java.util.Map;

/**
 * Holds client configuration for one deployment. Setters for cache values clamp to the minimums
 * below; timeout and interval setters store values unchecked.
 */
public class ProxySettings {

    /**
     * None of these minimums except the cache ones are applied by any setter here.
     */
    public static final int LOG_PERIOD_MIN = 60 * 1000;             // Minimum batch log period, in milliseconds
    public static final int READ_TIMEOUT_SECS_MIN = 3;              // Minimum read timeout, in seconds
    public static final int CONNECT_TIMEOUT_SECS_MIN = 3;           // Minimum connect timeout, in seconds
    public static final int CACHE_MAX_AGE_SECONDS_MIN = 10;         // Minimum max-life for cached image files on the client, in seconds
    public static final int CACHE_MAX_STALE_HOURS_MIN = 2;          // Minimum threshold for how long stale objects should be kept around, in hours
    public static final int CACHE_SIZE_BYTE_MIN = 1024;             // Minimum cache size for the proxy, in bytes

    public static final String BINU_KEY_APP_ID = "binuAppId";       // Key for app ID in extras map
    public static final String BINU_KEY_TOKEN = "binuToken";        // Key for authorization token in extras map
    public static final String BINU_KEY_VERSION_TAG = "versionTag"; // Key for version tag in extras map
    public static final String BINU_KEY_PRODUCT_CODE = "productCode";   // Key for product code in extras map
    public static final String BINU_KEY_BUILD_ID = "buildId";       // Key for build ID in extras map
    public static final String BINU_KEY_CHANNEL = "channel";        // Key for channel in extras map
    public static final String BINU_KEY_REFERRAL = "referral";      // Key for referral code in extras map

    public final Deployment mDeployment;
    public final Map<String, String> mExtras;

    public boolean enabled;
    public boolean alwaysFree;
    public long cacheSizeBytes = 10 * 1024 * 1024;
    public int connectTimeout = 10;
    public int readTimeout = 10;
    public boolean useHttpInterceptor = false;
    public int cacheMaxAgeSeconds = 120;
    public int cacheMaxStaleHours = 48;
    public long logInterval = 120 * 1000;
    public long piwikDispatchInterval = 10 * 1000;
    public boolean showImageCacheIndicator = false;
    public boolean useOptTrace = false;
    public BinuTracker tracker;
    public boolean retryOnConnectionFailure;

    /**
     * Throws unless extras contains both the app ID and token keys. The extras map is kept by
     * reference, not copied.
     */
    public ProxySettings(@NonNull Deployment deployment, @NonNull Map<String, String> extras) throws IllegalArgumentException {
        enabled = true;
        alwaysFree = false;
        retryOnConnectionFailure = true;
        if (!extras.containsKey(BINU_KEY_APP_ID) || !extras.containsKey(BINU_KEY_TOKEN)) {
            throw new IllegalArgumentException("Both BINU_APP_ID and BINU_TOKEN must be specified in extras.\nExtras=" + extras);
        }
        mDeployment = deployment;
        mExtras = extras;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Get max-life, in seconds, for cached image files on the client
     * @return Max-life for cached image files on the client, in seconds
     */
    public int getCacheMaxAgeSeconds() {
        return cacheMaxAgeSeconds;
    }

    /**
     * Get threshold for how long stale objects should be kept around, in hours. Default is two days (48 hours)
     * @return Threshold for how long stale objects should be kept around, in hours
     */
    public int getCacheMaxStaleHours() {
        return cacheMaxStaleHours;
    }

    /**
     * Get size of cache containing downloaded images, in bytes
     * @return Cache size, in bytes
     */
    public long getCacheSize() {
        return cacheSizeBytes;
    }

    /**
     * Get the connect timeout specified for the http client
     * @return Connect timeout, in seconds
     */
    public int getConnectTimeout() {
        return connectTimeout;
    }

    /**
     * Get the current Periodic Log Interval
     * @return Interval, in milliseconds
     */
    @SuppressWarnings("unused")
    public long getLogInterval() {
        return logInterval;
    }

    public long getPiwikDispatchInterval() {
        return piwikDispatchInterval;
    }

    /**
     * Get the read timeout specified for the http client
     * @return Read timeout, in seconds
     */
    public int getReadTimeout() {
        return readTimeout;
    }

    /**
     * Get the retryOnConnectionFailure value specified for the http client
     * @return The retryOnConnectionFailure value
     */
    @SuppressWarnings("unused")
    public boolean getRetryOnConnectionFailure() {
        return retryOnConnectionFailure;
    }

    /**
     * Return whether request will be sent out with isFree parameter set to 1, regardless of destination URL
     * @return True if all URLs will be considered free, false otherwise
     */
    public boolean isAlwaysFree() {
        return alwaysFree;
    }

    /**
     * Disable the notification service and cancel any scheduled notification jobs.
     *
     * @param context A Context instance, from which resources can be obtained
     */
    public void disableNotification(@NonNull Context context) {
        SharedPreferences preferences = context.getSharedPreferences("BINU_NOTIFICATION", Context.MODE_PRIVATE);
        preferences.edit().putBoolean("enabled", false).apply();
        // The tag "BINU.<id>" must match the name used to enqueue the work.
        int binuAppId = preferences.getInt("appId", -1);
        if (binuAppId > -1) {
            String tag = new StringBuilder("BINU.")
                    .append(Integer.toString(binuAppId))
                    .toString();
            String msg = "disable: cancelling " + tag + " jobs";
            WorkManager.getInstance().cancelUniqueWork(tag);
        }
    }

    /**
     * Always free is currently not supported; the specified value is ignored and always free stays disabled.
     *
     * @param enabled True if always free is to be enabled, false otherwise
     */
    public void setAlwaysFree(boolean enabled) {
        // Always stores false whatever is passed, so isAlwaysFree never returns true.
        alwaysFree = false;
        String msg = "setAlwaysFree: " + enabled;
    }

    /**
     * Set max-life, in seconds, for cached image files on the client.
     * If value is less than {@value #CACHE_MAX_AGE_SECONDS_MIN}, max age will be set to
     * {@value #CACHE_MAX_AGE_SECONDS_MIN} seconds.
     * @param sec Max-life for cached image files on the client, in seconds
     */
    public void setCacheMaxAgeSeconds(int sec) {
        cacheMaxAgeSeconds = Math.max(sec, CACHE_MAX_AGE_SECONDS_MIN);
    }

    /**
     * Set threshold for how long stale objects should be kept around, in hours.<br>
     * Default is two days (48 hours).<br>
     * Minimum is {@value #CACHE_MAX_STALE_HOURS_MIN} hours.
     * @param hours Threshold for hour long stale objects should be kept around, in hours
     */
    @SuppressWarnings("unused")
    public void setCacheMaxStaleHours(int hours) {
        cacheMaxStaleHours = Math.max(hours, CACHE_MAX_STALE_HOURS_MIN);
    }

    /**
     * Set size of cache containing downloaded images, in bytes.<br>
     * Minimum is {@value #CACHE_SIZE_BYTE_MIN} bytes.
     * @param sizeBytes Cache size, in bytes
     */
    @SuppressWarnings("unused")
    public void setCacheSize(long sizeBytes) {
        cacheSizeBytes = Math.max(sizeBytes, CACHE_SIZE_BYTE_MIN);
    }

    /**
     * Set the connect timeout for http client.
     * Default timeout is 10 seconds.
     * @param connectTimeout Connect timeout, in seconds
     */
    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    /**
     * Set the Piwik dispatch interval.
     * @param seconds Dispatch interval
     */
    public void setPiwikDispatchInterval(int seconds) {
        // Stored in milliseconds, as getPiwikDispatchInterval gives it to the tracker.
        piwikDispatchInterval = seconds * 1000L;
    }

    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    public void setRetryOnConnectionFailure(boolean retry) {
        this.retryOnConnectionFailure = retry;
    }

    public void setUseHttpInterceptor(boolean flagValue) {
        this.useHttpInterceptor = flagValue;
    }

    public void setShowImageCacheIndicator(boolean enable) {
        this.showImageCacheIndicator = enable;
    }

    public void setUseOptTrace(boolean enable) {
        this.useOptTrace = enable;
    }

    public boolean showImageCacheIndicator() {
        return showImageCacheIndicator;
    }

    public boolean useHttpInterceptor() {
        return useHttpInterceptor;
    }

    public boolean useOptTrace() {
        return useOptTrace;
    }

    /**
     * Enable Piwik tracking for the specified event types, using the specified visitor ID.
     *
     * @param context A Context instance, from which resources can be obtained
     * @param events Event(s) that should be tracked, as one event type or a bitwise combination of event types
     * @param visitorID Piwik visitor ID
     */
    public void enableTracking(@NonNull Context context, int events, @NonNull String visitorID) {
        enableTracking(context, events, visitorID, true);
    }

    /**
     * Enable Piwik tracking for the specified event types, using the specified visitor ID.
     *
     * @param context A Context instance, from which resources can be obtained
     * @param events Event(s) that should be tracked, as one event type or a bitwise combination of event types
     * @param visitorID Piwik visitor ID
     * @param sendEventsImmediately Flag passed on to the tracker
     */
    @SuppressWarnings("WeakerAccess")
    public void enableTracking(@NonNull Context context, int events, @NonNull String visitorID, boolean sendEventsImmediately) {
        String msg = String.format("enableTracking: type=0x%02X id=%s nav=%s", events, visitorID, sendEventsImmediately);
        // The tracker instance is replaced on every call.
        tracker = BinuTracker.getInstance(context, this);
        tracker.enable(this, events, visitorID, sendEventsImmediately);
    }

    /**
     * @deprecated No instances are created with this method.
     * @return Always {@code null}
     */
    @Deprecated
    @SuppressWarnings("unused")
    public static ProxySettings getInstance(Deployment deployment) {
        return null;
    }

    /**
     * @param deployment Deployment type
     * @param extras Extras to specify app ID and authorization token
     * @deprecated No instances are created with this method.
     * @return Always {@code null}
     */
    @SuppressWarnings("unused")
    @Deprecated
    public static ProxySettings getInstance(@NonNull Deployment deployment, @NonNull Map<String, String> extras) throws IllegalArgumentException {
        return null;
    }

    /**
     * Enable the notification service, scheduling periodic notification jobs, unless it is already enabled.
     * On Android 8 or later the notification channels are created as well.
     *
     * @param context A Context instance, from which resources can be obtained
     * @param seconds The period of time between scheduling of Job instances
     * @param target The Action name to store for the notification service. If null, the app's
     *               package name followed by ".NOTIFICATION" is used.
     */
    public void enableNotification(@NonNull Context context, int seconds, @Nullable String target) {
        Context appContext = context.getApplicationContext();
        // An app ID missing or not an integer becomes -1 and is still stored and scheduled.
        int binuAppId = Util.getIntValue(mExtras.get(BINU_KEY_APP_ID), -1);
        long period = seconds;
        SharedPreferences preferences = appContext.getSharedPreferences("BINU_NOTIFICATION", Context.MODE_PRIVATE);
        boolean enabled = preferences.getBoolean("enabled", false);
        if (!enabled) {
            NotificationManager notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
            // Notification channels exist only from Android 8 onward; creating an existing channel
            // again is harmless.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager != null) {
                // We're running Android 8 or later
                for (BinuNotification.BinuChannel binuChannel : BinuNotification.BinuChannel.values()) {
                    NotificationChannel channel = new NotificationChannel(binuChannel.channelId, binuChannel.channelName, NotificationManager.IMPORTANCE_DEFAULT);
                    channel.setDescription(binuChannel.channelDescription);
                    notificationManager.createNotificationChannel(channel);
                }
            }

            if (target == null) {
                target = appContext.getPackageName() + ".NOTIFICATION";
            }

            // At least two minutes between jobs
            period = Math.max(period, 2*60);
            // Written before scheduling so the worker can read target and interval; apply() writes
            // asynchronously.
            preferences.edit()
                    .putInt("appId", binuAppId)
                    .putString("target", target)
                    .putLong("interval", period)
                    .putBoolean("enabled", true)
                    .apply();
            String.format("enable: jobs scheduled every %d seconds", period);

            // Schedule the periodic work
            BinuWorker.enqueueRequest(binuAppId, period, null);
        }
    }
}
