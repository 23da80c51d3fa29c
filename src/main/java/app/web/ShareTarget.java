/*
 * Maps a URL scheme, matched by constant name after upper-casing, to the app package and intent
 * action used to open it. Only WHATSAPP rewrites its URIs: a scheme URI that carries text or phone
 * becomes an https send address with the same parameters, and any other URI is returned unchanged.
 */
package app.web;

import android.content.Intent;
import android.net.Uri;

/**
 * Apps whose URL schemes are opened in their own package.
 */

public enum ShareTarget {
    WHATSAPP ("com.whatsapp", Intent.ACTION_VIEW, "null"),
    FB ("com.facebook.katana", Intent.ACTION_VIEW, null),
    TWITTER ("com.twitter.android", Intent.ACTION_VIEW, null);


    public final String packageName;
    public final String intentAction;
    /**
     * Set by rewriteUri on each WHATSAPP call; enum constants are single shared instances, so this
     * holds the text of the latest rewrite for every caller.
     */
    public String text;

    ShareTarget(String packageName, String intentAction, String text) {
        this.packageName = packageName;
        this.intentAction = intentAction;
    }

    public Uri rewriteUri(Uri schemeUri) {
        Uri resultUri = schemeUri;
        if (this == ShareTarget.WHATSAPP) {
            text = schemeUri.getQueryParameter("text");
            String phone = schemeUri.getQueryParameter("phone");
            // rewrite URL to api.whatsapp.com only if text or phone parameter is present
            if (text != null || phone != null) {
                Uri.Builder builder = new Uri.Builder().scheme("https")
                        .authority("api.whatsapp.com")
                        .path("/send");
                if (phone != null) {
                    builder = builder.appendQueryParameter("phone", phone);
                }
                if (text != null) {
                    builder = builder.appendQueryParameter("text", text);
                }
                resultUri = builder.build();
            }
        }
        return resultUri;
    }
}
