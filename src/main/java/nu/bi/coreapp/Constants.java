/*
 * Holds the preference key names the app reads and writes, plus a static Config snapshot built
 * from resources, shared preferences and the app attributes. Config reads everything once in its
 * constructor, so values change only when a new Config is assigned to mConfig. Other code reads
 * mConfig directly, so it must be set before use. When the dev-menu resource flag is on, a few
 * values come from preferences saved under "MainActivity" rather than from resources.
 */
package nu.bi.coreapp;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;

public class Constants {

    public static final String PREF_KEY_MSG_NODE_ID = "msg_node_id";
    public static final String PREF_KEY_MSG_NODE_DATE = "msg_node_date";
    public static final String PREF_KEY_FIRST_RUN = "sc_firstrun";
    public static final String PREF_KEY_STARTURL = "sc_starturl";
    public static final String PREF_KEY_CACHE_SIZE = "sc_cachesize";
    public static final String PREF_KEY_IMAGE_CACHE_INDICATOR = "sc_imagecacheindicator";
    public static final String PREF_KEY_SHOW_IMAGE = "sc_showimage";
    public static final String BOOKMARK_URL_TAG = "binuTag";

    // Rate / share prompt
    public static final String PREF_KEY_NAV_COUNT = "nav_count";
    public static final String PREF_KEY_SHARED_APP = "shared_app";
    public static final String PREF_KEY_RATED_APP = "rated_app";
    public static final String PREF_KEY_DECLINED_SHARE_APP = "declined_share_app";
    public static final String PREF_KEY_DECLINED_RATE_APP = "declined_rate_app";
    public static final String PREF_KEY_ALWAYS_FREE = "always_free";

    /**
     * Static and not final: it is null until some code assigns a new Config, and readers such as
     * MarkdownView dereference it without a check.
     */
    public static Config mConfig;

    public static class Config {
        public final int mCacheSize;
        public final int mCacheMaxAgeSeconds;
        public final int mCacheMaxStaleHours;
        public final int mConnectTimeout;
        public final int mReadTimeout;
        public final String mStartUrl;
        public final String mBaseUrl;
        public final boolean mUseHttpInterceptor;
        public final int mAppIconTintColor;
        public final float mScreenDensity;
        public final boolean mFirstRun;
        public final int mMsgNodeDate;
        public final String mMsgNodeId;
        public final String mErrorTextTemplate;
        public final int mBookmarkLimit;
        public final int mRateAtCount;
        public final boolean mUseOptTrace;
        public final String mRestrictedTextTemplate;
        public final boolean mUseDevMenu;
        public final int mScreenWidth;
        public final boolean mDisableEMT;
        /**
         * The only non-final field, so it can change after construction.
         */
        public boolean mDisablePiwik;
        public final String mBuildId;
        public final boolean mImageCacheIndicator;

        Config(Context context)
        {
            Resources res = context.getResources();

            mUseDevMenu = res.getBoolean(R.bool.includeDevMenu);

            // Only with the dev menu do saved preferences override the start URL, cache size and
            // image flags. Util.setShowImage is set here as a side effect and is not called at all
            // in the other branch.
            if (mUseDevMenu) {
                SharedPreferences sp = context.getSharedPreferences("MainActivity", Activity.MODE_PRIVATE);
                mStartUrl = sp.getString(Constants.PREF_KEY_STARTURL, context.getString(R.string.startUrl));
                // Math.max sets a floor: a stored or resource value of 3 becomes 10.
                mCacheSize = Math.max(sp.getInt(Constants.PREF_KEY_CACHE_SIZE, res.getInteger(R.integer.cacheSizeBytes)), 10);
                mImageCacheIndicator = sp.getBoolean(Constants.PREF_KEY_IMAGE_CACHE_INDICATOR, false);
                Util.setShowImage(sp.getBoolean(Constants.PREF_KEY_SHOW_IMAGE, true));
            } else {
                mStartUrl = context.getString(R.string.startUrl);
                mCacheSize = Math.max(res.getInteger(R.integer.cacheSizeBytes), 10);
                mImageCacheIndicator = false;
            }
            // Each timing value has its own floor: a max age of 5 becomes 10, stale hours of 0
            // become 2, and a connect timeout of 1 becomes 3.
            mCacheMaxAgeSeconds = Math.max(res.getInteger(R.integer.cacheMaxAgeSeconds), 10);
            mCacheMaxStaleHours = Math.max(res.getInteger(R.integer.cacheMaxStaleHours), 2);
            mConnectTimeout = Math.max(res.getInteger(R.integer.connectTimeoutSecs), 3);
            mReadTimeout = Math.max(res.getInteger(R.integer.readTimeoutSecs), 3);

            // Depends on app attributes already being set; without them the base URL falls back to
            // "/". A start URL without a path has the root path "/".
            BinuAppAttributes appAttributes = BinuActivity.getAppAttributes();
            String startPath = Uri.parse(mStartUrl).getPath();
            mBaseUrl = appAttributes != null ? appAttributes.appNodeUrl.replace(
                    startPath == null || startPath.isEmpty() ? "/" : startPath, "/") : "/";
            // Dark action bar icons get a black tint; missing attributes default to white.
            mAppIconTintColor = res.getColor(appAttributes != null && appAttributes.darkActionBarIcon ?
                    android.R.color.black : android.R.color.white);

            mScreenDensity = res.getDisplayMetrics().density;
            mScreenWidth = res.getDisplayMetrics().widthPixels;
            mUseHttpInterceptor = res.getBoolean(R.bool.useHttpInterceptor);
            mUseOptTrace = res.getBoolean(R.bool.useOptTrace);

            // A second read of the same preferences file, made in both modes, for first-run and
            // message state. The defaults are true, 0 and an empty id.
            SharedPreferences sp = context.getSharedPreferences("MainActivity", Activity.MODE_PRIVATE);
            mFirstRun = sp.getBoolean(Constants.PREF_KEY_FIRST_RUN, true);
            mMsgNodeDate = sp.getInt(PREF_KEY_MSG_NODE_DATE, 0);
            mMsgNodeId = sp.getString(PREF_KEY_MSG_NODE_ID, "");

            // Both error page templates are read from raw resources once here and kept as strings.
            mErrorTextTemplate = Util.readRawFile(context, R.raw.network_error_page);
            mRestrictedTextTemplate = Util.readRawFile(context, R.raw.restricted_error_page);

            mBookmarkLimit = res.getInteger(R.integer.bookmarkLimit);

            mDisableEMT = res.getBoolean(R.bool.disableEMT);
            mDisablePiwik = res.getBoolean(R.bool.disablePiwik);

            mRateAtCount =res.getInteger(R.integer.rateMsgAtCount);
            // The build id integer is kept as its decimal string, so 42 becomes "42".
            mBuildId = Integer.toString(res.getInteger(R.integer.build_id));
        }
    }

}
