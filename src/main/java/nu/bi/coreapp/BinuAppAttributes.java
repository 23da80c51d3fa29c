package nu.bi.coreapp;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;

import nu.bi.binuproxy.Deployment;

/**
 * Collects application attributes within one object as taken
 * from resources and Intent extras.
 */
public final class BinuAppAttributes {

    public static final String TAG = "BinuAppAttributes";

    public static final String INTENT_APP_URL = "appNodeUrl";
    public static final String INTENT_BINU_APPID = "binuAppId";
    public static final String INTENT_DEPLOYMENT = "deployment";
    public static final String INTENT_MODE = "mode";

    // metadata
    public static final String INTENT_ACTIONBAR_COLOR = "abColor"; // hex HTML value, uses 'actionBarColor' if absent
    public static final String INTENT_ACTIONBAR_ICON_DARK = "abDarkIcon"; // bool
    public static final String INTENT_FULLSCREEN = "fullscreen"; // bool
    public static final String INTENT_OVERRIDE_TITLE = "overrideTitle"; // bool
    public static final String INTENT_PRODUCT_CODE = "productCode"; // string
    public static final String INTENT_SHOW_BANNER = "showBanner"; // bool - overrides bool/showBanner
    public static final String INTENT_SHOW_SPLASH = "showSplash"; // bool
    public static final String INTENT_SHOW_VIDEOAD = "showVideoAd"; // bool
    public static final String INTENT_STATUSBAR_COLOR = "sbColor"; // hex HTML value, uses 'statusBarColor' if absent
    public static final String INTENT_WELCOME_URL = "welcomeUrl"; // url - always empty in embedded mode
    public static final String INTENT_BUILD_ID = "buildId"; // int
    public static final String INTENT_CHANNEL = "channel";

    /** The mode defines if our front end should operate in standalone or embedded mode.
     * <br/>The default is embedded. May be overriden by intent extra.
     */
    public enum DeployMode {STANDALONE, EMBEDDED};

    public final boolean darkActionBarIcon;
    public final int actionBarColor;
    public final boolean fullScreen;
    public final boolean includeDevMenu;
    public final int buildId;
    public final String channel;
    public final String productCode;
    public final boolean overrideTitle;
    public final boolean showBanner;
    public final boolean showSplash;
    public final boolean showVideoAd;
    public final int statusBarColor;
    public final String welcomeUrl;

    public final Deployment deployment;
    public final DeployMode deployMode;
    public final int appId;
    public final String appNodeUrl;

    /**
     * Constructs an attributes object from caller's intent extras, falling back to
     * values defined in resources.
     *
     * @param intent
     * @throws IllegalArgumentException if the invocation fails to carry vital information
     */
    public BinuAppAttributes(Context context, @Nullable Bundle intent) throws IllegalArgumentException {
        Resources resources = context.getResources();
        String def;

        // Null extras are rejected the same way as a missing app id or url.
        if (intent == null) // vital intent extras missing: bail out
             throw new IllegalArgumentException(context.getString(R.string.invalid_app));

        // Get attributes defined on intent - these overrides any others!
        appId = intent.getInt(INTENT_BINU_APPID, -1);
        appNodeUrl = intent.getString(INTENT_APP_URL);
        // -1 is the sentinel for an absent app id, so an explicit id of -1 is rejected too.
        if (appId == -1 || appNodeUrl == null) // vital intent extras missing: bail out
            throw new IllegalArgumentException(context.getString(R.string.invalid_app));

        def = DeployMode.EMBEDDED.name();
        // Comparison is case-insensitive; any value other than "standalone", including an unknown
        // one, gives EMBEDDED.
        deployMode =
            intent.getString(INTENT_MODE, def).toUpperCase().equals(DeployMode.STANDALONE.name())
            ? DeployMode.STANDALONE : DeployMode.EMBEDDED;

        def = Deployment.SANDBOX.name();
        def = intent.getString(INTENT_DEPLOYMENT, def);
        Deployment deployVal;
        try {
            // Unknown deployment names fall back to SANDBOX instead of failing construction.
            deployVal = Deployment.valueOf(def.toUpperCase());
        } catch (IllegalArgumentException e) {
            // ...but ignore illegal NameEnum
            deployVal = Deployment.SANDBOX;
        }

        deployment = deployVal;
        // Channel, product code and build id come from resources unless an extra overrides them.
        channel = intent.getString(INTENT_CHANNEL, resources.getString(R.string.channel));

        // get attributes defined in resources, overridable with intent based invocations
        productCode = intent.getString(INTENT_PRODUCT_CODE, resources.getString(R.string.productCode));
        buildId = intent.getInt(INTENT_BUILD_ID, resources.getInteger(R.integer.buildId));

        // Embedded mode always gets an empty welcome url; the extra is read only in standalone
        // mode.
        welcomeUrl = (deployMode == DeployMode.EMBEDDED)
            ? ""
            : intent.getString(INTENT_WELCOME_URL, "");

        // get attributes defined in resources, overridable with intent extras
        darkActionBarIcon =
            intent.getBoolean(INTENT_ACTIONBAR_ICON_DARK, resources.getBoolean(R.bool.useDarkActionBarIcons));
        String actionBarColorStr = intent.getString(INTENT_ACTIONBAR_COLOR);
        // The resource colour is the default. The extra replaces it only when Color.parseColor
        // accepts it, e.g. "#FF0000" or "red"; anything else keeps the resource value.
        int acColor = resources.getColor(R.color.actionBarColor);
        if (actionBarColorStr != null) {
            try {
                acColor = Color.parseColor(actionBarColorStr);
            } catch (IllegalArgumentException e) {
                // ...but ignore illegal values
            }
        }
        actionBarColor = acColor;
        String statusBarColorStr = intent.getString(INTENT_STATUSBAR_COLOR);
        int sbColor = resources.getColor(R.color.statusBarColor);
        if (statusBarColorStr != null) {
            try {
                sbColor = Color.parseColor(statusBarColorStr);
            } catch (IllegalArgumentException e) {
                // ...but ignore illegal values
            }
        }
        statusBarColor = sbColor;
        // The extra takes precedence over bool/showBanner; Banner.init reads this to enable the
        // banner.
        showBanner =
            intent.getBoolean(INTENT_SHOW_BANNER, resources.getBoolean(R.bool.showBanner));
        showSplash =
            intent.getBoolean(INTENT_SHOW_SPLASH, resources.getBoolean(R.bool.useSplashScreen));
        fullScreen =
            intent.getBoolean(INTENT_FULLSCREEN, resources.getBoolean(R.bool.fullScreen));

        // With no extra, the title is overridden only in standalone mode.
        overrideTitle = intent.getBoolean(INTENT_OVERRIDE_TITLE, deployMode == DeployMode.STANDALONE);

        // The video ad is enabled only through the extra and defaults to false.
        showVideoAd = intent.getBoolean(INTENT_SHOW_VIDEOAD, false);

        // get attibutes defined in resources only
        int accentColor = resources.getColor(R.color.accentColor); // unused
        // Resource-only values; extras cannot change them.
        includeDevMenu = resources.getBoolean(R.bool.includeDevMenu);
        if (Util.isFastNetwork(context))
            resources.getInteger(R.integer.splashScreenDelayMillis);
    }

}
