// Stand-in for org.piwik.sdk.Tracker (Piwik/Matomo analytics SDK; not served by Maven Central).
package org.piwik.sdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Keeps every TrackMe it is given, in order, instead of dispatching it to the server. */
public class Tracker {
    public final TrackerConfig config;
    public final List<TrackMe> tracked = Collections.synchronizedList(new ArrayList<TrackMe>());
    public long dispatchInterval;

    Tracker(TrackerConfig config) {
        this.config = config;
    }

    public Tracker setDispatchInterval(long dispatchInterval) {
        this.dispatchInterval = dispatchInterval;
        return this;
    }

    public Tracker track(TrackMe trackMe) {
        tracked.add(trackMe);
        return this;
    }
}
