/*
 * Loads one markdown image through Picasso and swaps its placeholder ImageSpan for one that holds
 * the bitmap. All loaders share one list, spannable and MarkdownView. Each carries its own
 * position so its callback knows which loader to start next, and the last one hands the filled
 * spannable back to the view.
 */
package nu.bi.coreapp;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import nu.bi.binuproxy.ImageOptimizer;
import nu.bi.binuproxy.http.Http;

/**
 * Loads markdown images one at a time: each loaded or failed bitmap starts the next loader in the
 * list, and the last one refreshes the view.
 */
public class MarkdownImageLoader implements Target {

    public Uri uri;
    public ImageSpan imageSpan;
    public int maxWidth;
    public SpannableStringBuilder spannable;
    public int index;
    public MarkdownView markdownView;
    public ArrayList<MarkdownImageLoader> imageLoaders;

    public MarkdownImageLoader(ImageSpan span, Uri uri, int maxWidth, int maxHeight){
        imageSpan = span;
        this.uri = uri;
        this.maxWidth = Math.max(0, maxWidth);
        Math.max(0, maxHeight);
    }

    public void loadInto(MarkdownView markdownView, SpannableStringBuilder spannable, ArrayList<MarkdownImageLoader> imageLoaders, int index) {
        this.markdownView = markdownView;
        this.spannable = spannable;
        this.imageLoaders = imageLoaders;
        this.index = index;
        HashMap<String, Integer> dims = new HashMap<>();
        String uri = this.uri.toString();
        // Only the width bounds the optimized URL; height is passed as 0. optimize fills dims with
        // the target size.
        String optimizedUrl = ImageOptimizer.optimize(maxWidth, 0, uri, markdownView.getStyle().getImgOpt(), null, dims);
        // The loader's uri is replaced by the optimized one, so a second loadInto would optimize
        // the already optimized URL.
        this.uri = Uri.parse(optimizedUrl);
        new StringBuilder("loadInto: ").append(this.uri).toString();
        // A positive "dw" resizes to dw by dh; otherwise the image loads at its own size. The key
        // must be present because it is unboxed.
        if (dims.get("dw") > 0) {
            // Picasso keeps only a weak reference to a Target; the shared imageLoaders list holds
            // the strong reference while the load runs.
            Http.mPicasso.load(this.uri)
                    .resize(dims.get("dw"), dims.get("dh"))
                    .into(this);
        } else {
            Http.mPicasso.load(this.uri).into(this);
        }
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        String.format(Locale.US, "onBitmapLoaded: from=[%s]", from.toString());
        // The span's range is read before removal, since removal discards its positions. The new
        // span covers the same single placeholder character.
        int start = spannable.getSpanStart(imageSpan);
        int end = spannable.getSpanEnd(imageSpan);
        ImageSpan newSpan = new ImageSpan(markdownView.getContext(), bitmap);
        spannable.removeSpan(imageSpan);
        imageSpan = newSpan;
        spannable.setSpan(imageSpan, start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        loadNext();
    }

    @Override
    public void onBitmapFailed(Exception e, Drawable errorDrawable) {
        // The placeholder stays; the chain goes on as after a loaded bitmap.
        loadNext();
    }

    /** Chained loading: a loaded or failed image starts the next one. */
    private void loadNext() {
        // With 3 loaders, indexes 0 and 1 each start the next one, and index 2 sets the text and
        // redraws.
        if (index < (imageLoaders.size()-1)) {
            imageLoaders.get(index+1).loadInto(markdownView, spannable, imageLoaders, index+1);
        } else {
            // The argument is a SpannableStringBuilder, so this resolves to TextView's
            // setText(CharSequence), not the markdown-parsing setText(String); the view then picks
            // up the swapped spans.
            markdownView.setText(spannable);
            markdownView.postInvalidate();
        }
    }

    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) {
    }

}
