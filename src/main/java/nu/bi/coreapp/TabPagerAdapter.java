/*
 * Supplies a ViewPager with one ContentFragment per menu item of a TabNode. Each page is built
 * from the item's click URL and titled with its text. When there is no TabNode, the pager has no
 * pages.
 */
package nu.bi.coreapp;

import app.log.DebugLog;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import nu.bi.coreapp.layoutnodes.MenuItemNode;
import nu.bi.coreapp.layoutnodes.TabNode;

public class TabPagerAdapter extends FragmentStatePagerAdapter {

    public TabNode mTab;

    public TabPagerAdapter(FragmentManager fm, Context context, TabNode node) {

        super(fm);
        mTab = node;
    }

    @Override
    public int getCount() {
        // Zero pages while no TabNode is set.
        return mTab != null ? mTab.getCount() : 0;
    }

    @Override
    public Fragment getItem(int position) {

        // position indexes the TabNode's menu items.
        MenuItemNode    item = mTab.getMenuItemAt(position);

        DebugLog.newBuilder("getItem: ").append(item.getClickUrl()).toString();

        return ContentFragment.newInstance(item.getClickUrl());
    }

    @Override
    public int getItemPosition(Object object) {

        String text = "getItemPosition: " + object;

        ContentFragment frag = (ContentFragment) object;

        // Refreshes an existing page in place. The default result keeps it unchanged rather than
        // recreating it.
        if(object != null) {
            frag.refresh();
        }
        return super.getItemPosition(object);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // The tab title is the menu item's text.
        return mTab.getMenuItemAt(position).getText();

    }
}
