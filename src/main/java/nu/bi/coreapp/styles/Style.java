/*
 * Base for the view styles: it resolves named properties from the Stylesheet and holds the shared
 * box model (size, colours, margins, padding, font) that subclasses apply to views. Construction
 * calls parse, which looks up every property under the style's name, falling back to "default."
 * entries and then to the current field values. A subclass can clone an instance and call parse
 * again under a longer name to derive a nested style. The static maps turn stylesheet words into
 * spans and Gravity constants.
 */
package nu.bi.coreapp.styles;

import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.util.SimpleArrayMap;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Gravity;

import org.json.JSONObject;

public abstract class Style implements Cloneable {


    public String mName;
    public int mWidth;
    public int mHeight;
    public int mColor = Color.parseColor("black");
    public int mBGColor = Color.parseColor("lightgray");
    public String mTextAlign = "left";
    /**
     * Construction calls parse, which sets each margin and padding from "margin" and "padding"
     * with mBaseTextSize as fallback, so these starting values are replaced there.
     */
    public int mMarginLeft = mBaseTextSize;
    public int mMarginRight = mBaseTextSize;
    public int mMarginTop = mBaseTextSize;
    public int mMarginBottom = mBaseTextSize;
    public int mPaddingLeft = mBaseTextSize;
    public int mPaddingRight = mBaseTextSize*2;
    public int mPaddingTop = mBaseTextSize;
    public int mPaddingBottom = mBaseTextSize;
    public int mFontSize = mBaseTextSize;
    public Object mStyleSpan = null;
    public String mFontFamily = "sans-serif";
    public String imageOptions = "c_limit,q_60";
    public JSONObject styleAttrs;

    /**
     * Shared span instances: MarkdownStyle compares against them by identity and creates new spans
     * of the same kind before attaching them to text.
     */
    public static final SimpleArrayMap<String, Object> ftMap = new SimpleArrayMap<>();
    static {
        ftMap.put("normal", new StyleSpan(Typeface.NORMAL));
        ftMap.put("bold", new StyleSpan(Typeface.BOLD));
        ftMap.put("italic", new StyleSpan(Typeface.ITALIC));
        ftMap.put("bold-italic", new StyleSpan(Typeface.BOLD_ITALIC));
        ftMap.put("strike-through", new StrikethroughSpan());
    }

    /**
     * A compile-time constant, so the instance initialisers above can read it even though it is
     * declared later.
     */
    public final static int mBaseTextSize = 8;

    public static final SimpleArrayMap<String, Integer> taMap;
    static {
        taMap = new SimpleArrayMap<>();
        taMap.put("left", Gravity.LEFT);
        // In taMap "center" is horizontal only, whereas gravityMap's "center" centres on both
        // axes.
        taMap.put("center", Gravity.CENTER_HORIZONTAL);
        taMap.put("right", Gravity.RIGHT);
    }

    public static final SimpleArrayMap<String, Integer> gravityMap;
    static {
        gravityMap = new SimpleArrayMap<>();
        gravityMap.put("top", Gravity.TOP);
        gravityMap.put("center", Gravity.CENTER);
        gravityMap.put("center-vertical", Gravity.CENTER_VERTICAL);
        gravityMap.put("middle", Gravity.CENTER_VERTICAL);
        gravityMap.put("center-horizontal", Gravity.CENTER_HORIZONTAL);
        gravityMap.put("bottom", Gravity.BOTTOM);
    }

    public Style(String styleName) {
        super();
        parse(styleName);
    }

    public void parse(String styleName) {
        // For example "md.default" becomes "md".
        mName = styleName.replaceAll(".default", "");
        // Subclasses test styleAttrs for null; the getters below ignore it and query Stylesheet
        // key by key.
        styleAttrs = Stylesheet.getJSONObject(mName);
        mWidth = getInt("width", styleAttrs, mWidth);
        mHeight = getInt("height", styleAttrs, mHeight);
        mColor = getColor("color", styleAttrs, mColor);
        mBGColor = getColor("background-color", styleAttrs, mBGColor);
        // Unlike most properties, text-align and font-style fall back to fixed values rather than
        // the current field, so a re-parse resets them.
        mTextAlign = getString("text-align", styleAttrs, "left");
        // The shorthand is read first, then each side may override it; e.g. margin 4 with
        // margin-top 10 gives 10 on top and 4 on the other sides.
        mMarginLeft = mMarginTop = mMarginRight = mMarginBottom = getInt("margin", styleAttrs, mBaseTextSize);
        mMarginLeft = getInt("margin-left", styleAttrs, mMarginLeft);
        mMarginRight = getInt("margin-right", styleAttrs, mMarginRight);
        mMarginTop = getInt("margin-top", styleAttrs, mMarginTop);
        mMarginBottom = getInt("margin-bottom", styleAttrs, mMarginBottom);
        mPaddingLeft = mPaddingTop = mPaddingRight = mPaddingBottom = getInt("padding", styleAttrs, mBaseTextSize);
        mPaddingLeft = getInt("padding-left", styleAttrs, mPaddingLeft);
        mPaddingRight = getInt("padding-right", styleAttrs, mPaddingRight);
        mPaddingTop = getInt("padding-top", styleAttrs, mPaddingTop);
        mPaddingBottom = getInt("padding-bottom", styleAttrs, mPaddingBottom);
        mFontSize = getInt("font-size", styleAttrs, mFontSize);
        mStyleSpan = ftMap.get(getString("font-style", styleAttrs, "normal"));
        mFontFamily = getString("font-family", styleAttrs, mFontFamily);
        imageOptions = getString("binuImgOpt", styleAttrs, imageOptions);
    }

    public String getString(String key, JSONObject ignored, String defaultValue) {
        // Lookup order is "<name>.<key>", then "default.<key>", then defaultValue; e.g. name
        // "cards.news" and key "columns" tries "cards.news.columns" and then "default.columns".
        String val = Stylesheet.getString(mName+"."+key);
        if (val == null) val = Stylesheet.getString("default."+key);
        return (val == null?defaultValue:val);
    }

    public int getInt(String key, JSONObject ignored, int defaultValue)  {
        try {
            // A missing key parses the default's own string back; an unparsable value is logged
            // and the default kept.
            defaultValue = Integer.parseInt(getString(key, ignored, Integer.toString(defaultValue)));
        } catch (Exception e) {
            Log.e("Style", String.format("getInt: %s\n%s", key, e.toString()));
        }
        return defaultValue;
    }

    public float getFloat(String key, JSONObject ignored, float defaultValue)  {
        try {
            defaultValue = Float.parseFloat(getString(key, ignored, Float.toString(defaultValue)));
        } catch (Exception e) {
            Log.e("Style", String.format("getFloat: %s\n%s", key, e.toString()));
        }
        return defaultValue;
    }


    public int getColor(String key, JSONObject ignored, int defaultValue)  {
        try {
            // The default passes through as "#RRGGBB" built from its low 24 bits, so its alpha
            // comes back opaque; -1 round-trips to -1 (opaque white).
            defaultValue = Color.parseColor(getString(key, ignored, String.format("#%06X", (0xFFFFFF & defaultValue))));
        } catch (Exception e) {
            Log.e("Style", String.format("getColor: %s\n%s", key, e.toString()));
        }
        return defaultValue;
    }


    public String getImgOpt() {
        return imageOptions;
    }

}
