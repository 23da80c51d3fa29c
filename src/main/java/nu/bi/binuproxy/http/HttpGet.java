/*
 * Sends an asynchronous GET through the shared Retrofit client from its constructor, splitting the
 * URL into a bare path and a query map. The expected media type becomes the Accept header. On 500
 * with message EAGAIN and X-Binu flags containing 0x10000, onFailure sends the same GET again with
 * newly built X-Binu headers and passes the retry's outcome to this object. Other failures go to
 * BaseCallback.
 */
package nu.bi.binuproxy.http;

import app.proxy.net.client.BaseCallback;

import android.net.Uri;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.HeaderMap;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

/**
 *  Asynchronous HTTP GET through the shared Retrofit client.
 *
 */
public abstract class HttpGet extends BaseCallback {
    public String mediaType;

    public HttpGet(String url, String mediaType, Map<String, String>  headers)
    {
        super(url, headers, true);
        this.mediaType = mediaType == null ? "*/*" : mediaType;
        // Before Http.init nothing is sent, so no callback ever fires for this object.
        if (!Http.isInitialized())
            return;

        // Query parameters are sent through the QueryMap while the query is cut from the URL. For
        // example, "p?x=1&y" goes out as path "p" with {x:"1", y:""}. For a repeated key, only the
        // first value is kept.
        Uri uri = Uri.parse(url).normalizeScheme();
        HashMap<String, String> params = new HashMap<>();
        for (String key : uri.getQueryParameterNames()) {
              String value = uri.getQueryParameter(key);
              params.put(key, value != null ? value : "");
        }

        Service service=Http.retrofit.create(Service.class);
        // The pattern removes everything from the first "?" to the end, including any fragment.
        service.get(url.replaceAll("\\?.*", ""),
                this.mediaType,
                mHeaders,
                params)
                .enqueue(this);
    }

    /**
     *  Resends the request with fresh headers when the server answers 500 EAGAIN
     *  and asks for a resend.
     */
    @Override
    public void onFailure(Call<ResponseBody> call, Response<ResponseBody> response) {
        // parseFlags gives 0 when the header is missing, so such responses never meet the resend
        // condition.
        int xBinuFlags = BinuHeaders.parseFlags(response.headers().get("X-Binu"));
        Http.ReasonCode reason = Http.toReasonCode(response.message());

        String errTxt = String.format("onFailure: code=%s flag=%08X", reason, xBinuFlags);

        if (response.code() == HttpURLConnection.HTTP_INTERNAL_ERROR) {
            // Only 500 EAGAIN with flag 0x10000 is resent. Any other 500 goes on as other failures
            // do.
            if (reason == Http.ReasonCode.EAGAIN && (xBinuFlags & 0x10000) == 0x10000) {
                // mHeaders is copied over the fresh set afterwards, so these entries must go first
                // or the old X-Binu and context would win.
                mHeaders.remove("X-Binu");
                mHeaders.remove("X-Binu-Context");

                xBinuFlags |= xBinuFlags & 0x20000;
                // true forces session data into the resend, and the server's flags become the base
                // of the request flags.
                Map<String, String> newHeaders = BinuHeaders.buildHeaders(true, xBinuFlags);
                for (String key : mHeaders.keySet()) {
                    newHeaders.put(key, mHeaders.get(key));
                }

                new HttpGet(mUrl, mediaType, newHeaders) {
                    @Override
                    public void onSuccess(Response<ResponseBody> response, String bodyText) {
                        HttpGet.this.onSuccess(response, bodyText);
                    }
                    @Override
                    public void onFailure(Call<ResponseBody> call, Response<ResponseBody> response) {
                        HttpGet.this.onFailure(call, response);
                    }
                    @Override
                    public void onNetworkingProblem(RequestBody requestBody, Throwable t) {
                        HttpGet.this.onNetworkingProblem(requestBody, t);
                    }
                };
            } else {
                super.onFailure(call, response);
            }
        }
        else {
            super.onFailure(call, response);
        }
    }

    /**
     * The URL is resolved against the Retrofit base URL, and the QueryMap values are appended as
     * the query.
     */
    public interface Service {
         @GET()
        Call<ResponseBody> get (
                @Url String url,
                @Header("Accept") String accept,
                @HeaderMap Map<String, String> headers,
                @QueryMap Map<String, String> qmap
        );
    }

}
