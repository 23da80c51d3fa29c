/*
 * Forwards proxy connectivity and free-status changes into state held by Util, then refreshes the
 * banner; the activity passed to the constructor is not kept.
 */
package app.web;

import nu.bi.binuproxy.BinuProxy;
import nu.bi.coreapp.Banner;
import nu.bi.coreapp.BinuActivity;
import nu.bi.coreapp.Util;

public class NetworkChangeHandler implements BinuProxy.OnNetworkChangeListener{

    public NetworkChangeHandler(BinuActivity activity){

    }
    @Override
    public void onConnectivityChange(BinuProxy.NetStatus status) {
        // The status is stored before Banner.update, so the refresh runs after the new value is
        // recorded.
        Util.setNetStatus(status);
        Banner.update();
    }

    @Override
    public void onFreeStatusChanged(BinuProxy.FreeStatus status) {
        Util.setFreeStatus(status);
        Banner.update();
    }
}
