/*
 * Builds and holds the shared HTTP state for the whole process. That state is one OkHttp client
 * that goes through the proxy picked by ProxyResolver and has a disk cache, a cookie jar, a
 * stale-cache interceptor and a proxy authenticator. On top of it sit a Retrofit instance and two
 * derived clients that add X-Binu headers from BinuHeaders. Every field is static, and each one
 * stays null until init builds it, so init must run before the request classes touch retrofit.
 * init rebuilds everything only when nothing is built yet or the settings hold a different
 * deployment object. toReasonCode turns a server status message into a ReasonCode, which the
 * request classes use to decide whether to resend.
 */
package nu.bi.binuproxy.http;

import app.proxy.ProxyResolver;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.util.Log;

import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import nu.bi.binuproxy.BinuProxy;
import nu.bi.binuproxy.ProxySettings;
import nu.bi.binuproxy.R;
import nu.bi.binuproxy.Util;
import nu.bi.binuproxy.session.SessionManager;

import okhttp3.Authenticator;
import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.Credentials;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.JavaNetCookieJar;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

import retrofit2.Retrofit;

/**
 *  Shared Retrofit, OkHttp and Picasso clients that make HTTP requests over the proxy.
 */
public class Http {
    /**
     * toReasonCode matches these names against the upper-cased response message. UNKNOWN stands
     * for any message that matches none of the other names.
     */
    public enum ReasonCode {
        EAGAIN, ETIMEDOUT, ENOENT, EPERM, ENOSPC, UNKNOWN
    }

    /**
     * BinuHeaders.buildHeaders reads this flag, and while it is true every header set it builds
     * carries the session data.
     */
    public static boolean IMAGE_REQUEST_RESEND = false;
    /**
     * While this is false, BinuHeaders.buildHeaders adds flag 0x1000 and the session data to every
     * header set it builds.
     */
    public static boolean APP_NET_CHANGE_SENT = false;

    /**
     * Starts as "0" and is handed back unchanged by getClientIpAddr.
     */
    public static String clientIpAddr = "0";
    /**
     * Returns null until init has created the resolver.
     */
    @Nullable
    public static InetSocketAddress getProxySocketAddress() {
        return proxy == null ? null : proxy.activeAddress;
    }
    /**
     * Before init, this falls back to the proxy named in the settings' deployment. After init it
     * gives the resolver's string, which is also the Retrofit base URL.
     */
    public static String getProxyUrl() {
        return proxy == null ? settings.mDeployment.mProxy : proxy.toString();
    }
    public static String getClientIpAddr() {
        return clientIpAddr;
    }

    /**
     * HttpGet, HttpPost, HttpPut and HttpDelete send through this instance, and it uses the shared
     * client only when a cache directory was found.
     */
    public static Retrofit retrofit;
    public static OkHttpClient client;
    /**
     * The shared client plus SessionHeaderInterceptor, so every request sent through it carries
     * X-Binu and the session data.
     */
    public static OkHttpClient mClient;
    public static File cacheDir;
    public static Cache cache;
    public static ConnectivityManager connectivityManager;
    public static Picasso mPicasso;
    public static ProxySettings settings;
    public static ProxyResolver proxy;

    public static String netErrorText;
    public static String restrictedErrorText;

