/*
 * Controls what a BinuWebView may load. Every resource request goes through processRequest, which
 * lets it load only when getAction says PASSTHRU and the domain's resource action is ALLOW, and
 * otherwise answers with a blocked response. Navigations with non-http schemes are handed to other
 * apps by intent. Http navigations are either loaded as binu pages or judged by getAction and the
 * domain's navigation action, which can show a paid alert or a blocked dialog. State is shared
 * with the web view through its fields, such as mReload for a single retry, historyClearPending
 * and paidGateOpen, and most methods cast the view to BinuWebView.
 */
package app.web;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.Log;
import android.webkit.HttpAuthHandler;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.regex.Pattern;

import app.log.DebugLog;
import shared.text.util.helper.Logger;
import nu.bi.binuproxy.BinuProxy;
import nu.bi.binuproxy.Util;
import nu.bi.binuproxy.http.HttpUtil;
import nu.bi.binuproxy.session.AppConfig;
import nu.bi.binuproxy.session.SessionManager;
import nu.bi.coreapp.BinuWebView;

/**
 * WebViewClient for navigations handling.
 */
public class WebNavigationClient extends WebViewClient {
    /**
     * Used with matches(), so the whole scheme must fit: http and https match, while mailto and
     * intent do not.
     */
    public static final Pattern HTTP_PATTERN = Pattern.compile("^http[s]*");
    static {
        Pattern.compile(".+\\.(jpg|jpeg|png|webp|svg).*" );
    }
    /**
     * getAction returns only PASSTHRU, ALLOWED or BLOCKED, and shouldOverrideUrlLoading treats
     * EXIT in its default branch by letting the WebView load.
     */
    public enum UrlAction {
        PASSTHRU, ALLOWED, EXIT, BLOCKED;
    }
    /**
     * Returning null lets the WebView fetch the resource itself, while the returned response
     * replaces it with a 205 Content Blocked reply that has no body. Both checks must agree, so a
     * URL that getAction marks ALLOWED, or a domain whose resource action is anything but ALLOW,
     * is blocked.
     */
    @SuppressLint("NewApi")
    public final WebResourceResponse processRequest(@NonNull BinuWebView webView, @NonNull String url) {
        DebugLog.newBuilder("processRequest: API ").append(Build.VERSION.SDK_INT).toString();
        AppConfig.DomainAction resourceAction = webView.mAppConfig.getCCLDomainActions(Util.getDomain(url)).get(AppConfig.DomainActionType.RESOURCE);
        UrlAction action = getAction(url, webView.mProxyMode, webView.mACL);
        if ((action == UrlAction.PASSTHRU) && (resourceAction == AppConfig.DomainAction.ALLOW)) {
            String msg = "processRequest: [ALLOWED] " + url;
            // Context is sent only for resources that are let through.
            HttpUtil.sendBinuContext();
            return null;
        }
        String msg = "processRequest: [BLOCKED] " + url;
        return new WebResourceResponse("text/html", "utf-8", HttpURLConnection.HTTP_RESET, "Content Blocked", null, null);
    }
    @Override
    public void onPageCommitVisible (WebView webView, String url) {
        Logger.debug("onPageCommitVisible: ", url);
        super.onPageCommitVisible(webView, url);
    }

    @Override
    public void onPageFinished(WebView webView, String url) {
        Logger.debug("onPageFinished: ", url);
        super.onPageFinished(webView, url);
        if (webView instanceof BinuWebView) {
            BinuWebView bWebView = (BinuWebView) webView;
            // A finished page clears mReload, so a later error on it goes to the default handler
            // instead of being retried.
            bWebView.mReload = false;
            DebugLog.newBuilder("onPageFinished: should reload ").append(bWebView.mReload).toString();
            // History is cleared only after the load completes, so the finished page stays as the
            // current entry while every earlier one is dropped.
            if (bWebView.historyClearPending) {
                bWebView.clearHistory();
                bWebView.historyClearPending = false;
            }
        }
    }

    @Override
    public void onPageStarted(WebView webView, String url, Bitmap favicon) {
        Logger.debug("onPageStarted: ", url);
        super.onPageStarted(webView, url, favicon);
    }

