package nu.bi.coreapp.styles;

import android.content.Context;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Toast;

import nu.bi.coreapp.R;
import nu.bi.coreapp.Util;

/**
 * Implémente un span cliquable qui transmet une adresse web à Util.paidAlertDialog
 */
public class ExternalURLSpan extends ClickableSpan {
    /**
     * Clickable span that hands a web address to Util.paidAlertDialog instead of opening it
     * directly.
     */
    public static final String TAG = "ExternalURLSpan";
    public String url;

    /**
     * Constructeur du span.
     * @param url URL de destination
     */
    public ExternalURLSpan(String url) {
        this.url = url;
    }


    @Override
    public void onClick(View widget) {
        Context context = widget.getContext();
        // A null URL shows a short "missing URL" toast rather than opening anything.
        if (url != null) {
            Util.paidAlertDialog(context, url);
        } else {
            Toast.makeText(context, R.string.url_missing, Toast.LENGTH_SHORT).show();
        }
    }
}
