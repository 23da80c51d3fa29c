// Stand-in for org.piwik.sdk.TrackMe (Piwik/Matomo analytics SDK; not served by Maven Central).
package org.piwik.sdk;

import java.util.HashMap;
import java.util.Map;

/** One tracking call: its query parameters by their Piwik names (url, action_name, e_c, dimension1...). */
public class TrackMe {
    final Map<String, String> values = new HashMap<>();

    public synchronized TrackMe set(String key, String value) {
        values.put(key, value);
        return this;
    }

    public synchronized String get(String key) {
        return values.get(key);
    }
}