    @Override
    public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
        Log.e("BinuWebViewClient",DebugLog.newBuilder("onReceivedError: ").append(String.format("code=%d desc=%s url=%s", errorCode, description, failingUrl)).toString());
        super.onReceivedError(webView, errorCode, description, failingUrl);
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        String msg = "onReceivedHttpAuthRequest: host=" + host + " realm=" + realm;
        // The credentials go only to the proxy that the web view goes through.
        if (host.equals(System.getProperty("http.proxyHost"))) {
            // The app id becomes the user name and the device id the password. If http.proxyHost
            // is unset, getProperty gives null, equals is false and the request is cancelled.
            handler.proceed(BinuProxy.getBinuAppId() + "", SessionManager.getDeviceId());
        } else {
            handler.cancel();
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        Log.e("BinuWebViewClient",DebugLog.newBuilder("onReceivedHttpError: ").append(String.format("code=%d reason=%s %s url=%s",
                errorResponse.getStatusCode(), errorResponse.getReasonPhrase(), request.getMethod(), request.getUrl()))
                .toString());
        super.onReceivedHttpError(view, request, errorResponse);
    }

    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        Log.e("BinuWebViewClient", DebugLog.newBuilder("onRenderProcessGone: \n").append(detail.toString()).toString());

        // Returning false reports the renderer loss as unhandled, and the system then ends the app
        // process.
        return false;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
        Logger.debug("shouldInterceptRequest: URL=", url);
        // Both intercept overloads run off the UI thread and require the view to be a BinuWebView
        // because of this cast.
        return processRequest((BinuWebView) webView, url);
    }
    @Override
    @SuppressLint("NewApi")
    public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest request) {
        String.format("shouldInterceptRequest: %s URL=%s", request.getMethod(), request.getUrl().toString());
        return processRequest((BinuWebView) webView, request.getUrl().toString());
    }

    @SuppressLint("NewApi")
    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
        String.format("shouldOverrideUrlLoading: API %d url=%s", Build.VERSION.SDK_INT, request.getUrl().toString());
        // Delegates to the string overload so both API paths share one decision.
        return shouldOverrideUrlLoading(webView, request.getUrl().toString());
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String urlString) {
        String.format("shouldOverrideUrlLoading: API %d url=%s", Build.VERSION.SDK_INT, urlString);
        Context context = view.getContext();
        Uri uri;
        try {
            // normalizeScheme lowercases the scheme, so HTTPS and https are treated alike by the
            // pattern below.
            uri = Uri.parse(urlString).normalizeScheme();
            String scheme = uri.getScheme();
            PackageManager pm = context.getPackageManager();
            // Any non-http scheme is handled outside the web view, and the method returns true so
            // the WebView does not load it, whether or not an app was started.
            if (!HTTP_PATTERN.matcher(scheme).matches()) {
                try { // schemes of known apps are opened in their package
                    // valueOf throws IllegalArgumentException for a scheme with no matching
                    // constant; tel, for example, gives TEL, which sends control to the generic
                    // ACTION_VIEW handler below.
                    ShareTarget shareTarget = ShareTarget.valueOf(scheme.toUpperCase());
                    Intent shareIntent = new Intent(shareTarget.intentAction);
                    try {
                        pm.getPackageInfo(shareTarget.packageName, 0); // exception if not present
                        shareIntent.setPackage(shareTarget.packageName);
                        // The possibly rewritten URI goes to the named package only, and
                        // rewriteUri changes it only for WHATSAPP.
                        shareIntent.setData(shareTarget.rewriteUri(uri));
                        context.startActivity(shareIntent);
                    } catch (PackageManager.NameNotFoundException e) { // open the original URI if app cannot be found
                        Toast.makeText((context.getApplicationContext()), shareTarget.packageName + " not installed", Toast.LENGTH_SHORT).show();
                        // Without a package set, the original URI is offered to any app that
                        // resolves it; if none does, only a toast is shown.
                        shareIntent.setData(uri);
                        ComponentName component = shareIntent.resolveActivity(pm);
                        if (component != null) {
                            context.startActivity(shareIntent);
                        } else {
                            Toast.makeText((context.getApplicationContext()), "cannot handle " + uri.toString(), Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (IllegalArgumentException e) {
                    // any other scheme is passed to the system
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    // resolveActivity returns null when no installed app handles the URI, and
                    // startActivity would then throw, so the result is checked first.
                    ComponentName component = intent.resolveActivity(pm);
                    if (component != null) {
                        context.startActivity(intent);
                    } else {
                        Toast.makeText((context.getApplicationContext()), "cannot handle " + uri.toString(), Toast.LENGTH_SHORT).show();
                    }
                }
                return true;
            }
        } catch (IllegalArgumentException e) {
            // A URL that fails here is not handled by this method: returning false lets the
            // WebView load it itself.
            Log.e("BinuWebViewClient", "shouldOverrideUrlLoading: ", e);
            HttpUtil.sendBinuContext();
            return false;
        }

        BinuWebView webView = (BinuWebView) view;
        // Every http navigation that reaches this point is reported with the web view's current
        // title, before deciding how it loads.
        SessionManager.onNavigate(view.getContext(), urlString, webView.getTitle());
        // native logic overrides binuxml parameter
        boolean isBinu;
        // When the web view has a fixed answer, that answer decides alone; otherwise the URL's
        // query decides.
        if (webView.mIsBinuInternalDefined) {
            isBinu = webView.mIsBinuInternal;
        } else {
            if (!HTTP_PATTERN.matcher(uri.getScheme().toLowerCase()).matches()) {
                HttpUtil.sendBinuContext();
                return false;
            }
            // Only the parameter name counts, so ?binuxml and ?binuxml=0 both make it a binu page.
            isBinu = uri.getQueryParameterNames().contains("binuxml");
        }
        if (isBinu) { // BinuWeb in native mode
            // Binu pages are loaded by the web view's own loadBinu, and returning true cancels the
            // WebView's default load.
            webView.loadBinu(urlString);
            return true;
        } else {
            BinuWebView.ProxyMode mode = webView.mProxyMode;
            UrlAction action = getAction(urlString, mode, webView.mACL);
            String.format("shouldOverrideUrlLoading: mode=%s action=%s url=%s", mode, action, urlString);
            String Domain;
            AppConfig.DomainAction domain_action;
            switch (action) {
                case PASSTHRU:
                    HttpUtil.sendBinuContext();
                    Domain=Util.getDomain(urlString);
                    // The NAVIGATION entry of the domain's actions decides the exit and block
                    // cases below.
                    domain_action = (AppConfig.DomainAction) webView.mAppConfig.getCCLDomainActions(Domain).get(AppConfig.DomainActionType.NAVIGATION);
                    String.format("shouldOverrideUrlLoading: Domain=%s Action=%s",Domain, domain_action);
                    // The URL goes to the paid alert instead of loading in any of three cases:
                    // isFreeAccess holds for the mode, the URL and the current paidGateOpen; the
                    // mode is NATIVE and the domain matches mExtDomains; or the domain's action is
                    // EXIT.
                    if (BinuWebView.isFreeAccess(mode, webView.paidGateOpen, urlString) ||
                            (mode == BinuWebView.ProxyMode.NATIVE && matchesDomain(webView.mExtDomains, urlString)) ||
                            domain_action == AppConfig.DomainAction.EXIT) {
                        webView.showPaidAlert(urlString, null, true);
                        return true;
                    } else {
                        if (domain_action == AppConfig.DomainAction.BLOCKED) {
                            DebugLog.newBuilder("shouldOverrideUrlLoading: block=").append(webView.blockedText).toString();
                            nu.bi.coreapp.Util.showInfoDialog(webView.getContext(), null, webView.blockedText, null, null);
                            String msg = "shouldOverrideUrlLoading: BLOCKED - " + urlString;
                            return true;
                        }
                    }
                    // After a pass-through navigation in any mode but DIRECT, paidGateOpen is set,
                    // and that flag feeds isFreeAccess on the next navigation.
                    if (mode != BinuWebView.ProxyMode.DIRECT) {
                        webView.paidGateOpen = true;
                    }
                    return false;
                case ALLOWED:
                    HttpUtil.sendBinuContext();
                    // In URLPROXY mode the web view loads the URL through its own loadUrl, and
                    // true stops the default load so it is not loaded twice; other modes let the
                    // WebView load it.
                    if (mode == BinuWebView.ProxyMode.URLPROXY) {
                        String msg = "shouldOverrideUrlLoading: URLProxy mode " + urlString;
                        webView.loadUrl(urlString);
                        return true;
                    } else {
                        return false;
                    }
                case BLOCKED:
                    // The same info dialog and blockedText serve both this ACL block and a domain
                    // whose navigation action is BLOCKED.
                    nu.bi.coreapp.Util.showInfoDialog(webView.getContext(), null, webView.blockedText, null, null);
                    String msg = "shouldOverrideUrlLoading: BLOCKED - " + urlString;
                    return true;
                default: // case EXIT:
                    return false;
            }
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError err) {
        BinuWebView bWebView = (BinuWebView) webView;
        int errorCode = err.getErrorCode();
        String url = request.getUrl().toString();
        DebugLog.newBuilder("onReceivedError: should reload ").append(bWebView.mReload).toString();
        // Retries at most once: only an unknown or SSL handshake error on mUrl while mReload is
        // set triggers it. Example: the first handshake failure clears mReload and reloads, and a
        // second failure finds mReload false and goes to the default handler.
        if (((errorCode == ERROR_UNKNOWN) || (errorCode == ERROR_FAILED_SSL_HANDSHAKE)) &&
                (bWebView.mReload) &&
                (url.equals(bWebView.mUrl))) {
            Log.e("BinuWebViewClient",DebugLog.newBuilder("onReceivedError: ").append(String.format("code=%d desc=%s %s url=%s", errorCode, err.getDescription(), request.getMethod(), url)).toString());
            bWebView.mReload = false;
            bWebView.stopLoading();
            bWebView.reload();
        } else {
            super.onReceivedError(webView, request, err);
        }
    }

    /**
     * Rules are tried in order. PASSTHRU comes from NATIVE, EXTERNAL or DIRECT mode, from
     * BinuProxy.isDatafreeSite, or from URLPROXY with a URL starting with the deployment's
     * mUrlEncoder. Otherwise URLPROXY or INAPP with a null ACL gives ALLOWED. Otherwise an ACL
     * that is empty or has no pattern matching the domain gives BLOCKED, and anything else gives
     * ALLOWED. Example: INAPP with an empty ACL blocks every URL that isDatafreeSite rejects.
     */
    static public UrlAction getAction(@NonNull String urlString, BinuWebView.ProxyMode mode, ArrayList<Pattern> acl) {
        UrlAction action;
        if ((mode == BinuWebView.ProxyMode.URLPROXY && urlString.startsWith(BinuProxy.getSettings().mDeployment.mUrlEncoder)) || // URLEncoder
                (mode == BinuWebView.ProxyMode.NATIVE) ||
                (BinuProxy.isDatafreeSite(urlString)) ||
                (mode == BinuWebView.ProxyMode.EXTERNAL) ||
                (mode == BinuWebView.ProxyMode.DIRECT)) {
            action = UrlAction.PASSTHRU;
        } else if ((mode == BinuWebView.ProxyMode.URLPROXY || mode == BinuWebView.ProxyMode.INAPP) && acl == null) { // URLProxy and in-app modes without an ACL
            action = UrlAction.ALLOWED;
        } else {
            if ((acl != null && acl.isEmpty()) ||
                    (acl != null && !matchesDomain(acl, urlString))) { // no domain of the ACL matches
                action = UrlAction.BLOCKED;
            } else {
                action = UrlAction.ALLOWED;
            }
        }
        String.format("getAction: %s %s", action.toString(), urlString);
        return action;
    }

    public static boolean matchesDomain(ArrayList<Pattern> acl, String url) {
        String domain = Util.getDomain(url);
        boolean matchesDomain = false;
        if (acl != null) {
            for (Pattern pat : acl) {
                matchesDomain = pat.matcher(domain).matches();
                if (matchesDomain) {
                    break;
                }
            }
        }
        return matchesDomain;
    }
}
