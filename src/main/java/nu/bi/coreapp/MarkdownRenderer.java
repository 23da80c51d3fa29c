/*
 * Turns a parsed markdown element tree into styled text by recursion. Each element's children are
 * rendered first; then the element's own prefix, its text and the children's text are joined, and
 * a trailing separator is chosen by type and position. Image elements get a placeholder ImageSpan
 * and a MarkdownImageLoader queued in the shared list, which MarkdownView starts after rendering.
 * Ordered-list numbering lives in a map keyed by the list element: the entry is added before its
 * children render and removed after. render joins the top-level elements, pulls the top padding up
 * when the text starts with an image, and trims trailing newlines.
 */
package nu.bi.coreapp;

import android.net.Uri;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;

import nu.bi.binumarkdown.MarkdownElement;
import nu.bi.coreapp.styles.MarkdownStyle;

public class MarkdownRenderer {

    public final MarkdownView view;
    public final MarkdownStyle style;
    public final HashMap<MarkdownElement, Integer> orderedListCounters = new HashMap<>();
    public final ArrayList<MarkdownImageLoader> imageLoaders;

    public MarkdownRenderer(MarkdownView view, MarkdownStyle style, ArrayList<MarkdownImageLoader> imageLoaders) {
        this.style = style;
        this.view = view;
        this.imageLoaders = imageLoaders;
        // Clearing the caller's list drops loaders from an earlier render, so the list holds only
        // images queued by this render.
        this.imageLoaders.clear();
    }


