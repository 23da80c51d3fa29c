package nu.bi.coreapp.styles;

import android.webkit.WebView;

// style of a webview, read from the stylesheet
public class WebviewStyle extends Style {

    // javascript enabled?
    public int jsEnabled = 0;
    /**
     * Stored as 1 or 0; isInternalOnly treats only 1 as true.
     */
    public int internalOnly = 0;

    // builds the webview style of a theme from the stylesheet
    public WebviewStyle(String theme) {

        // make a webview style prefix
        super("webview." + theme);

        // we could not find this style, go home
        if (styleAttrs == null) {
            return;
        }

        // get properties
        jsEnabled = 1 - getInt("disable-js", styleAttrs, jsEnabled);
        internalOnly = getInt("internal-only", styleAttrs, internalOnly);

    }

    public boolean isInternalOnly() {
        return internalOnly == 1;
    }

    public void apply(Object object) {

        // apply styles to webview
        if (object instanceof WebView) {
            WebView webView = (WebView)object;
            // Only the JavaScript setting is applied; internalOnly is read by callers through
            // isInternalOnly.
            webView.getSettings().setJavaScriptEnabled(jsEnabled == 1);
        }

    }

}
