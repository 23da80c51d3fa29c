/*
 * Supplies the welcome pager's pages. Each position gets a WelcomeFragment for its tab menu item's
 * click URL, and only the final position is flagged as the last page. For example, with 3 items,
 * only position 2 gets lastPage true.
 */
package nu.bi.coreapp;

import app.log.DebugLog;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import nu.bi.coreapp.layoutnodes.MenuItemNode;
import nu.bi.coreapp.layoutnodes.TabNode;

public class WelcomeTabPagerAdapter extends TabPagerAdapter {
    public WelcomeTabPagerAdapter(FragmentManager mgr, Context context, TabNode tabNode) {
        super(mgr, context, tabNode);
    }

    @Override
    public Fragment getItem(int position) {
        MenuItemNode mi = mTab.getMenuItemAt(position);
        DebugLog.newBuilder("getItem: ").append(mi.getClickUrl()).toString();
        return WelcomeFragment.newInstance(mi.getClickUrl(), position==getCount()-1);
    }
}
