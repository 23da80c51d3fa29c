/*
 * Drives an optional progress bar from WebView load progress and answers page requests for
 * location access with a continue dialog. The bar starts hidden, is shown while progress is below
 * 100 and is hidden again at 100. The dialog's context comes from the bar, so without a bar every
 * location request is denied.
 */
package app.web;

import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.Nullable;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import nu.bi.coreapp.R;
import nu.bi.coreapp.Util;

/**
 * Progress bar extension for Chrome Client
 */

public class ProgressChromeClient extends WebChromeClient {
    /**
     * May be null; every use checks for that, and a null bar turns off both progress display and
     * location prompts.
     */
    public ProgressBar progressBar;

    /**
     * Leaves the bar null until setProgressBar is called.
     */
    public ProgressChromeClient() {
    }

    public ProgressChromeClient(@Nullable ProgressBar progressBar) {
        this.progressBar = progressBar;
        if (this.progressBar != null) {
            this.progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * A new bar is hidden right away, and the previous bar's visibility is left as it was.
     */
    public void setProgressBar(@Nullable ProgressBar progressBar) {
        this.progressBar = progressBar;
        if (this.progressBar != null) {
            this.progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(final String origin,
                                                   final GeolocationPermissions.Callback callback) {
        // The user is asked each time a page asks, and the answer is not kept.
        Context context = getContext();
        if (context == null) {
            // With no context no dialog can be shown, so access is denied and, with retain false,
            // the answer is not remembered.
            callback.invoke(origin, false, false);
            return;
        }
        DialogInterface.OnClickListener answer = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Both buttons share this listener: only the positive button grants access, and
                // any other button denies it.
                callback.invoke(origin, which == DialogInterface.BUTTON_POSITIVE, false);
            }
        };
        Util.showContinueDialog(context, null, context.getString(R.string.location_prompt, origin), null, answer, answer);
    }

    /** Where the user is asked for location access: the progress bar's screen, if there is one. */
    protected Context getContext() {
        return progressBar == null ? null : progressBar.getContext();
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        if (progressBar != null) {
            // Example: 40 shows the bar and sets it to 40, while 100 fills it and hides it, so the
            // bar is gone once a page has finished.
            if (newProgress < 100 && progressBar.getVisibility() == View.GONE) {
                progressBar.setVisibility(View.VISIBLE);
            }
            progressBar.setProgress(newProgress);
            StringBuilder msg = new StringBuilder();
            msg.append("onProgressChanged: ").append(newProgress);
            progressBar.setVisibility(newProgress >= 100 ? View.GONE : View.VISIBLE);
        }
    }
}
