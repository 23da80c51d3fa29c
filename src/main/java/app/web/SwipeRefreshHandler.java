/*
 * Reloads the index through the activity when the user pulls to refresh, reusing the saved state
 * given at construction, then clears the layout's refreshing indicator.
 */
package app.web;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;

import nu.bi.coreapp.BinuActivity;

public class SwipeRefreshHandler implements SwipeRefreshLayout.OnRefreshListener{
    public final BinuActivity activity;
    public final Bundle bundle;
    public final SwipeRefreshLayout layout;
    public SwipeRefreshHandler(BinuActivity activity, Bundle savedInstanceState, SwipeRefreshLayout layout)
    {
        this.activity=activity;
        this.bundle=savedInstanceState;
        this.layout=layout;
    }
    @Override
    public void onRefresh() {
        activity.fetchIndex(bundle);
        // The indicator is turned off as soon as fetchIndex returns.
        layout.setRefreshing(false);
    }
}
