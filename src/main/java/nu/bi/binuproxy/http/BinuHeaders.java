package nu.bi.binuproxy.http;

import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import nu.bi.binuproxy.BinuProxy;
import nu.bi.binuproxy.Util;
import nu.bi.binuproxy.session.SessionManager;

import okhttp3.internal.Version;

/**
 * Builds the X-Binu request headers.
 *
 *  HEADERS
 *    X-Binu: (str)                 Protocol, device, app id, flags and time
 *    X-Binu-Context: (str)         Base64 session data, gzip compressed when larger than 1K
 *
 */
public class BinuHeaders {
    public static final String HDR_DEFAULT_USER_AGENT = Version.userAgent();
    public static boolean firstCall = true;

    /**
     * Returns a new mutable map on every call, so callers may add or remove entries. Flags given
     * by the caller are kept and only ever have bits added, never cleared.
     */
    public static Map<String, String> buildHeaders(boolean sendSessionData, int xBinuFlags) {
        // We work on a copy of the supplied flags making it possible
        // to modify them.
        int reqFlags = xBinuFlags;

        // The first header load always sends the session data.
        if (firstCall) {
            reqFlags |= 0x100;
            sendSessionData = true;
            firstCall = false;
        }

        // Until the app net change was sent, flag it and send the session data.
        if (!Http.APP_NET_CHANGE_SENT) {
            reqFlags |= 0x1000;
            sendSessionData = true;
         }

        if (BinuProxy.getSettings().useOptTrace()) {
            reqFlags |= 8;
        }

        // Resent image requests always carry the session data.
        if (Http.IMAGE_REQUEST_RESEND) {
            sendSessionData = true;
        }

        // Flag requests of free users
        if (BinuProxy.FREE_STATUS == BinuProxy.FreeStatus.FREE) {
            reqFlags |= 0x100000;
        }

        // Attach the session data, compressed when larger than 1K.
        byte[] sessionData = null;
        // getSession() is called twice; if it can change between the calls, the null check does
        // not cover the second one.
        if (sendSessionData && SessionManager.getSession() != null) {
            sessionData = SessionManager.getSession().getBytes();
            // Bits 2 and 4 are set whenever session data is attached, whether or not it is
            // compressed.
            reqFlags |= 6;

            // Only payloads over 1024 bytes are compressed and marked with bit 1. If compression
            // throws, the raw bytes are sent and bit 1 stays clear.
            if (sessionData.length > 1024) {
                try {
                    sessionData = Util.compress(sessionData);
                    reqFlags |= 1;

                } catch (IOException e) {
                    Log.e("BinuHeaders", "getBinuHeaders: session data compression failed", e);
                }
            }
        }

        Map<String, String> headers = new HashMap<>();
        // flags is printed with %#x, so 0x1106 becomes "0x1106". parseFlags reads it back through
        // Integer.decode, which accepts that prefix.
        headers.put("X-Binu",
                String.format(Locale.US, "proto=%d, did=%s, appId=%s, flags=%#x, echo=%s, auth=%s, t=%d",
                        3,
                        SessionManager.getDeviceId(),
                        BinuProxy.getBinuAppId(),
                        reqFlags,
                        System.currentTimeMillis(),
                        null,
                        System.currentTimeMillis()));

        // Keeps X-Binu-Context absent when no session exists, even when session data was
        // requested.
        if (sendSessionData && sessionData != null) {
            headers.put("X-Binu-Context", Base64.encodeToString(sessionData, Base64.NO_WRAP));
        }

        return headers;
    }

    /**
     * Same as buildHeaders with no flags set beforehand.
     */
    public static Map<String, String> getHeaders(boolean sendSessionData) {
        return buildHeaders(sendSessionData, 0);
   }

    /**
     * Returns 0 when the value is null or empty, when no flags entry is found, or when the value
     * will not decode.
     */
    public static int parseFlags(String binuHeaderValue) {
        int xBinuFlags = 0;

        if (binuHeaderValue != null && !binuHeaderValue.isEmpty()) {
            // Splits "a=1, flags=0x10" into ["a=1", "flags=0x10"], then each part into its name
            // and value around "=".
            String[] params = binuHeaderValue.split(", *");
            for (String p : params) {
                String[] nvPair = p.split(" *= *", 2);
                int np = nvPair.length;
                // A single word either on the left of = or alone is valued as flags
                if (nvPair[0].equals("flags") || np == 1) {
                    try {
                        xBinuFlags = Integer.decode(nvPair[np == 1 ? 0 : 1]);
                    } catch (Exception e) {
                        Log.e("BinuHeaders", "getBinuHeaderFlags: " + p, e);
                    }
                    break;
                }
            }
        }

        return xBinuFlags;
    }
}
