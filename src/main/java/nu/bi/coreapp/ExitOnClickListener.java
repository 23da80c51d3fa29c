/*
 * Dialog listener that finishes its AppPageLoader's activity, whichever button was pressed.
 */
package nu.bi.coreapp;

import android.content.DialogInterface;

public class ExitOnClickListener implements DialogInterface.OnClickListener {
    public final AppPageLoader loader;

    public ExitOnClickListener(AppPageLoader loader) {
        this.loader = loader;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        loader.activity.finish();
    }
}
