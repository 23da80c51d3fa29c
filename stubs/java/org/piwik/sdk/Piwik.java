// Stand-in for org.piwik.sdk.Piwik (Piwik/Matomo analytics SDK; not served by Maven Central).
package org.piwik.sdk;

import android.content.Context;

/** Makes trackers; this stand-in sends nothing anywhere. */
public class Piwik {
    static Piwik instance;

    public final Context context;

    Piwik(Context context) {
        this.context = context;
    }

    public static synchronized Piwik getInstance(Context context) {
        if (instance == null) {
            instance = new Piwik(context.getApplicationContext());
        }
        return instance;
    }

    public Tracker newTracker(TrackerConfig config) {
        return new Tracker(config);
    }
}
