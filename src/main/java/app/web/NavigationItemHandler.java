/*
 * Handles a tap on a drawer menu item. Items whose id is above MenuAction.MAX_ID, and the bookmark
 * item, open a ContentFragment that replaces the whole back stack. Lower ids run a built-in action
 * such as share, about, usage or rate. The drawer is closed in both cases, and the return value
 * tells the navigation view whether to show the item as selected.
 */
package app.web;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.view.MenuItem;

import nu.bi.coreapp.BinuActivity;
import nu.bi.coreapp.ContentFragment;
import nu.bi.coreapp.MenuAction;
import nu.bi.coreapp.MenuActionUtil;
import nu.bi.coreapp.R;
import nu.bi.coreapp.layoutnodes.MenuItemNode;

public class NavigationItemHandler implements NavigationView.OnNavigationItemSelectedListener {
    public final BinuActivity activity;
    public final Context context;
    public NavigationItemHandler(BinuActivity activity, Context context) {
        this.activity=activity;
        this.context=context;
    }
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
        // The item's order, not its id, is the index into the drawer node's menu items, and it is
        // kept on the activity as the current menu item.
        activity.menuItemId = menuItem.getOrder();
        MenuItemNode menuItemNode = activity.appNode.getDrawer().getMenuItemAt(menuItem.getOrder());
        int id = menuItem.getItemId();
        boolean isNative = true;
        String.format("nav:onNavigationItemSelected: id=%d", id);
        // ids up to 32 are built-in menu actions
        if (id > MenuAction.MAX_ID || id == MenuAction.BOOKMARK.getId()) {
            // The bottom navigation is created only once, on the first content item opened while
            // the app defines bottom nav entries, using the id that item's node names.
            if (activity.appNode.getBottomNavCount() > 0) {
                if (activity.bottomNavView == null) {
                    activity.initBottomNav(menuItemNode.getBottomNavId());
                }
            }
            // Content items take their URL from the menu node, while the bookmark item takes
            // MenuAction.BOOKMARK's link instead.
            Fragment fragment = ContentFragment.newInstance(id > MenuAction.MAX_ID ? menuItemNode.getClickUrl() : MenuAction.BOOKMARK.getLink());
            Bundle args = fragment.getArguments();
            // These two flags are added to the arguments that newInstance created, so they travel
            // with the URL.
            args.putBoolean("showDefault", true);
            args.putBoolean("overrideTitle", BinuActivity.appAttributes.overrideTitle);
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            // The first back stack entry is popped inclusively and immediately, which empties the
            // stack, so after the commit it holds just this one entry.
            if (fragmentManager.getBackStackEntryCount() > 0) {
                FragmentManager.BackStackEntry entry = fragmentManager.getBackStackEntryAt(0);
                fragmentManager.popBackStackImmediate(entry.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
            // commitAllowingStateLoss lets the transaction go through even if the activity state
            // has already been saved.
            fragmentManager.beginTransaction().replace(R.id.main_content, fragment).addToBackStack(null).commitAllowingStateLoss();
            activity.appBar.setExpanded(true);
        } else {
            // Ids that map to any other action do nothing besides closing the drawer.
            switch (MenuAction.getName(id)) {
                case SHARE:
                    MenuActionUtil.mi_share(context, menuItem, activity.appNode.getShareIntent());
                    break;
                case ABOUT:
                    MenuActionUtil.mi_about(context, menuItem, menuItemNode.getMessage(), menuItemNode.getTitle());
                    break;
                case USAGE:
                    MenuActionUtil.mi_trafficStats(context, menuItem, activity.appInfo.uid);
                    break;
                case RATE:
                    MenuActionUtil.mi_rateApp(context);
                    break;
                default:
                    break;
            }
            // Returning false keeps a one-off action from being shown as the selected item.
            isNative = false;
        }
        activity.drawerLayout.closeDrawer(GravityCompat.START);
        return isNative;
    }
}
