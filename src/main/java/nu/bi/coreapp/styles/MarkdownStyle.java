/*
 * Holds the typography for rendered Markdown and applies it at two levels: spans on a
 * SpannableStringBuilder for each element, and colour, padding, margins, gravity and line spacing
 * on a MarkdownView. The constructor first fills spanStyles with a built-in SpanStyle for each tag
 * in tagNames. If the stylesheet has entries for "md.<name>", it then rebuilds each tag's
 * SpanStyle from keys such as "<tag>.font-size" and "<tag>.font-style", with the built-in values
 * as fallbacks. The per-element apply picks the tag's SpanStyle, and applySpanStyle stretches its
 * spans over the whole builder.
 */
package nu.bi.coreapp.styles;

import android.graphics.Color;
import android.support.v4.util.SimpleArrayMap;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.Arrays;

import nu.bi.binumarkdown.MarkdownElement;
import nu.bi.coreapp.MarkdownView;
import nu.bi.coreapp.Util;

public class MarkdownStyle extends Style {
    /**
     * Each name here must have an entry in spanStyles, since the constructor reads its built-in
     * value before overriding it.
     */
    public static final String tagNames[] = {"h1", "h2", "h3", "h4", "h5", "h6", "p", "code",
                                              "em", "em2", "em3", "strike-through"};

    /**
     * Zero means the view keeps its own line limit.
     */
    public int maxLines = 0;
    public String verticalAlign = "top";
    public float lineSpacing = 1;

    /**
     * Inner, non-static class, so it is created from instance code here. A textSize of -1 becomes
     * mBaseTextSize, and a color or backgroundColor of -1 means that span is not added.
     */
    public class SpanStyle {
        public int textSize;
        public Object styleSpan;
        public String fontFamily;
        public int color;
        public int backgroundColor;
        public float lineSpacing;

        public SpanStyle() {
            this(-1, ftMap.get("normal"), null, -1, -1);
            this.lineSpacing = -1;
        }

        public SpanStyle(int textSize, Object styleSpan) {
            this(textSize, styleSpan, null, -1, -1);
            this.lineSpacing = -1;
        }

        public SpanStyle(int textSize, Object styleSpan, String fontFamily, int color, int backgroundColor) {
            this.textSize = (textSize==-1?mBaseTextSize:textSize);
            this.styleSpan = styleSpan;
            this.fontFamily = fontFamily;
            this.color = color;
            this.backgroundColor = backgroundColor;
            this.lineSpacing = -1;
        }
    }

    /**
     * Built during field initialisation, before the constructor body runs, so its textSize is
     * mBaseTextSize (8) when the heading sizes below are derived.
     */
    public SpanStyle defaultSpanStyle = new SpanStyle();
    public SimpleArrayMap<String, SpanStyle> spanStyles;

    public MarkdownStyle(String mdName) {
        super("md." + mdName);
        spanStyles = new SimpleArrayMap<>();
        spanStyles.put("p", new SpanStyle());
        // Sizes scale from 8 and are truncated to int: h1 gives 12, h2 11, h3 10, h4 9, h5 8 and
        // code 6.
        spanStyles.put("h1", new SpanStyle((int) (defaultSpanStyle.textSize *1.6f), ftMap.get("bold"), null, Color.parseColor("blue"), Color.WHITE));
        spanStyles.put("h2", new SpanStyle((int) (defaultSpanStyle.textSize *1.4f), ftMap.get("bold")));
        spanStyles.put("h3", new SpanStyle((int) (defaultSpanStyle.textSize *1.3f), ftMap.get("bold")));
        spanStyles.put("h4", new SpanStyle((int) (defaultSpanStyle.textSize *1.2f), ftMap.get("bold")));
        spanStyles.put("h5", new SpanStyle((int) (defaultSpanStyle.textSize *1.1f), ftMap.get("bold")));
        spanStyles.put("h6", new SpanStyle(defaultSpanStyle.textSize, ftMap.get("bold-italic")));
        spanStyles.put("code", new SpanStyle((int) (defaultSpanStyle.textSize *0.8f), ftMap.get("normal"), "monospace", Color.BLACK, Color.parseColor("lightgray")));
        spanStyles.put("em", new SpanStyle(defaultSpanStyle.textSize, ftMap.get("italic")));
        spanStyles.put("em2", new SpanStyle(defaultSpanStyle.textSize, ftMap.get("bold")));
        spanStyles.put("em3", new SpanStyle(defaultSpanStyle.textSize, ftMap.get("bold-italic")));
        spanStyles.put("strike-through", new SpanStyle(defaultSpanStyle.textSize, ftMap.get("strike-through")));

        if (styleAttrs == null) return;
        for (String tag : Arrays.asList(tagNames)) {
            int textSize = getInt(tag + ".font-size", styleAttrs, spanStyles.get(tag).textSize);
            String styleString = "normal";
            int i;
            // Finds the name of the tag's current span by identity against the shared ftMap
            // instances, so that name becomes the fallback for "<tag>.font-style"; with no match
            // it stays "normal".
            for (i=0; i<ftMap.size(); i++) {
                if (ftMap.valueAt(i) == spanStyles.get(tag).styleSpan) {
                    styleString = ftMap.keyAt(i);
                    break;
                }
            }
            styleString = getString(tag + ".font-style", styleAttrs, styleString);
            String fontFamily = getString(tag + ".font-family", styleAttrs, spanStyles.get(tag).fontFamily);
            int color = getColor(tag + ".color", styleAttrs, spanStyles.get(tag).color);
            int backgroundColor = getColor(tag + ".background-color", styleAttrs, spanStyles.get(tag).backgroundColor);
            float lineSpacing = getFloat(tag + ".line-space", styleAttrs, spanStyles.get(tag).lineSpacing);

            // An unknown font-style name gets null from ftMap, and applySpanStyle then adds no
            // style span for this tag.
            SpanStyle spanStyle = new SpanStyle(textSize, ftMap.get(styleString), fontFamily,color, backgroundColor);
            spanStyle.lineSpacing = lineSpacing;
            spanStyles.put(tag, spanStyle);
        }
        maxLines = getInt("max-lines", styleAttrs, maxLines);
        verticalAlign = getString("vertical-align", styleAttrs, verticalAlign);
        lineSpacing = getFloat("line-space", styleAttrs, lineSpacing);
    }



