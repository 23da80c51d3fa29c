/*
 * Style for one list item template, read under "item.<template>", that sets a ViewGroup's height
 * and background colour.
 */
package nu.bi.coreapp.styles;

import android.support.v7.widget.CardView;
import android.view.ViewGroup;

import nu.bi.coreapp.Util;

public class ItemStyle extends Style {

    public ItemStyle(String template) {
        super("item." + template);
    }

    public void apply(Object object) {
        if (object instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) object;
            // Negative heights pass through unchanged, so -1 and -2 act as MATCH_PARENT and
            // WRAP_CONTENT; any other value is treated as dp.
            if (mHeight < 0) {
                viewGroup.getLayoutParams().height = mHeight;
            } else {
                viewGroup.getLayoutParams().height = Util.dpToPixel(mHeight);
            }
            // A card keeps its rounded background and takes the colour into it.
            if (viewGroup instanceof CardView) {
                ((CardView) viewGroup).setCardBackgroundColor(mBGColor);
            } else {
                viewGroup.setBackgroundColor(mBGColor);
            }
        }
    }
}
