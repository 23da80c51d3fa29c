// Stand-in for the video ad SDK (com.xminds.videoadlib), which is not served: it shows no ad, it
// only records what it was asked, so that the app runs and a test can see it.
package com.xminds.videoadlib.controller;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class VideoAdsClient {
    /** The context the SDK was initialised with, null before. */
    public static Context initialised;
    /** One "placementId proxyUrl" entry per ad asked for. */
    public static final List<String> shown = new ArrayList<>();

    public static void initialize(Context context) {
        initialised = context;
    }

    public static void showAd(Activity activity, String placementId, String proxyUrl) {
        shown.add(placementId + " " + proxyUrl);
    }
}
