/*
 * Keeps the drawer's bookmark menu entry in step with the bookmark store. On each drawer state
 * change it shows and enables the entry only while the store's shared preferences hold at least
 * one value, and hides it otherwise; the other three drawer callbacks do nothing.
 */
package app.web;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;
import android.view.View;

import nu.bi.coreapp.BinuActivity;
import nu.bi.coreapp.MenuAction;

public class DrawerStateHandler implements DrawerLayout.DrawerListener{
    /**
     * Supplies both the preference store and the navigation view whose menu is updated.
     */
    public final BinuActivity activity;
    public DrawerStateHandler(BinuActivity activity){
        this.activity=activity;
    }

    @Override
    public void onDrawerSlide(@NonNull View view, float slideOffset) {

    }

    @Override
    public void onDrawerOpened(@NonNull View view) {

    }

    @Override
    public void onDrawerClosed(@NonNull View view) {

    }

    @Override
    public void onDrawerStateChanged(int newState) {
        MenuAction bookMarks = MenuAction.BOOKMARK;
        SharedPreferences pref = activity.getSharedPreferences(bookMarks.getStore(), Context.MODE_PRIVATE);
        MenuItem bookMarkMenu = activity.navigationView.getMenu().findItem(bookMarks.getId());
        // findItem returns null when the current menu has no bookmark entry, and then nothing is
        // changed.
        if (bookMarkMenu != null) {
            // Any stored key counts, whatever its value: an empty store gives size 0, so the entry
            // is disabled and hidden, while one saved bookmark gives size 1 and shows it.
            boolean enabled = (pref.getAll().size() > 0);
            bookMarkMenu.setEnabled(enabled).setVisible(enabled);
        }

    }
}
