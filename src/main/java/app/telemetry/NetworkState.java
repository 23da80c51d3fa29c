/*
 * Immutable snapshot of telephony and connectivity details. capture reads operator names and codes
 * from TelephonyManager and the active network from ConnectivityManager. It derives the network
 * type, roaming flag and slot count and builds the snapshot. It then passes the snapshot to
 * SessionManager.updateNetworkStatus before returning it, so every capture also notifies the
 * session manager. toString writes a seven-entry array that leaves out countryIso and the raw
 * NetworkInfo.
 */
package app.telemetry;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.util.Locale;

import shared.text.util.helper.Logger;
import nu.bi.binuproxy.Util;
import nu.bi.binuproxy.session.SessionManager;

public class NetworkState{

    public final String operatorName;
    public final String simOperatorName;
    public final String networkType;
    public final NetworkInfo networkInfo;
    public final String mccMnc;
    public final String countryIso;
    public final String simOperatorCode;
    /**
     * 1 when roaming, 0 when not, -1 when no active network was known at capture.
     */
    public final int roaming;
    /**
     * SIM slot count as reported, or -1 below Android M.
     */
    public final int phoneCount;

    public NetworkState(String operatorName, String simOperatorName, String networkType, NetworkInfo networkInfo,
                         String mccMnc, String countryIso, String simOperatorCode, int roaming, int phoneCount) {
        this.operatorName = operatorName;
        this.simOperatorName = simOperatorName;
        this.networkType = networkType;
        this.networkInfo = networkInfo;
        this.mccMnc = mccMnc;
        this.countryIso = countryIso;
        this.simOperatorCode = simOperatorCode;
        this.roaming = roaming;
        this.phoneCount = phoneCount;
    }
    /**
     * networkInfo is null when no network was active at capture time, and this then returns false.
     */
    public boolean isConnected() {
        return networkInfo != null && networkInfo.isConnected();
    }

    @Override
    public String toString() {
        // roaming and phoneCount go through Integer.toString and Util.jsonEncode like the text
        // fields rather than through a %d placeholder.
        return String.format(Locale.US,
                "[%s, %s, %s, %s, %s, %s, %s]",
                Util.jsonEncode(operatorName), Util.jsonEncode(simOperatorName),
                Util.jsonEncode(networkType), Util.jsonEncode(mccMnc),
                Util.jsonEncode(simOperatorCode),
                Util.jsonEncode(Integer.toString(roaming)),
                Util.jsonEncode(Integer.toString(phoneCount)));
    }

    /**
     * NewApi is suppressed because getPhoneCount is only called behind the version check below.
     */
    @SuppressLint("NewApi")
    public static NetworkState capture(Context context) {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        final String operatorName = telephony.getNetworkOperatorName();
        final String simOperatorName = telephony.getSimOperatorName();
        final String mccMnc = telephony.getNetworkOperator();
        final String countryIso = telephony.getNetworkCountryIso();
        final String simOperatorCode = telephony.getSimOperator();
        final String networkType;

        NetworkInfo networkInfo;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        networkInfo = cm.getActiveNetworkInfo();
        // The second answer is used as it is, even if it is still blocked or null.
        if (networkInfo != null && networkInfo.getDetailedState() == NetworkInfo.DetailedState.BLOCKED) {
            // ask once more when the active network reports BLOCKED
            networkInfo = cm.getActiveNetworkInfo();
        }
        if (networkInfo != null) {
            final String typeName = networkInfo.getTypeName();
            final String subtypeName = networkInfo.getSubtypeName();
            // A non-empty subtype is joined to the type with "-" through Logger.join. A null or
            // empty subtype leaves just the type name, and no active network gives an empty
            // string.
            networkType = (subtypeName != null && !subtypeName.isEmpty()) ? Logger.join(typeName, "-", subtypeName) : typeName;
        } else {
            networkType = "";
        }

        final int roaming;
        if (networkInfo != null) {
            roaming = networkInfo.isRoaming() ? 1 : 0;
        } else {
            roaming = -1;
        }

        final int slots;
        // LOLLIPOP_MR1 is API 22, so only API 23 and later, where getPhoneCount exists, query it.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            slots = telephony.getPhoneCount();
        } else {
            slots = -1;
        }

        String tag = "pollNetwork: Connection has changed to " + networkInfo;
        tag = String.format("pollNetwork: roaming=%d slots=%d", roaming, slots);

        NetworkState networkState = new NetworkState(
                operatorName, simOperatorName, networkType, networkInfo,
                mccMnc, countryIso, simOperatorCode,
                roaming, slots);
        SessionManager.updateNetworkStatus(networkState);
        return networkState;
    }

}
