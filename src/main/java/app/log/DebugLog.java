/*
 * Static pass-throughs that hand string concatenation and builder creation straight to Logger.
 */
package app.log;

import shared.text.util.helper.Logger;

public class DebugLog {

    public static String concat(String first, String second) {
        return Logger.concat(first, second);
    }

    public static StringBuilder newBuilder(String text) {
        return Logger.newBuilder(text);
    }

}
