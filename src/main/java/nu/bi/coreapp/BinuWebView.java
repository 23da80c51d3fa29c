/*
 * Extends WebView so that each load is routed by a proxy mode and may be gated by a continue
 * dialog. NATIVE mode writes the proxy into system properties and pushes it into the WebView's
 * proxy receiver through reflection. EXTERNAL mode opens URLs in a custom tab, and the other modes
 * load directly with app headers. loadUrl, showPaidAlert and isFreeAccess share the paidGateOpen
 * flag, which decides whether a load first asks the user to continue. The constructors run
 * configure, which fills mAppConfig, the user agent and the dialog texts. setData then applies a
 * WebviewNode's settings and starts the first load.
 */
package nu.bi.coreapp;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Proxy;
import android.net.ProxyInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.ArrayMap;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.Toast;

import app.web.JsBridge;
import app.web.ProgressChromeClient;
import app.web.WebNavigationClient;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import nu.bi.binuproxy.BinuProxy;
import nu.bi.binuproxy.http.BinuHeaders;
import nu.bi.binuproxy.http.Http;
import nu.bi.binuproxy.session.AppConfig;
import nu.bi.binuproxy.session.SessionManager;
import nu.bi.coreapp.layoutnodes.WebviewNode;

/**
 * Overrides generic WebView to provide client specific behavior and hooks.
 */

public class BinuWebView extends WebView implements DownloadListener {

    /**
     * configure sets LIMITED as the default, and setData replaces it with the node's content mode.
     */
    public enum ContentMode {FULL, LIMITED}
    /**
     * configure sets NATIVE as the default. setData forces EXTERNAL for browser-target nodes, and
     * setProxyMode records whatever mode it is given.
     */
    public enum ProxyMode { NATIVE, URLPROXY, DIRECT, INAPP, EXTERNAL}
    public Context mContext;
    /**
     * Stays null until setACL or setData supplies a list.
     */
    public ArrayList<Pattern> mACL;
    /**
     * Holds the last URL that setData parsed successfully. In URLPROXY mode, the next setData call
     * uses it as the base URL.
     */
    public String mUrl;
    public ContentMode mContentMode;
    public ProxyMode mProxyMode;
    public boolean mIsBinuInternal = false;
    /**
     * Lets a reader tell "never set" apart from an explicit false, since setBinuInternal sets both
     * flags.
     */
    public boolean mIsBinuInternalDefined = false;
    /**
     * Set to true when setData starts a URL load rather than an HTML data load.
     */
    public boolean mReload = false;
    public AppConfig mAppConfig;
    public ArrayList<Pattern> mExtDomains;
    public String mTargetUrl;

    public BinuWebView(Context context) {
        super(context);
        mContext = context;
        mACL = null;
        // Skips configure in the layout editor's preview, where the proxy, session and permission
        // calls would not work.
        if (isInEditMode())
            return;

        configure(context);
    }

    public BinuWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        mACL = null;
        if (isInEditMode())
            return;

