/*
 * Sends an asynchronous DELETE with a body through the shared Retrofit client as soon as it is
 * built, using itself as the BaseCallback. A server answer of 500 with message EAGAIN and X-Binu
 * flags containing 0x10000 makes onFailure send the same DELETE again with newly built X-Binu
 * headers. The retry's outcome is passed back to this object, and other failures go to
 * BaseCallback. Http.init must already have run, because the constructor uses Http.retrofit
 * directly.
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
import retrofit2.http.HTTP;
import retrofit2.http.HeaderMap;
import retrofit2.http.Path;

public abstract class HttpDelete extends BaseCallback {
    public RequestBody body;

    public HttpDelete(String url,
                      Map<String, String> headers,
                      RequestBody form) {
       super(url, headers, false);
       Logger.log("DELETE ", url);

       body = form;
       // Retrofit builds the service proxy again for each request, and the call is queued right
       // away from the constructor.
       Service service=Http.retrofit.create(Service.class);
       service.delete(url, mHeaders, form).enqueue(this);
    }

    /**
     *  Resends the request with fresh headers when the server answers 500 EAGAIN
     *  and asks for a resend.
     */
    @Override
    public void onFailure(Call<ResponseBody> call, Response<ResponseBody> response) {
        // parseFlags gives 0 when the header is missing or unparsable, so such a response is never
        // resent.
        int xBinuFlags = BinuHeaders.parseFlags(response.headers().get("X-Binu"));
        Http.ReasonCode reason = Http.toReasonCode(response.message());

        String errTxt = String.format("onFailure: code=%d reason=%s flag=0x%08X",
                response.code(), reason, xBinuFlags);

        if (response.code() == HttpURLConnection.HTTP_INTERNAL_ERROR) {
            // Resends only on 500 EAGAIN when the server's flags include 0x10000. Any other 500
            // goes on as other failures do.
            if (reason == Http.ReasonCode.EAGAIN && (xBinuFlags & 0x10000) == 0x10000) {
                // mHeaders is copied over the fresh set afterwards, so leaving these entries in
                // would put the old X-Binu and context back.
                mHeaders.remove("X-Binu");
                mHeaders.remove("X-Binu-Context");

                xBinuFlags |= xBinuFlags & 0x20000;
                // Passing true forces session data into the resend, and the server's flags become
                // the base of the request flags.
                Map<String, String> newHeaders = BinuHeaders.buildHeaders(true, xBinuFlags);
                newHeaders.putAll(mHeaders);

                // The retry sends its result to the original callback. Failures of the retry
                // follow the same rule again, so EAGAIN can loop.
                new HttpDelete(mUrl, newHeaders, body) {
                    @Override
                    public void onSuccess(Response<ResponseBody> response, String bodyText) {
                      HttpDelete.this.onSuccess(response, bodyText);
                    }
                    @Override
                    public void onFailure(Call<ResponseBody> call, Response<ResponseBody> response) {
                      HttpDelete.this.onFailure(call, response);
                    }
                    @Override
                    public void onNetworkingProblem(RequestBody requestBody, Throwable t) {
                      HttpDelete.this.onNetworkingProblem(requestBody, t);
                    }
                };
            } else {
                super.onFailure(call, response);
            }
        } else {
            super.onFailure(call, response);
        }
    }

    public interface Service {
        @HTTP(method = "DELETE", path = "{path}", hasBody = true)
        Call<ResponseBody> delete (
                @Path(value = "path", encoded = true) String path,
                @HeaderMap Map<String, String> headers,
                @Body RequestBody body
        );
    }
}
