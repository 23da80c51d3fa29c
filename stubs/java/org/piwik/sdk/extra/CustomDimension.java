// Stand-in for org.piwik.sdk.extra.CustomDimension (Piwik/Matomo analytics SDK; not served by Maven Central).
package org.piwik.sdk.extra;

import org.piwik.sdk.TrackMe;

/** Custom dimensions are the TrackMe values "dimension1", "dimension2"... */
public class CustomDimension {
    public static boolean setDimension(TrackMe trackMe, int dimensionId, String value) {
        if (dimensionId < 1) {
            return false;
        }
        trackMe.set("dimension" + dimensionId, value);
        return true;
    }
}
