/*
 * Slides a BottomNavigationView down by its own height when nested vertical scrolling moves
 * content down, and slides it back when scrolling goes up. onLayoutChild records the height that
 * the hide animation later uses, so layout has to happen before scrolling or the offset is 0. The
 * pre-scroll and scroll callbacks drive the same 300 ms translation, chosen by the sign of the
 * vertical delta.
 */
package nu.bi.coreapp;

import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.widget.FrameLayout;

public class BottomNavigationViewBehavior extends CoordinatorLayout.Behavior<BottomNavigationView> {

    public int viewHeight;

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, BottomNavigationView child, View dependency) {
        // Any FrameLayout in the coordinator counts as a dependency; the type check is the only
        // test.
        return dependency instanceof FrameLayout;
    }

    @Override
    public boolean onLayoutChild(CoordinatorLayout parent, BottomNavigationView child, int layoutDirection) {
        viewHeight = child.getHeight();
        return super.onLayoutChild(parent, child, layoutDirection);
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, BottomNavigationView child, View directTargetChild, View target, int nestedScrollAxes) {
        // Returning true is what makes the coordinator send this gesture's pre-scroll and scroll
        // callbacks here. The test needs exactly the vertical axis, so a gesture reporting both
        // axes falls through to super.
        return nestedScrollAxes == ViewCompat.SCROLL_AXIS_VERTICAL || super.onStartNestedScroll(coordinatorLayout, child, directTargetChild, target, nestedScrollAxes);
    }

    @Override
    public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, BottomNavigationView child, View target, int dx, int dy, int[] consumed) {
        super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed);
        if (dy > 0) {   // down
            // clearAnimation drops any legacy view Animation. Starting a new translationY on the
            // property animator replaces one already in flight.
            child.clearAnimation();
            // Translating by the full height taken at layout moves the bar just below its resting
            // place; with viewHeight still 0 it does not move.
            child.animate().translationY(viewHeight).setDuration(300);
        } else if (dy < 0) {  // up
            child.clearAnimation();
            child.animate().translationY(0).setDuration(300);
        }
    }

    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, BottomNavigationView child, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
        // Same rule as the pre-scroll, but keyed on the distance the target actually scrolled; a
        // dyConsumed of 0 leaves the bar where it is.
        if (dyConsumed > 0) {   // down
            child.clearAnimation();
            child.animate().translationY(viewHeight).setDuration(300);
        } else if (dyConsumed < 0) {  // up
            child.clearAnimation();
            child.animate().translationY(0).setDuration(300);
        }
    }

}
