// Stand-in for org.piwik.sdk.extra.TrackHelper (Piwik/Matomo analytics SDK; not served by Maven Central).
package org.piwik.sdk.extra;

import org.piwik.sdk.TrackMe;

/** Builds the TrackMe of a screen view or an event. */
public class TrackHelper {
    final TrackMe trackMe = new TrackMe();

    public static TrackHelper track() {
        return new TrackHelper();
    }

    public Screen screen(String path) {
        trackMe.set("url", path);
        return new Screen();
    }

    public EventBuilder event(String category, String action) {
        trackMe.set("e_c", category).set("e_a", action);
        return new EventBuilder();
    }

    public class Screen {
        public Screen title(String title) {
            trackMe.set("action_name", title);
            return this;
        }

        public TrackMe build() {
            return trackMe;
        }
    }

    public class EventBuilder {
        public EventBuilder name(String name) {
            trackMe.set("e_n", name);
            return this;
        }

        public TrackMe build() {
            return trackMe;
        }
    }
}
