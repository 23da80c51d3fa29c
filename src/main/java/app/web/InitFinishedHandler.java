/*
 * Reacts to the end of the proxy's start-up. On success it copies ad settings from the app
 * attributes into the static VideoAds fields and starts the ad client when ads are on. It then
 * reports context and shows either a welcome page on a first run or the index through the
 * activity's fetchIndex. On failure it shows a network error and finishes the activity. The saved
 * instance state given at construction is passed unchanged to fetchIndex.
 */
package app.web;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.widget.Toast;

import com.xminds.videoadlib.controller.VideoAdsClient;

import app.log.DebugLog;
import nu.bi.binuproxy.BinuProxy;
import nu.bi.binuproxy.Util;
import nu.bi.binuproxy.http.HttpUtil;
import nu.bi.coreapp.BinuActivity;
import nu.bi.coreapp.BinuAppAttributes;
import nu.bi.coreapp.Constants;
import nu.bi.coreapp.R;
import nu.bi.coreapp.VideoAds;
import nu.bi.coreapp.WelcomeFragment;

public class InitFinishedHandler implements BinuProxy.OnInitFinishedListener {
    public final BinuActivity activity;
    public final Bundle savedInstanceState;
    public final Context context;
    public InitFinishedHandler(BinuActivity activity,Bundle savedInstanceState,Context context){
        this.activity=activity;
        this.savedInstanceState=savedInstanceState;
        this.context=context;

    }
    @Override
    public void onSuccess()
    {
        Context appContext = activity.getApplicationContext();
        BinuAppAttributes app = BinuActivity.getAppAttributes();
        // When no attributes are available, the VideoAds fields keep whatever values they already
        // had.
        if (app != null) {
            VideoAds.enabled = app.showVideoAd;
            VideoAds.placementId = app.deployment.mAdServerUrl;
            VideoAds.proxyUrl = Util.getDomain(app.deployment.mProxy);
        }

        DebugLog.newBuilder("initialize: ").append(VideoAds.enabled ? "enabled" : "disabled").toString();
        if (VideoAds.enabled) {
            // The placement value is written with commit, which stores it synchronously, before
            // VideoAdsClient.initialize runs.
            appContext.getSharedPreferences("VAC_ADS_API_INFO", Context.MODE_PRIVATE).edit().putString("VAC_BASE_URL", VideoAds.placementId).commit();
            VideoAdsClient.initialize(appContext);
        }
        HttpUtil.sendBinuContext(true);
        String welcome = BinuActivity.appAttributes.welcomeUrl;
        // Only a first run with a non-empty welcome URL takes this branch, and it returns early,
        // so fetchIndex is not called and the welcome fragment takes the place of the index.
        if (Constants.mConfig.mFirstRun && !welcome.isEmpty()) {
            BinuActivity.removeSplashView(activity);
            WelcomeFragment welcomeFragment = WelcomeFragment.newInstance(welcome, false);
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            // Popping the first back stack entry inclusively removes it and every entry above it,
            // so the stack is empty before the welcome fragment replaces the main content.
            if (fragmentManager.getBackStackEntryCount() > 0) {
                FragmentManager.BackStackEntry entry = fragmentManager.getBackStackEntryAt(0);
                fragmentManager.popBackStack(entry.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
            fragmentManager.beginTransaction().replace(R.id.main_content, welcomeFragment).commit();
            return;
        }
        activity.fetchIndex(savedInstanceState);

    }



    @Override
    public void onFailure()
    {
        // The toast is made from the context given at construction, not from the activity that is
        // finished next.
        Toast.makeText(context, R.string.network_error, Toast.LENGTH_LONG).show();
        activity.finish();
    }

}
