/*
 * Reads a list style from the stylesheet and applies it to a RecyclerView, to each item ViewGroup,
 * or to the list's LinearLayoutManager, depending on the object passed. The constructor reads the
 * divider colour and height. It then clones itself and re-parses the clone under the ".item" name
 * to hold the per-item values. For the RecyclerView, apply sets background and padding and
 * attaches a SimpleDividerItemDecoration, which draws a bar under every visible child.
 */
package nu.bi.coreapp.styles;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.util.SimpleArrayMap;
import android.support.v7.widget.LinearLayoutCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import nu.bi.coreapp.Util;

public class ListStyle extends Style {
    public SimpleDividerItemDecoration mItemDecoration;
    public int dividerColor = Color.parseColor("lightgray");
    public int dividerHeight = 1;
    public int orientation = LinearLayoutCompat.VERTICAL;
    public SimpleArrayMap<String, Style> itemStyles;

    public ListStyle(String listName) {
        super("list." + listName);
        // Without stylesheet attributes itemStyles stays null, and an item ViewGroup takes this
        // style's own values.
        if (styleAttrs == null) return;
        // Divider settings come from "list.<name>.divider" and "list.<name>.divider-height", then
        // from the "default." keys; the height is used as raw pixels, not dp.
        dividerColor = getColor("divider", styleAttrs, dividerColor);
        dividerHeight = getInt("divider-height", styleAttrs, dividerHeight);
        itemStyles = new SimpleArrayMap<>();
        ListStyle elStyle = null;
        try {
            // Shallow clone: parse refreshes the box values under "list.<name>.item", with the
            // list's colours as fallbacks.
            elStyle = (ListStyle) this.clone();
            elStyle.parse("list." + listName + ".item");
            itemStyles.put("item", elStyle);
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
    }

    public void apply(Object object) {
        // RecyclerView is tested before ViewGroup because it is itself a ViewGroup; swapping the
        // branches would style the list as if it were an item.
        if (object instanceof RecyclerView) {

            RecyclerView rv = (RecyclerView) object;
            rv.setBackgroundColor(mBGColor);
            rv.setPadding(Util.dpToPixel(mPaddingLeft), Util.dpToPixel(mPaddingTop),
                    Util.dpToPixel(mPaddingRight), Util.dpToPixel(mPaddingBottom));
            mItemDecoration =
                    new SimpleDividerItemDecoration(rv.getContext(), orientation,
                            new ColorDrawable(dividerColor), dividerHeight);
            // Each call adds another decoration, so applying this style twice to the same
            // RecyclerView draws every divider twice.
            rv.addItemDecoration(mItemDecoration);
            rv.getLayoutParams();
        } else if (object instanceof ViewGroup) {
            ListStyle itemStyle = itemStyles == null ? this : (ListStyle) itemStyles.get("item");
            ViewGroup viewGroup = (ViewGroup) object;
            viewGroup.setBackgroundColor(itemStyle.mBGColor);
            viewGroup.setPadding(Util.dpToPixel(itemStyle.mPaddingLeft),
                    Util.dpToPixel(itemStyle.mPaddingTop), Util.dpToPixel(itemStyle.mPaddingRight),
                    Util.dpToPixel(itemStyle.mPaddingBottom));
            // Negative heights such as -1 (MATCH_PARENT) and -2 (WRAP_CONTENT) are kept as layout
            // constants; other values are converted from dp.
            if (itemStyle.mHeight < 0) {
                viewGroup.getLayoutParams().height = itemStyle.mHeight;
            } else {
                viewGroup.getLayoutParams().height = Util.dpToPixel(itemStyle.mHeight);
            }
        } else if (object instanceof LinearLayoutManager) {
            LinearLayoutManager listManager = (LinearLayoutManager) object;
            listManager.setOrientation(orientation);
        }

    }

    /**
     * Draws a bar dividerHeight pixels tall just below each attached child, spanning the
     * RecyclerView's width inside its horizontal padding.
     */
    public static class SimpleDividerItemDecoration extends RecyclerView.ItemDecoration {
        public Drawable divider = new ColorDrawable(Color.LTGRAY);
        public int dividerHeight;

        public SimpleDividerItemDecoration(Context context, int height) {
            dividerHeight = height;
        }

        public SimpleDividerItemDecoration(Context context, int orientation,
                                    Drawable divider, int height) {
            this.divider = divider;
            dividerHeight = height;
        }

        /**
         * It draws after the children and reserves no item offset, so the bar covers the top strip
         * of whatever lies below. Example: a child ending at y=200 with bottom margin 0 and height
         * 1 gets a bar from 200 to 201.
         */
        @Override
        public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
            int left = parent.getPaddingLeft();
            int right = parent.getWidth() - parent.getPaddingRight();

            int childCount = parent.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = parent.getChildAt(i);

                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)
                        child.getLayoutParams();

                int top = child.getBottom() + params.bottomMargin;
                int bottom = top + dividerHeight;

                divider.setBounds(left, top, right, bottom);
                divider.draw(c);
            }
        }
    }
}
