// Stand-in for org.piwik.sdk.TrackerConfig (Piwik/Matomo analytics SDK; not served by Maven Central).
package org.piwik.sdk;

/** The analytics server and site a tracker reports to. */
public class TrackerConfig {
    public final String apiUrl;
    public final int siteId;

    public TrackerConfig(String apiUrl, int siteId) {
        this.apiUrl = apiUrl;
        this.siteId = siteId;
    }

    public static TrackerConfig createDefault(String apiUrl, int siteId) {
        return new TrackerConfig(apiUrl, siteId);
    }
}