    /**
     * Works only after init, because init is what sets connectivityManager.
     */
    public static boolean isNetworkAvailable() {
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Returns false only when eviction throws an IOException, which is logged and swallowed.
     */
    public static boolean clearCache() {
        try {
            cache.evictAll();
            return true;
        } catch (IOException e) {
            Log.e("Http", "clearCache: ignored", e);
            return false;
        }
    }

    /**
     * retrofit is tested first so that settings is never read on the first call, while it is still
     * null. Deployments are compared by reference, so a new but equal deployment object also
     * triggers a full rebuild.
     */
    public static void init(Context context) {
        // Check if deployment has changed since the last intialization
        if (retrofit == null
                || mPicasso == null
                || settings.mDeployment != BinuProxy.getSettings().mDeployment) {
            settings = BinuProxy.getSettings();
            connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Each rebuild makes a new resolver. Its activeAddress becomes the HTTP proxy for all
            // traffic, and its string becomes the base URL.
            proxy = new ProxyResolver();

            final String url = proxy.toString();
            Proxy httpProxy = new Proxy(Proxy.Type.HTTP, proxy.activeAddress);

            final File baseDir = context.getCacheDir();
            if (baseDir != null) {
                cacheDir = new File(baseDir, "HttpResponseCache");
                CookieManager cookieManager = new CookieManager();
                // The cache lives in the HttpResponseCache folder under the app cache directory,
                // and its size comes from the settings.
                cache = new Cache(cacheDir, settings.getCacheSize());
                cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);

                // CacheStaleInterceptor is this client's first application interceptor. The
                // derived clients append their own interceptors after it, so it rewrites the
                // request before the X-Binu headers are added.
                client = new OkHttpClient.Builder()
                        .proxy(httpProxy)
                        .cookieJar(new JavaNetCookieJar(cookieManager))
                        .connectTimeout(settings.getConnectTimeout(), TimeUnit.SECONDS)
                        .readTimeout(settings.getReadTimeout(), TimeUnit.SECONDS)
                        .addInterceptor(new CacheStaleInterceptor())
                        .retryOnConnectionFailure(settings.getRetryOnConnectionFailure())
                        .proxyAuthenticator(new ProxyAuthenticator(context))
                        .cache(cache)
                        .build();
            } else {
                // With no cache directory there is no shared client, and Retrofit and Picasso fall
                // back to their own default clients. Those clients have no proxy, cache, cookie
                // jar or interceptors.
                client = null;
            }

            if (client == null) {
                String.format("Retrofit and Piccaso are not sharing a OK HTTP client for base URL %s", url);
                retrofit = new Retrofit.Builder()
                        .baseUrl(url)
                        .build();
                mPicasso = new Picasso.Builder(context)
                        .build();
            } else {
                String.format("Retrofit and Piccaso share a OK HTTP client: base URL %s", url);
                retrofit = new Retrofit.Builder()
                        .client(client)
                        .baseUrl(url)
                        .build();
                // Derived clients keep the shared proxy, cache and cookie jar, and only the
                // interceptor list differs.
                mClient = client.newBuilder()
                        .addInterceptor(new SessionHeaderInterceptor())
                        .build();
                // The image client asks BinuHeaders not to send session data. buildHeaders can
                // still force it on the first call, before the app net change is sent, or while
                // IMAGE_REQUEST_RESEND is set.
                OkHttpClient pClient = client.newBuilder()
                        .addInterceptor(new ImageHeaderInterceptor())
                        .build();

                // Images are downloaded with their own client
                mPicasso = new Picasso.Builder(context)
                        .downloader(new OkHttp3Downloader(pClient))
                        .build();
            }
            // Runs on both branches, so the cache indicators follow the settings whichever client
            // Picasso got.
            mPicasso.setIndicatorsEnabled(settings.showImageCacheIndicator());

            // Read network error text format required for synthetic network error responses
            netErrorText = Util.readRawFile(context, R.raw.net_error_t);
            // HttpBinuGet uses both texts as format strings and passes them one string argument.
            restrictedErrorText = Util.readRawFile(context, R.raw.restricted_error_t);

            // Called last, after the clients exist, and only when init actually rebuilt the state.
            SessionManager.init(context);
        }
    }

    /**
     * True once init has built both Retrofit and Picasso. HttpGet checks this before sending.
     */
    public static boolean isInitialized() {
        return retrofit != null && mPicasso != null;
    }

    /**
     * For example, "eagain" maps to EAGAIN, while "Internal Server Error" matches no name and maps
     * to UNKNOWN.
     */
    public static ReasonCode toReasonCode(String message) {
        ReasonCode errno;
        try {
            errno = ReasonCode.valueOf(message.toUpperCase());
        } catch (IllegalArgumentException e) {
            errno = ReasonCode.UNKNOWN;
            String.format("toReasonCode: %s %s", errno, message);
        }
        return errno;
    }

