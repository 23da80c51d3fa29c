/*
 * Clickable text span that opens in-app content: a click builds a content fragment for the stored
 * target and swaps it into the activity's main content area.
 */
package nu.bi.coreapp.styles;

import android.content.Context;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Toast;

import nu.bi.coreapp.ContentFragment;
import nu.bi.coreapp.R;

/**
 * Implémente un span cliquable ouvrant un contenu Binu
 */
public class InternalURLSpan extends ClickableSpan {
    public static final String TAG = "InternalURLSpan";
    public String target;

    /**
     * Constructeur du span.
     * @param target URL de destination
     */
    public InternalURLSpan(String target) {
        // Only a "binu-" link keeps a target, with the five-character prefix cut off, e.g.
        // "binu-news" becomes "news"; any other link leaves target null, and a click then shows
        // the missing-URL toast.
        if (target.startsWith("binu-")) {
            this.target = target.substring(5);
        }
    }


    @Override
    public void onClick(View widget) {
        Context context = widget.getContext();
        if (target != null) {
            ContentFragment contentFragment = ContentFragment.newInstance(target);
            // The view's context must be an AppCompatActivity; the transaction goes on the back
            // stack so Back returns to the previous content.
            FragmentTransaction transaction = ((AppCompatActivity) context).getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.main_content, contentFragment)
                    .addToBackStack(null)
                    .commit();
        } else {
            Toast.makeText(context, R.string.url_missing, Toast.LENGTH_SHORT).show();
        }
    }
}
