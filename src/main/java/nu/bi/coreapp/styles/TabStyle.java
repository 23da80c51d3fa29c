package nu.bi.coreapp.styles;

import android.graphics.Color;
import android.support.design.widget.TabLayout;
import android.support.v4.util.SimpleArrayMap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import nu.bi.coreapp.Util;

/**
 * Tab bar style read from "tabs.<theme>"; the fields keep their initial values when the theme is
 * absent.
 */
public class TabStyle extends Style {

    // the color of the selected label tab
    public int selectedColor = Color.parseColor("red");

    // tabs only
    public int indicatorColor = Color.parseColor("green");
    public int indicatorHeight = 8;
    public int dividerColor = Color.parseColor("green");
    public int dividerThickness = 8;

    // item styles by prefix
    public SimpleArrayMap<String, Style> itemStyles;

    // builds the tab style of a theme from the stylesheet
    public TabStyle (String theme) {

        // make a tabs style prefix
        super("tabs." + theme);

        // we could not find this style, go home
        if (styleAttrs == null) {
            // With no attributes found, the defaults stay in place and itemStyles stays null.
            return;
        }

        // text color
        selectedColor = getColor("selected-color", styleAttrs, selectedColor);

        // visible?
        boolean visible = getString("visible", styleAttrs, "true").equalsIgnoreCase("true");

        // tabs
        indicatorColor = getColor("indicator-color", styleAttrs, indicatorColor);
        // The height and thickness are in dp; they are converted to pixels when applied.
        indicatorHeight = getInt("indicator-height", styleAttrs, indicatorHeight);
        dividerColor = getColor("divider-color", styleAttrs, dividerColor);
        dividerThickness = getInt("divider-thickness", styleAttrs, dividerThickness);

        // item styles
        itemStyles = new SimpleArrayMap<>();
        try {
            // The item style starts as a copy of the tab style, so item keys inherit every tab
            // value unless "tabs.<theme>.item" overrides them.
            TabStyle item = (TabStyle) clone();
            item.parse("tabs." + theme + ".item");
            itemStyles.put("item", item);
        }
        catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }

    }

    // apply styles to an object
    public void apply(Object object) {

        // apply styles to tab layout
        if (object instanceof TabLayout) {

            // the tab layout
            TabLayout tabs = (TabLayout)object;

            // set color
            tabs.setTabTextColors(mColor, selectedColor);

            // set background color
            tabs.setBackgroundColor(mBGColor);

            // apply tab colors
            tabs.setSelectedTabIndicatorColor(indicatorColor);
            // Util.dpToPixel converts the dp value to pixels.
            tabs.setSelectedTabIndicatorHeight(Util.dpToPixel(indicatorHeight));

            // set padding
            tabs.setPadding(
                Util.dpToPixel(mPaddingLeft),
                Util.dpToPixel(mPaddingTop),
                Util.dpToPixel(mPaddingRight),
                Util.dpToPixel(mPaddingBottom)
            );

            // set height
            if (mHeight < 0) {
                // Negative heights are layout constants such as MATCH_PARENT and WRAP_CONTENT, and
                // must not be scaled.
                tabs.getLayoutParams().height = mHeight;
            }
            else {
                tabs.getLayoutParams().height = Util.dpToPixel(mHeight);
            }

            // set the font size of each tab's text
            ViewGroup slidingTabStrip = (ViewGroup)tabs.getChildAt(0);
            // Reaches into TabLayout's internal strip and tab views to set the font size, since
            // this version of the widget offers no direct setter.
            for (int i=0; i<slidingTabStrip.getChildCount(); i++) {
                ViewGroup tab = (ViewGroup)slidingTabStrip.getChildAt(i);
                for (int j=0; j<tab.getChildCount(); j++) {
                    View tabChild = tab.getChildAt(j);
                    if (tabChild instanceof TextView) {
                        ((TextView) tabChild).setTextSize(mFontSize);
                    }
                }
            }

        }

    }

}