    public final SpannableStringBuilder makeSpannable(MarkdownElement elem, MarkdownElement.Type type,
                                                 boolean isLastChild)
    {
        int noOfChld = elem.noOfChldn();
        MarkdownElement parent = elem.getParent();
        MarkdownElement.Type parentType = parent == null ? null : parent.getType();
        boolean orderedList = elem.isOrdLs();
        if (orderedList) {
            // The counter must exist before the children render, because each LIST_ITEM child
            // reads and increments it through its parent key.
            orderedListCounters.put(elem, 1);
        }
        int i = 0;
        CharSequence[] spans = new CharSequence[noOfChld];
        MarkdownElement child;
        for ( ; i < noOfChld; ++i) {
            child = elem.getChld(i);
            spans[i] = makeSpannable(child, child.getType(), i == (noOfChld - 1));
        }
        if (orderedList) {
            // Removed once the children are done, so nested lists and later lists each start again
            // at 1.
            orderedListCounters.remove(elem);
        }
        // The reversing builder changes only the order in which getSpans reports spans; the text
        // itself is built normally.
        SpannableStringBuilder text = new ReversedSpannableBuilder();
        switch (type) {
            case LINEBREAK:
                text.append("\n");
                break;
            case LINK:
                break;
            case AUTOLINK:
                text.append(elem.getAttr("link"));
                break;
            case IMAGE: {
                // U+FFFC is the one-character anchor the ImageSpan covers. render checks for it at
                // position 0, and MarkdownImageLoader later swaps the span over the same range.
                text.append('\uFFFC');
                int end = text.length();
                ImageSpan span = new ImageSpan(view.getContext(), R.drawable.no_image);
                text.setSpan(span, end - 1, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                try {
                    DisplayMetrics displayMetrics = view.getContext().getResources().getDisplayMetrics();
                    Uri uri = Uri.parse(elem.getAttr("link"));
                    // Measuring EXACTLY at the full display size gives sizes before layout. For
                    // example, a 1080-pixel-wide screen with 16 pixels of padding on each side
                    // gives maxWidth 1048.
                    view.measure(View.MeasureSpec.makeMeasureSpec(displayMetrics.widthPixels, View.MeasureSpec.EXACTLY),
                            View.MeasureSpec.makeMeasureSpec(displayMetrics.heightPixels, View.MeasureSpec.EXACTLY));
                    int maxWidth = (view.getMeasuredWidth() - view.getPaddingLeft() - view.getPaddingRight());
                    int maxHeight = (view.getMeasuredHeight() - view.getPaddingTop() - view.getPaddingBottom());
                    MarkdownImageLoader imageLoader = new MarkdownImageLoader(span, Uri.parse(uri.toString()), maxWidth, maxHeight);
                    imageLoaders.add(imageLoader);
                } catch (NullPointerException e) {
                    Log.e("MarkdownRenderer", new StringBuilder("makeSpannable:")
                                .append(e.toString()).toString());
                }
            }
            break;
            case LIST_ITEM: {
                text.append(" ");
                // Items of an ordered list get their number, so the third item starts " 3.  "; all
                // other items get a bullet.
                if (orderedListCounters.containsKey(parent)) {
                    int counter = orderedListCounters.get(parent);
                    text.append(Integer.toString(counter)).append('.');
                    orderedListCounters.put(parent, ++counter);
                } else {
                    text.append('\u2022');
                }
                text.append("  ");
            }
            break;
            case LIST:
                // A list nested inside an item starts on a new line after the item's text.
                if (parentType == MarkdownElement.Type.LIST_ITEM) {
                    text.append("\n");
                }
                break;
            case HRULE:
                text.append("-");
                break;
            case EMPHASIS:
                break;
        }
        String string = elem.getText();
        // Leaf text under any parent except a code block has its newlines turned into spaces, so
        // soft breaks inside a paragraph flow as one line.
        if (noOfChld == 0 && parent != null && parentType != MarkdownElement.Type.BLOCK_CODE) {
            string = string.replace('\n', ' ');
        }
        Spanned spannable = new SpannableStringBuilder(string);
        if (noOfChld == 0 && parent != null && parentType == MarkdownElement.Type.BLOCK_HTML) {
            // Leaves under a BLOCK_HTML parent are parsed as HTML, using the string after the
            // newline replacement above.
            spannable = (Spanned) Html.fromHtml(string);
        }
        text.append(spannable);
        // Children follow this element's own text; for a leaf, concat of the empty array adds
        // nothing.
        text.append(TextUtils.concat(spans));
        // A parent's last child gets no separator of its own, so only the parent's separator
        // follows it.
        if (! isLastChild) {
            if (type == MarkdownElement.Type.LIST_ITEM) {
                // add line break IF the list item is plain text, i.e. NOT blank line
                if (noOfChld == 0 || !elem.getChld(noOfChld - 1).isBlk()) {
                    text.append("\n");
                }
            } else if (elem.isBlk()) {
                if (type == MarkdownElement.Type.LIST) {
                    // don't add extra line, if we are within a list item
                    if (parentType != MarkdownElement.Type.LIST_ITEM) {
                        text.append("\n");
                    }
                } else if (parentType == MarkdownElement.Type.LIST_ITEM) {
                    text.append("\n");
                } else {
                    // A paragraph holding only an image gets one newline instead of two; headings
                    // get none at this point.
                    if (type == MarkdownElement.Type.PARAGRAPH && noOfChld == 1 && elem.getChld(0).getType() == MarkdownElement.Type.IMAGE) {
                        text.append("\n");
                    } else if (type != MarkdownElement.Type.HEAD) {
                        text.append("\n\n");
                    }
                }
            } else {
                // A non-block link that is not last ends with a newline, so consecutive links
                // stack on separate lines.
                if (type == MarkdownElement.Type.LINK) {
                    text.append("\n");
                }
            }
        }
        // Styling receives this element's finished text, with children and separators included.
        style.apply(text, elem, null);
        return text;
    }


    public SpannableStringBuilder render(MarkdownElement[] result) {
        SpannableStringBuilder spannable = new SpannableStringBuilder("");
        for (MarkdownElement aResult : result) {
            // Top-level elements are passed isLastChild false so each gets its separator; the
            // trailing newlines are trimmed below.
            spannable.append(makeSpannable(aResult, aResult.getType(), false));
        }
        if (spannable.length() > 0 && spannable.charAt(0) == '\uFFFC') {
            int left = view.getPaddingLeft();
            int bottom = view.getPaddingBottom();
            float topPad = view.getLineSpacingExtra();
            // The top padding becomes the negated line-spacing extra, truncated first: an extra of
            // 8.5 gives a top of -8, pulling a leading image up.
            int top = (int) topPad * -1;
            view.setPadding(left, top, view.getPaddingRight(), bottom);
        }
        // Trim trailing linebreaks
        for (int i = spannable.length()-1; i > -1 && spannable.charAt(i) == '\n'; --i) {
            spannable.delete(i, i+1);
        }
        return spannable;
    }


    /**
     * Used for each element's builder in makeSpannable; render's outer builder is a plain
     * SpannableStringBuilder.
     */
    private class ReversedSpannableBuilder extends SpannableStringBuilder {

        ReversedSpannableBuilder() {
        }


        @Override
        public <T> T[] getSpans(int queryStart, int queryEnd, Class<T> kind) {
            T[] spans = super.getSpans(queryStart, queryEnd, kind);
            if (spans != null) {
                // Return the spans in reverse order
                for (int i = 0, j =  spans.length - 1; j > i; ++i, --j) {
                    T value = spans[j];
                    spans[j] = spans[i];
                    spans[i] = value;
                }
            }
            return spans;
        }

    }
}
