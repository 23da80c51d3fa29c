/*
 * Sends an asynchronous PUT with a body through the shared Retrofit client from its constructor,
 * using itself as the BaseCallback. When the server answers 500 with message EAGAIN and X-Binu
 * flags containing 0x10000, onFailure puts the same body again with newly built X-Binu headers.
 * Other failures go to BaseCallback. Http.init must already have run, because Http.retrofit is
 * used directly.
 */
package nu.bi.binuproxy.http;

import app.proxy.net.client.BaseCallback;

import java.net.HttpURLConnection;
import java.util.Map;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.HeaderMap;
import retrofit2.http.PUT;
import retrofit2.http.Url;

public abstract class HttpPut extends BaseCallback {
    public String mediaType;
    public RequestBody body;

    public HttpPut(String url, String mtype,
                    Map<String, String> headers,
                    RequestBody form)
    {
        super(url, headers, false);

        mediaType = mtype == null ? "*/*" : mtype;
        body = form;
        Service service=Http.retrofit.create(Service.class);
        service.put(url, mtype, mHeaders, form).enqueue(this);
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

        String errTxt = String.format("onFailure: code=%d reason=%s flag=0x%08X",
                response.code(), reason, xBinuFlags);

        if (response.code() == HttpURLConnection.HTTP_INTERNAL_ERROR) {
            // Resends only on 500 EAGAIN with flag 0x10000. Any other 500 goes on as other failures
            // do.
            if (reason == Http.ReasonCode.EAGAIN && (xBinuFlags & 0x10000) == 0x10000) {
                // mHeaders is laid over the fresh set afterwards, so the old X-Binu entries must
                // be gone first or they would replace the new ones.
                mHeaders.remove("X-Binu");
                mHeaders.remove("X-Binu-Context");

                xBinuFlags |= xBinuFlags & 0x20000;
                // true forces session data, and the server's flags become the base of the new
                // request flags.
                Map<String, String> newHeaders = BinuHeaders.buildHeaders(true, xBinuFlags);
                newHeaders.putAll(mHeaders);

                // The retry reports its result to the original object, which may retry again
                // without limit.
                new HttpPut(mUrl, mediaType, newHeaders, body) {
                    @Override
                    public void onSuccess(Response<ResponseBody> response, String bodyText) {
                        HttpPut.this.onSuccess(response, bodyText);
                    }
                    @Override
                    public void onFailure(Call<ResponseBody> call, Response<ResponseBody> response) {
                        HttpPut.this.onFailure(call, response);
                    }
                    @Override
                    public void onNetworkingProblem(RequestBody requestBody, Throwable t) {
                        HttpPut.this.onNetworkingProblem(requestBody, t);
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
        @PUT()
        Call<ResponseBody> put (
                @Url String url,
                @Header("Accept") String accept,
                @HeaderMap Map<String, String> headers,
                @Body RequestBody body
        );
    }
}
