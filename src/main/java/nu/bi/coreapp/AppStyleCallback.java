/*
 * Finishes setting up the app screen once AppNode has fetched its style. It runs the same steps
 * that AppPageLoader.onSuccess runs when no style fetch is needed: each dialog node is executed
 * with the share intent, the drawer is set up, the title is set and the options menu is rebuilt.
 * It reads the activity, context and saved bundle from the loader that created it.
 */
package nu.bi.coreapp;

import java.util.ArrayList;

import nu.bi.coreapp.layoutnodes.AppNode;
import nu.bi.coreapp.layoutnodes.DialogNode;
import nu.bi.coreapp.layoutnodes.ShareIntentNode;

public class AppStyleCallback implements AppNode.Callback  {
    public final ArrayList<DialogNode> dialogNodes;
    public final AppPageLoader loader;
    public final ShareIntentNode shareIntent;

    public AppStyleCallback(AppPageLoader loader, ArrayList<DialogNode> dialogNodes, ShareIntentNode shareIntent) {
        this.loader = loader;
        this.dialogNodes = dialogNodes;
        this.shareIntent = shareIntent;
    }

    @Override
    public void function() {
        if (this.dialogNodes != null) {
            for (DialogNode dialogNode : this.dialogNodes) {
                dialogNode.execute(loader.context, this.shareIntent);
            }
        }
        BinuActivity.initDrawer(loader.activity, loader.bundle);
        final String title = loader.activity.appNode.getTitle();
        loader.activity.setTitle(title == null ? "" : title);
        loader.activity.invalidateOptionsMenu();
    }

}
