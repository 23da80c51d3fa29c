/*
 * Bundles one snapshot of network, location, app and device details with the session start time
 * and renders them as JSON object fields. Network state is captured first because its country code
 * feeds the location lookup. toJsonFields yields the fields without braces and toString wraps
 * them; nested objects are inserted through their own toString.
 */
package app.telemetry;

import android.content.Context;

import java.util.Locale;

import nu.bi.binuproxy.Util;

public class ClientInfo {
    public final DeviceInfo device;
    public final String appInstanceId;
    public final AppInfo appInfo;
    public final long sessionStart;
    public LocationInfo location;
    public NetworkState network;

    public ClientInfo(Context context, long sessionStart) {
        this.sessionStart = sessionStart;
        network = NetworkState.capture(context);
        location = LocationInfo.lastKnown(context, network.countryIso);
        appInfo = new AppInfo(context);
        device = new DeviceInfo(context);
        appInstanceId = "";

    }

    public String toJsonFields() {
        return String.format(Locale.US, "\"did\":%s,\"aid\":%s,\"ux\":%s,\"c\":%s,\"a\":%s,\"d\":%s,\"l\":%s,\"mid\":%s",
                Util.jsonEncode(device.instanceId), Util.jsonEncode(appInstanceId),
                Util.jsonEncode(""),
                network, appInfo, device, location, Util.jsonEncode(""));
    }

    @Override
    public String toString() {
        return String.format("{%s}", toJsonFields());
    }
}
