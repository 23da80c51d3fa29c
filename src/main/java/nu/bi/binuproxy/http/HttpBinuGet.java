package nu.bi.binuproxy.http;

import java.net.HttpURLConnection;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

/**
 *  HTTP GET of XML that turns server and network errors into
 *  text made from the error formats.
 *
 */
public abstract class HttpBinuGet extends HttpGet {

    public final String netErrorFormat;
    public final String restrictedErrorFormat;

    public static final MediaType XML_MEDIA_TYPE = MediaType.parse("application/xml");
    /**
     * The error formats are copied when the object is built, so init must have run before then or
     * they stay null.
     */
    public HttpBinuGet(String url) {
        super(url, XML_MEDIA_TYPE.toString(), null);
        netErrorFormat = Http.netErrorText;
        restrictedErrorFormat = Http.restrictedErrorText;
    }

    public HttpBinuGet(String url, Map<String, String> headers) {
        super(url, XML_MEDIA_TYPE.toString(), headers);
        netErrorFormat = Http.netErrorText;
        restrictedErrorFormat = Http.restrictedErrorText;
    }

    public HttpBinuGet(String url, Map<String, String> headers, String netErrorText, String restrictedErrorText) {
        super(url, XML_MEDIA_TYPE.toString(), headers);
        netErrorFormat = netErrorText;
        restrictedErrorFormat = restrictedErrorText;
    }

    @Override
    public void onNetworkingProblem(RequestBody requestBody, Throwable t) {
        // No server in reach, return synthetic error text
        onSuccess(null, String.format(netErrorFormat, "Network Error"));
    }

    @Override
    public void onSuccess(Response<ResponseBody> response, String bodyText) {
        super.onSuccess(response, bodyText);

        // Synthetic responses come without a response
        if (response != null) {
            // The parsed flags are never used.
            int xBinuFlags = BinuHeaders.parseFlags(response.headers().get("X-Binu"));
        }
    }

    @Override
    public void onFailure(Call<ResponseBody> call, Response<ResponseBody> response) {
        Http.ReasonCode reason = Http.toReasonCode(response.message());

        // A 500 that is not a resendable EAGAIN is shown as an error page. EAGAIN with the resend
        // flag and non-500 codes go to HttpGet, which may resend.
        if (response.code() == HttpURLConnection.HTTP_INTERNAL_ERROR && (reason != Http.ReasonCode.EAGAIN
                || (BinuHeaders.parseFlags(response.headers().get("X-Binu")) & 0x10000) == 0)) {
            String errTxt = "onFailure: server error " + reason;
            switch(reason)
            {
                // EPERM and ENOSPC use the restricted format with the server's raw message.
                case EPERM:
                case ENOSPC:
                    onSuccess(response, String.format(restrictedErrorFormat, response.message()));
                    break;
                default:
                    onSuccess(response, String.format(netErrorFormat,
                            reason == Http.ReasonCode.UNKNOWN ? response.message() : reason.toString()));
            }
        } else {
            super.onFailure(call, response);
        }
    }
}