    /**
     * Adds a full X-Binu set with session data and flags 512 to every request. addHeader appends,
     * so a request that already has X-Binu ends up with two.
     */
    private static class SessionHeaderInterceptor implements Interceptor {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request originalRequest = chain.request();
            Request.Builder builder = originalRequest.newBuilder();

            Map<String, String> hdr = BinuHeaders.buildHeaders(
                    true,
                    512);

            for (String key : hdr.keySet()) {
                builder.addHeader(key, hdr.get(key));
            }

            return chain.proceed(builder.build());
        }
    }

    /**
     * Marks requests as image requests with Accept and Referer, then adds an X-Binu set built with
     * flags 1536 and without asking for session data.
     */
    private static class ImageHeaderInterceptor implements Interceptor {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request originalRequest = chain.request();
            Request.Builder builder = originalRequest.newBuilder()
                    .addHeader("Accept", "image/*")
                    .addHeader("Referer", "http://image.cdn.example/");

            Map<String, String> hdr = BinuHeaders.buildHeaders(
                    false,
                    1536);

            for (String key : hdr.keySet()) {
                builder.addHeader(key, hdr.get(key));
            }

            return chain.proceed(builder.build());
        }
    }

    /**
     * Lets GET requests accept stale cached answers when the device is offline, or when the URL
     * carries a binuTag query parameter.
     */
    private static class CacheStaleInterceptor implements Interceptor {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            HttpUrl httpUrl = request.url();
            String query = httpUrl.query();
            // This is a substring test on the raw query, so any parameter name or value containing
            // binuTag also counts.
            boolean override = query != null && query.contains("binuTag");

            // Only GET requests are changed, and every other method goes through untouched.
            if (!isNetworkAvailable() || override) {
                if (request.method().equalsIgnoreCase("GET")) {
                    int maxStaleHours;
                    if (override) {
                        int days = Util.getIntValue(
                                request.url().queryParameter("binuTag"),
                                2);
                        // binuTag=3 gives 72 hours of allowed staleness.
                        maxStaleHours = days * 24;
                    } else {
                        maxStaleHours = settings.getCacheMaxStaleHours();
                    }

                    // Removes binuTag from the URL so the cache key matches the untagged URL:
                    // "u?binuTag=1&a=2" becomes "u?a=2".
                    httpUrl = httpUrl.newBuilder().removeAllQueryParameters("binuTag").build();

                    String.format("intercept: url=%s maxStale=%d", httpUrl.toString(), maxStaleHours);

                    // Only max-stale is set, so OkHttp may still go to the network when no cached
                    // copy is inside that range.
                    CacheControl cacheControl = new CacheControl.Builder()
                            .maxStale(maxStaleHours, TimeUnit.HOURS)
                            .build();

                    request = request.newBuilder()
                            .url(httpUrl)
                            .cacheControl(cacheControl)
                            .build();

                }
            }

            return chain.proceed(request);
        }
    }

    /**
     * Answers proxy authentication challenges with Basic credentials, using the app id as user
     * name and ANDROID_ID as password.
     */
    private static class ProxyAuthenticator implements Authenticator {
        public String androidId;

        @SuppressLint("HardwareIds")
        ProxyAuthenticator(Context context) {
            androidId = Settings.Secure.getString(
                    context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        }

        @Override public Request authenticate(Route route, Response response) throws IOException {
            // Returning null makes OkHttp stop retrying and deliver the proxy's challenge response
            // to the caller.
            if (response.request().header("Proxy-Authorization") != null) {
                return null; // Give up, we've already attempted to authenticate.
            }

            String credential = Credentials.basic(Integer.toString(BinuProxy.getBinuAppId()), androidId);
            // A fresh header set with session data is built on every challenge. Like any
            // buildHeaders call, it can consume the firstCall state.
            Map<String, String> headers = BinuHeaders.buildHeaders(
                    true,
                    512);

            headers.put("Proxy-Authorization", credential);

            // The X-Binu set and the credential replace those of the original request headers.
            Request.Builder builder = response.request().newBuilder();
            for (String key : headers.keySet()) {
                // header() replaces any value of the same name, so the retried request carries
                // exactly one X-Binu and one Proxy-Authorization.
                builder.header(key, headers.get(key));
            }
            return builder.build();
        }
    }
}
