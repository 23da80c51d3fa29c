/*
 * Reads a card-list style from the stylesheet and applies it either to a single CardView or to the
 * grid layout manager that arranges the cards. The constructor reads columns and orientation for
 * the grid. It then builds a second CardStyle for the cards by cloning itself and re-parsing the
 * clone under the ".item" name, so the item copy falls back on this style's colour and font
 * values. apply takes card visuals from that item copy and grid settings from the outer style.
 */
package nu.bi.coreapp.styles;

import android.support.v4.util.SimpleArrayMap;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutCompat;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import nu.bi.coreapp.Util;

public class CardStyle extends Style {
    /**
     * apply only ever reads the "item" key of this map.
     */
    public SimpleArrayMap<String, Style> itemStyles;
    public int columns = 1;
    public int orientation = LinearLayoutCompat.VERTICAL;

    public float elevation = 4f;
    public float cornerRadius = 4f;
    public float maxElevation = 4f;

    public CardStyle(String cardsName) {
        super("cards." + cardsName);
        // Without stylesheet attributes itemStyles stays null, and a CardView takes this style's
        // own values.
        if (styleAttrs == null) return;
        columns = getInt("columns", styleAttrs, columns);
        // Any orientation value other than vertical or horizontal, compared case-insensitively,
        // leaves the default vertical in place.
        switch (getString("orientation", styleAttrs, "vertical").toLowerCase()) {
            case "vertical":
                orientation = LinearLayoutCompat.VERTICAL;
                break;
            case "horizontal":
                orientation = LinearLayoutCompat.HORIZONTAL;
                break;
        }
        itemStyles = new SimpleArrayMap<>();
        CardStyle cStyle = null;
        try {
            // The clone is shallow, so it shares this itemStyles map; parse then overwrites its
            // name, attributes and box values, keeping the copied colours and font values as
            // fallbacks.
            cStyle = (CardStyle) this.clone();
            cStyle.parse("cards." + cardsName + ".item");
            itemStyles.put("item", cStyle);
            // These keys are looked up under the card list's own name rather than the item's, e.g.
            // "cards.news.item.corner-radius" and then "default.item.corner-radius", with the
            // outer style's value as fallback.
            cStyle.cornerRadius = this.getFloat("item.corner-radius", styleAttrs, cornerRadius);
            cStyle.elevation = this.getFloat("item.elevation", styleAttrs, elevation);
            cStyle.maxElevation = this.getFloat("item.max-elevation", styleAttrs, maxElevation);
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
    }

    public void apply(Object object) {
        if (object instanceof CardView) {
            CardStyle itemStyle = itemStyles == null ? this : (CardStyle) itemStyles.get("item");
            CardView cardView = (CardView) object;
            cardView.setCardBackgroundColor(itemStyle.mBGColor);
            cardView.setUseCompatPadding(true);
            cardView.setContentPadding(Util.dpToPixel(itemStyle.mPaddingLeft),
                Util.dpToPixel(itemStyle.mPaddingTop), Util.dpToPixel(itemStyle.mPaddingRight),
                Util.dpToPixel(itemStyle.mPaddingBottom));
            // Elevation and radius go to the CardView as given, without the dp conversion used for
            // padding and margins.
            cardView.setCardElevation(itemStyle.elevation);
            cardView.setMaxCardElevation(itemStyle.maxElevation);
            cardView.setRadius(itemStyle.cornerRadius);
            // Each call replaces the card's layout params with fresh full-width, wrap-height
            // LinearLayout params that carry the item margins.
            LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
            lParams.setMargins(Util.dpToPixel(itemStyle.mMarginLeft),
                Util.dpToPixel(itemStyle.mMarginTop),
                Util.dpToPixel(itemStyle.mMarginRight),
                Util.dpToPixel(itemStyle.mMarginBottom));
            cardView.setLayoutParams(lParams);
        } else if (object instanceof GridLayoutManager) {
            GridLayoutManager glManager = (GridLayoutManager) object;
            // columns becomes the span count, i.e. cards per row for a vertical grid.
            glManager.setSpanCount(columns);
            glManager.setOrientation(orientation);
        } else if (object instanceof StaggeredGridLayoutManager) {
            StaggeredGridLayoutManager sglManager = (StaggeredGridLayoutManager) object;
            sglManager.setSpanCount(columns);
            sglManager.setOrientation(orientation);
        }
    }

}
