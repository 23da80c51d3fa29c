/*
 * Sends an asynchronous POST with a body through the shared Retrofit client from its constructor,
 * using itself as the BaseCallback. A 500 with message EAGAIN and X-Binu flags containing 0x10000
 * makes onFailure post the same body again with newly built X-Binu headers and pass the retry's
 * outcome to this object. Other failures go to BaseCallback. Http.init must already have run,
 * because Http.retrofit is used directly.
 */
package nu.bi.binuproxy.http;

import app.proxy.net.client.BaseCallback;

import shared.text.util.helper.Logger;

import java.net.HttpURLConnection;
import java.util.Map;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.Url;

public abstract class HttpPost extends BaseCallback {
    public String mediaType;
    public RequestBody body;

    public HttpPost(String url, String mtype,
                    Map<String, String> headers,
                    RequestBody form)
    {
        super(url, headers, true);
        // An empty or null URL is logged as "/".
        Logger.begin("POST ")
                .append(url == null || url.isEmpty() ? "/" : url).toString();

        mediaType = mtype == null ? "*/*" : mtype;
        body = form;
        Service service=Http.retrofit.create(Service.class);
        service.post(url, mtype, mHeaders, form).enqueue(this);
    }

    /**
     *  Resends the request with fresh headers when the server answers 500 EAGAIN
     *  and asks for a resend.
     */
    @Override
    public void onFailure(Call<ResponseBody> call, Response<ResponseBody> response) {
        // A missing X-Binu header gives flags 0, so no resend happens.
        int xBinuFlags = BinuHeaders.parseFlags(response.headers().get("X-Binu"));
        Http.ReasonCode reason = Http.toReasonCode(response.message());

        String errTxt = String.format("onFailure: code=%s flag=%08X", reason, xBinuFlags);

        if (response.code() == HttpURLConnection.HTTP_INTERNAL_ERROR) {
            // Resends only on 500 EAGAIN with flag 0x10000. Any other 500 goes on as other failures
            // do.
            if (reason == Http.ReasonCode.EAGAIN && (xBinuFlags & 0x10000) == 0x10000) {
                // mHeaders is laid over the fresh set afterwards, so the old X-Binu entries must
                // be gone first.
                mHeaders.remove("X-Binu");
                mHeaders.remove("X-Binu-Context");

                xBinuFlags |= xBinuFlags & 0x20000;
                // true forces session data, and the server's flags become the base of the new
                // request flags.
                Map<String, String> newHeaders = BinuHeaders.buildHeaders(true, xBinuFlags);
                newHeaders.putAll(mHeaders);

                // The same RequestBody object is sent again.
                new HttpPost(mUrl, mediaType, newHeaders, body) {
                    @Override
                    public void onSuccess(Response<ResponseBody> response, String bodyText) {
                        HttpPost.this.onSuccess(response, bodyText);
                    }
                    @Override
                    public void onFailure(Call<ResponseBody> call, Response<ResponseBody> response) {
                        HttpPost.this.onFailure(call, response);
                    }
                    @Override
                    public void onNetworkingProblem(RequestBody requestBody, Throwable t) {
                        HttpPost.this.onNetworkingProblem(requestBody, t);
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
     * The URL is resolved against the Retrofit base URL, and a null Accept value is left out of
     * the request.
     */
    public interface Service {
        @POST()
        Call<ResponseBody> post (
                @Url String url,
                @Header("Accept") String accept,
                @HeaderMap Map<String, String> headers,
                @Body RequestBody body
        );
    }
}