        configure(context);
    }

    /**
     * Resets proxy to null values.
      */
    public static void resetProxy() {
        // Clears only host and port; nonProxyHosts properties are left in place.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
    }

    /**
     * Clears the history once the next page has finished loading.
     */
    public void clearHistoryOnLoad(boolean clearHistoryOnLoad) {
        // Only stores the flag; this class does not itself clear the history.
        historyClearPending = clearHistoryOnLoad;
    }
    public boolean historyClearPending = false;

    public ProxyMode getProxyMode() {
        return mProxyMode;
    }

    public void loadBinu(String url) {
        // The cast on the next line requires the view to be hosted in an AppCompatActivity.
        ContentFragment newFragment = ContentFragment.newInstance(url);
        FragmentManager fm = ((AppCompatActivity)getContext()).getSupportFragmentManager();

        // if there are fragments in the stack, pop the top one
        if (fm.getBackStackEntryCount() > 0)
            fm.popBackStack();

        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.main_content, newFragment).addToBackStack(null).commit();
    }

    @Override
    public void loadUrl(String url) {
        // Routes the one-argument form through the gated two-argument loadUrl, so the proxy mode
        // and dialog checks apply to every load.
        loadUrl(url, null);
    }

    /**
     * Handles situations when the web origin specifies a file for download.
     * Blob urls are read in the page and handed to the js interface; http/https urls
     * are passed to the Android download manager.
     * @param url
     * @param useragent
     * @param contentDisposition
     * @param mimetype
     * @param contentLength
     */
    @Override
    public void onDownloadStart(
        final String url,
        String useragent,
        String contentDisposition,
        final String mimetype,
        long contentLength)
    {
        // Runs only when configure registered this view as download listener, which happens only
        // with the external-storage write permission.
        final Context context = getContext();
        String.format("onDownloadStart: url=[%s]\ncontent-disposition=[%s]\nmime=[%s] len=[%d]",
            url, contentDisposition, mimetype, contentLength);

        final Uri uri = Uri.parse(url);

        String protocol = uri.getScheme();
        String filename = URLUtil.guessFileName(url, contentDisposition, mimetype);

        // Uses super.loadUrl so the injected script skips this class's gate and proxy routing. The
        // script fetches the blob in the page, converts it to a data URL, and passes it with the
        // file name to the "binu" JavaScript interface added in configure.
        if (protocol != null && protocol.equals("blob")) {
            // Handle browser blob downloads using js injection into the loaded webview, past the
            // mode checks of this class's loadUrl.
            super.loadUrl("javascript: " +
                           "var xhr = new XMLHttpRequest();" +
                           "xhr.open('GET', '"+ escapeJs(url) +"');" +
                           "xhr.setRequestHeader('Content-type', '" + escapeJs(mimetype) + "');" +
                           "xhr.responseType = 'blob';" +
                           "xhr.onload = function() {" +
                           "    var blobData = this.response;" +
                           "    var reader = new FileReader();" +
                           "    reader.onloadend = function() {" +
                           "        var base64data = reader.result;" +
                           "        binu.saveBlobData(base64data, '"+ escapeJs(filename) + "');" +
                           "    };" +
                           "    reader.readAsDataURL(blobData);" +
                           "};" +
                           "xhr.send();");
        } else if (protocol != null && (protocol.equals("http") || protocol.equals("https"))) {
            // handle http/https (cookies read here: the host's CookieManager throws on blob urls)
            String cookies = CookieManager.getInstance().getCookie(url);
            // Cookies and the WebView's user agent are forwarded so the download manager's request
            // matches the page session. The file goes to the public Downloads folder under the
            // name guessed from the URL, the disposition and the MIME type.
            DownloadManager.Request request = new DownloadManager.Request(uri);
            request.setMimeType(mimetype);
            request.addRequestHeader("cookie", cookies);
            request.addRequestHeader("User-Agent", useragent);
            request.setDescription(context.getString(R.string.downloading));
            request.setTitle(filename);
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED); //Notify client once download is completed!
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
            DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            Toast.makeText(context.getApplicationContext(), R.string.downloading, Toast.LENGTH_SHORT).show();
            dm.enqueue(request);
        } else {
            // Any other scheme, or a URL with no scheme, shows a toast naming the scheme, which
            // may print "null".
            Toast.makeText(
                context.getApplicationContext(),
                context.getString(R.string.unsupportedScheme) + " " + protocol,
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Escapes a value for use inside a single-quoted js string literal.
     */
    private static String escapeJs(String value) {
        // Backslashes must be doubled before quotes are escaped; the other order would double the
        // backslash added for each quote. For example, it's becomes it\'s.
        if (value == null)
            return null;
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through this view's history while there is any, and only falls through to
        // default handling when none is left.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            new StringBuilder("onKeyDown: back key pressed - ").append(canGoBack())
                .toString();
            if (canGoBack()) {
                goBack();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /** Sets a content access list (ACL) of url patterns.
     * @param acl
     */
    public void setACL(@NonNull ArrayList<Pattern> acl) {
        mACL = acl;
    }

    public void setBinuInternal(boolean bInternalBrowsing) {
        mIsBinuInternal = bInternalBrowsing;
        mIsBinuInternalDefined = true;
    }

    public void setContentMode(@NonNull ContentMode mode) {
        mContentMode = mode;
    }

    public void setData(WebviewNode node) {
        // The node's script setting replaces the default enabled by configure.
        getSettings().setJavaScriptEnabled(node.isJsEnabled());
        // if we are a browser node, force EXTERNAL
        mProxyMode =
            (node.getTargetView() == WebviewNode.TargetView.BROWSER)
            ? ProxyMode.EXTERNAL
            : node.getProxyMode();
        // Computed before mUrl is updated below, so URLPROXY uses the URL from the previous
        // setData call.
        String base = (mProxyMode == ProxyMode.URLPROXY) ? mUrl : node.getBaseUrl();
        // get URL
        String url = node.getClickUrl();
        // A malformed click URL is only printed, which leaves mUrl and mTargetUrl at their earlier
        // values.
        try {
            URL ourl = new URL(url);
            mTargetUrl = mUrl = ourl.toString();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        String data = node.getText();

        mACL = node.getACL();
        mExtDomains = node.getExtDomains();
        setContentMode(node.getContentMode());

        // Applies the mode chosen above, which may be EXTERNAL even when the node names another
        // mode. A false result only means no proxy receiver was notified; loading still goes
        // ahead.
        if (!setProxyMode(mProxyMode, null)) {
            System.out.println("Failed to set proxy to mode " + node.getProxyMode());
        }
        String.format("setData: System proxy host=%s port=%s",
            System.getProperty("http.proxyHost"),
            System.getProperty("http.proxyPort"));

        // only internal="true" is defined here, so other pages' links go by their binuxml parameter
        if (node.isInternalSite()) setBinuInternal(true);

        String s = String.format("setData: base=%s url=%s\nACL=%s", base, mUrl, mACL);

        // Inline HTML from the node wins over the URL. Otherwise the URL goes through the gated
        // loadUrl, so the proxy mode and dialog rules apply.
        if (data != null && !data.isEmpty()) {
            s = String.format("setData: loading html data with baseUrl=[%s]", base);
            loadDataWithBaseURL(base, data, "text/html", null, base);
        } else {
            useExternalProxy = mProxyMode == ProxyMode.EXTERNAL;
            mReload = true;
            // generic url for native (or no proxy)
            loadUrl(mUrl, null);
        }
    }

    public void setProgressBar(@NonNull ProgressBar pb) {
        // Replaces any Chrome client set earlier with one that drives the given bar.
        setWebChromeClient(new ProgressChromeClient(pb));
    }

    /**
     * Sets the proxy through system properties and, via reflection, notifies the
     * WebView's proxy change receiver.
     * <br/>NATIVE routes through the proxy from Http.getProxyUrl(); all other modes clear the proxy.
     * @param mode The proxy mode to use.
     * @param nonProxyHosts String with the format host1|host2|... - may be null
     * @return true if a proxy change receiver was notified
     */
    public boolean setProxyMode(@NonNull ProxyMode mode, @Nullable String nonProxyHosts)
    {
        mProxyMode = mode;

        // For NATIVE mode, with proxy URL host h, port 8080 and app id 42, all four properties
        // become host 42.h and port 8080. Every other mode clears them.
        if (mode == ProxyMode.NATIVE) {
            // host must come in the form <binuAppId>.<proxy host>
            URI proxyUri = URI.create(Http.getProxyUrl());
            String host = BinuProxy.getBinuAppId() + "." + proxyUri.getHost();
            int port = proxyUri.getPort();
            String.format("setProxyMode: host=%s port=%d", host, port);
            System.setProperty("http.proxyHost", host);
            System.setProperty("http.proxyPort", Integer.toString(port));
            System.setProperty("https.proxyHost", host);
            System.setProperty("https.proxyPort", Integer.toString(port));
            if (nonProxyHosts != null) {
                System.setProperty("http.nonProxyHosts", nonProxyHosts);
                System.setProperty("https.nonProxyHosts", nonProxyHosts);
            }
        } else {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        }
        // re-read - may have been initialized with nulls
        String host = System.getProperty("http.proxyHost");
        // After the properties are cleared, host is null and the port falls back to 80 through the
        // given default.
        int port = nu.bi.binuproxy.Util.getIntValue(System.getProperty("http.proxyPort"), 80);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            new StringBuilder("setWebviewProxy: Exclusion is unsupported for Android ")
                .append(Build.VERSION.RELEASE)
                .toString();
            // Exclusion lists are dropped below Lollipop, because ProxyInfo is only built from
            // Lollipop on.
            nonProxyHosts = null;
        }

        // Reset before the lookup, so it is true only when a receiver was actually invoked.
        proxyApplied = false;
        Context appContext = getContext().getApplicationContext();
        try {
            // roughly the same like: ((Application) appContext).mLoadedApk.mReceivers.values()
            Field mLoadedApkField = Class.forName("android.app.Application").getField("mLoadedApk");
            mLoadedApkField.setAccessible(true);
            Object mloadedApk = mLoadedApkField.get(appContext);
            Field mReceiversField = Class.forName("android.app.LoadedApk").getDeclaredField("mReceivers");
            mReceiversField.setAccessible(true);
            ArrayMap receivers = (ArrayMap) mReceiversField.get(mloadedApk);
            for (Object receiverMap : receivers.values()) {
                for (Object rec : ((ArrayMap) receiverMap).keySet()) {
                    Class clazz = rec.getClass();
                    if (clazz.getName().endsWith("ProxyChangeListener$ProxyReceiver")) {
                        Method onReceiveMethod = clazz.getDeclaredMethod("onReceive", Context.class, Intent.class);
                        Intent intent = new Intent(Proxy.PROXY_CHANGE_ACTION);
                        Bundle bundle = new Bundle();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            List<String> exclude = new ArrayList<>();
                            // Splits "a|b" into the exclusion list ["a", "b"]; the regex escape is
                            // needed because | is a regex operator.
                            if (nonProxyHosts != null)
                                exclude.addAll(Arrays.asList(nonProxyHosts.split("\\|")));
                            ProxyInfo proxyInfo = ProxyInfo.buildDirectProxy(host, port, exclude);
                            bundle.putParcelable("android.intent.extra.PROXY_INFO", proxyInfo);
                        }
                        intent.putExtras(bundle);
                        onReceiveMethod.invoke(rec, appContext, intent);
                        proxyApplied = true;
                        // Stops at the first matching receiver. Any reflection failure is logged
                        // and ends with false.
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            Log.e("BinuWebView", "setWebviewProxy: ", e);
        }
        return false;
    }

    /**
     * Configure the view, settings, behaviour etc.
     * @param context
     */
    public final void configure(Context context) {
        // Sets these defaults before anything else, because loadUrl reads mProxyMode and setData
        // may override both.
        mProxyMode = ProxyMode.NATIVE;
        mContentMode = ContentMode.LIMITED;
        mAppConfig = SessionManager.getAppConfig();
        WebSettings webSettings = getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDefaultTextEncodingName("utf-8");
        // Appends " binu/<app id> (<device id>)" to the stock user agent.
        String userAgent =
            String.format(
                Locale.US,
                "%s binu/%d (%s)",
                webSettings.getUserAgentString(),
                BinuProxy.getBinuAppId(),
                SessionManager.getDeviceId());
        webSettings.setUserAgentString(userAgent);
        webSettings.setDatabaseEnabled(true);// enable web databases
        // Geolocation is turned on only when either location permission has already been granted.
        if (ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
            || ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
        {
            webSettings.setGeolocationEnabled(true);
        }

        // if we are allowed to write to external, we'll do it from here
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
            setDownloadListener(this);

        // The name "binu" is the object the blob download script in onDownloadStart calls.
        addJavascriptInterface(new JsBridge(this, mContext), "binu");
        setWebViewClient(new WebNavigationClient());
        // The exit and blocked texts come from the app config, given the bundled raw file's text.
        // exitText is the message in the continue dialog.
        exitText = mAppConfig.getCCLExitText(
            Util.readRawFile(context, R.raw.ccl_exit_msg));
        new StringBuilder("init: exit=[").append(exitText).append("]")
            .toString();
        blockedText = mAppConfig.getCCLBlockedText(
            Util.readRawFile(context, R.raw.ccl_blocked_msg));
        new StringBuilder("init: blocked=[").append(blockedText).append("]")
            .toString();
        mAppConfig.getErrorText("");
    }

    public String blockedText;
    public String exitText;
    /**
     * Starts open. showPaidAlert closes it whenever the dialog is shown, and only the cancel
     * button reopens it.
     */
    public boolean paidGateOpen = true;
    /**
     * Reflects the latest setProxyMode call only.
     */
    public boolean proxyApplied = false;

    /**
     * Loads a url. Depending on proxy mode and free status, a continue dialog is shown
     * before loading.
     * @param url The url to load.
     * @param extraHeaders Optional extra headers, sent with the app headers.
     */
    @Override
    public void loadUrl(String url, Map<String, String> extraHeaders) {
        new StringBuilder("loadUrl: ").append(url).toString();
        // The dialog is shown in two cases. The first is when isFreeAccess holds. The second is
        // NATIVE mode with the proxy not applied, the gate open and free status FREE. Otherwise
        // EXTERNAL opens a custom tab and the other modes load with the app headers.
        if (isFreeAccess(mProxyMode, paidGateOpen, url) ||
                (mProxyMode == ProxyMode.NATIVE && !proxyApplied && paidGateOpen
                    && BinuProxy.FREE_STATUS == BinuProxy.FreeStatus.FREE))
        {
            showPaidAlert(url, extraHeaders, false);
        } else {
            if (mProxyMode == ProxyMode.EXTERNAL) {
                Util.openCustomTab(getContext(), url);
            } else {
                Map<String, String> headers = BinuHeaders.getHeaders(true);
                // Extra headers are merged after the app headers, so they replace app headers that
                // have the same name.
                if (extraHeaders != null)
                    headers.putAll(extraHeaders);
                super.loadUrl(url, headers);
            }
        }
    }

    /**
     * OK loads the URL in place, or in a custom tab for EXTERNAL mode or when external is true.
     * Both paths leave the gate closed. Cancel reopens the gate and dismisses the dialog. The gate
     * is closed right after the dialog is shown, while it is still open on screen.
     */
    public void showPaidAlert(final String url, final Map<String, String> extraHeaders, final boolean external) {
        final Context context = getContext();
        DialogInterface.OnClickListener okAction = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                paidGateOpen = false;
                if (mProxyMode != ProxyMode.EXTERNAL && !external) {
                    Map<String, String> headers = BinuHeaders.getHeaders(true);
                    if (extraHeaders != null)
                        headers.putAll(extraHeaders);
                    BinuWebView.super.loadUrl(url, headers);
                } else {
                    Util.openCustomTab(context, url);
                }
            }
        };
        DialogInterface.OnClickListener caAction = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                paidGateOpen = true;
                dialog.dismiss();
            }
        };
        new StringBuilder("paidAlertDialog: exit=").append(exitText).toString();
        Util.showContinueDialog(context, null, exitText, null, okAction, caAction);
        paidGateOpen = false;
    }

    /**
     * True only for DIRECT or EXTERNAL mode when the session is free (FREE status or always-free
     * settings), the URL is not a data-free site, and the gate is open.
     */
    public static boolean isFreeAccess(ProxyMode mode, boolean paidGateOpen, String url) {
        return (mode == ProxyMode.DIRECT || mode == ProxyMode.EXTERNAL)
                && (BinuProxy.FREE_STATUS == BinuProxy.FreeStatus.FREE ||
                BinuProxy.getSettings().isAlwaysFree()) &&
                !BinuProxy.isDatafreeSite(url) && paidGateOpen;
    }

    /**
     * Static, so the value set by the latest setData applies to every instance.
     */
    public static boolean useExternalProxy;

}