    public static void applySpanStyle(SpannableStringBuilder ssb, SpanStyle sps) {
        // The true flag makes the size dp; this span and every one below covers the whole builder,
        // from 0 to its length.
        ssb.setSpan(new AbsoluteSizeSpan(sps.textSize, true), 0, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        Object styleSpan = sps.styleSpan;
        if (styleSpan!=null) {
            // A fresh span is created because one span object cannot be attached to several
            // ranges; ftMap holds StyleSpans and one StrikethroughSpan.
            ssb.setSpan(styleSpan instanceof StyleSpan ? new StyleSpan(((StyleSpan) styleSpan).getStyle()) : new StrikethroughSpan(), 0, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (sps.fontFamily!=null) {
            ssb.setSpan(new TypefaceSpan(sps.fontFamily), 0, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // -1 means no colour or no background, leaving the view's own; note that this is also
        // opaque white.
        if (sps.color != -1) {
            ssb.setSpan(new ForegroundColorSpan(sps.color), 0, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (sps.backgroundColor != -1) {
            ssb.setSpan(new BackgroundColorSpan(sps.backgroundColor), 0, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    public void apply(SpannableStringBuilder ssb, MarkdownElement element, ImageSpan imgSpan) {
        int level;
        switch (element.getType()) {
            case HEADER:
                // The level attribute must parse as an integer from 1 to 6; any other value finds
                // no entry in spanStyles.
                level = Integer.parseInt(element.getAttr("level"));
                applySpanStyle(ssb, spanStyles.get("h" + Integer.toString(level)));
                break;
            case PARAGRAPH:
            case LIST_ITEM:
                // Paragraph styling is skipped when the text already holds an ImageSpan, so an
                // image line gets no text-size or colour spans.
                if (ssb.getSpans(0, ssb.length(), ImageSpan.class).length <= 0) {
                    applySpanStyle(ssb, spanStyles.get("p"));
                }
                break;
            case EMPHASIS:
                applySpanStyle(ssb, spanStyles.get("em"));
                break;
            case DOUBLE_EMPHASIS:
                applySpanStyle(ssb, spanStyles.get("em2"));
                break;
            case TRIPLE_EMPHASIS:
                applySpanStyle(ssb, spanStyles.get("em3"));
                break;
            case CODE_SPAN:
                applySpanStyle(ssb, spanStyles.get("code"));
                break;
            case STRIKETHROUGH:
                applySpanStyle(ssb, spanStyles.get("strike-through"));
                break;
            case LINK:
                String url = element.getAttr("link");
                // Links with the "binu-" prefix open in-app content; every other link goes to
                // ExternalURLSpan.
                if (url.startsWith("binu-")) {
                    ssb.setSpan(new InternalURLSpan(url), 0, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    ssb.setSpan(new ExternalURLSpan(url), 0, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                break;
            case HRULE:
                ssb.setSpan(new HorizontalLineSpan(Color.GRAY, Util.dpToPixel(1), Util.dpToPixel(8)), 0, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                break;
            default:

        }
    }


    public void apply(Object object) {
        if (object instanceof MarkdownView) {
            MarkdownView tv = (MarkdownView) object;
            tv.setTextColor(mColor);
            tv.setBackgroundColor(mBGColor);
            tv.setPadding(Util.dpToPixel(mPaddingLeft), Util.dpToPixel(mPaddingTop),
                    Util.dpToPixel(mPaddingRight), Util.dpToPixel(mPaddingBottom));
            // Margins are set only for RelativeLayout or LinearLayout params; views under other
            // parents keep their margins.
            if (tv.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
                ((RelativeLayout.LayoutParams) tv.getLayoutParams()).setMargins(Util.dpToPixel(mMarginLeft),
                        Util.dpToPixel(mMarginTop), Util.dpToPixel(mMarginRight), Util.dpToPixel(mMarginBottom));
            } else if (tv.getLayoutParams() instanceof LinearLayout.LayoutParams) {
                ((LinearLayout.LayoutParams) tv.getLayoutParams()).setMargins(Util.dpToPixel(mMarginLeft),
                        Util.dpToPixel(mMarginTop), Util.dpToPixel(mMarginRight), Util.dpToPixel(mMarginBottom));
            }
            if (maxLines != 0) tv.setMaxLines(maxLines);
            // Horizontal and vertical gravity come from two lookups, so mTextAlign must be a taMap
            // key and verticalAlign a gravityMap key, or unboxing the missing value fails.
            // Example: "center" and "top" give CENTER_HORIZONTAL | TOP.
            tv.setGravity(taMap.get(mTextAlign) | gravityMap.get(verticalAlign));
            // lineSpacing is a multiplier with no extra space added; 1 keeps normal spacing.
            tv.setLineSpacing(0, lineSpacing);
        }
    }
}
