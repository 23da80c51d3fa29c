/*
 * A TextView that takes markdown, parses it against the configured base URL, renders it with
 * MarkdownRenderer and shows the result, then starts the chained image loads. The style and loader
 * list are shared with the renderer and the loaders. Constants.mConfig must be set before
 * setText(String) is called.
 */
package nu.bi.coreapp;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.ArrayList;

import nu.bi.binumarkdown.BinuMarkdown;
import nu.bi.binumarkdown.MarkdownElement;
import nu.bi.coreapp.styles.MarkdownStyle;

public class MarkdownView extends TextView {

    public String markdownSource;
    public MarkdownStyle style;
    public SpannableStringBuilder spannable;
    public ArrayList<MarkdownImageLoader> imageLoaders;

    public MarkdownView(Context context) {
        super(context);
        // Edit mode skips the list and style, so layout previews behave as a plain TextView.
        if (! isInEditMode()) {
            imageLoaders = new ArrayList<>();
            style = new MarkdownStyle("default");
        }
    }

    /**
     * With this constructor style stays null until setStyle is called.
     */
    public MarkdownView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (! isInEditMode()) {
            imageLoaders = new ArrayList<>();
        }
    }


    public MarkdownView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (! isInEditMode()) {
            imageLoaders = new ArrayList<>();
            style = new MarkdownStyle("default");
        }
    }


    public MarkdownStyle getStyle() {
        return style;
    }


    public void setStyle(MarkdownStyle style) {
        this.style = style;
    }


    public void setText(String markdown) {
        // Spaces before "!" are dropped and trailing spaces or tabs are removed from each line, so
        // "a  !b \n" becomes "a!b\n".
        markdownSource = markdown.replaceAll(" +!", "!").replaceAll("[ \t]*\n", "\n");
        MarkdownElement[] result = BinuMarkdown.parseMarkdown(Constants.mConfig.mBaseUrl, markdownSource);
        MarkdownRenderer renderer = new MarkdownRenderer(this, style, imageLoaders);
        spannable = renderer.render(result);
        // Email addresses become links after rendering, on the same spannable the image loaders
        // later edit.
        Linkify.addLinks(spannable, Linkify.EMAIL_ADDRESSES);
        super.setText(spannable, BufferType.SPANNABLE);
        if (!imageLoaders.isEmpty()) {
            // Only the first loader is started here; each finished load starts the next.
            imageLoaders.get(0).loadInto(this, spannable, imageLoaders, 0);
        }
    }

}
