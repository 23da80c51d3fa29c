/*
 * Wraps Picasso requests in a small builder. The setters record options in fields, and into()
 * turns them into a request on Http.mPicasso, with one retry on failure unless the policy was
 * offline. download() sizes an ImageNode's URL through ImageOptimizer and chooses by mode:
 * immediate or clickable nodes load normally, while others load only from cache, show a tinted
 * download placeholder and fetch from the network on tap. On success the placeholder's background,
 * padding and tint are cleared. The Target callbacks are empty because the request goes straight
 * into the ImageView.
 */
package nu.bi.coreapp;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.ImageViewCompat;
import android.view.View;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

import java.util.HashMap;

import nu.bi.binuproxy.ImageOptimizer;
import nu.bi.binuproxy.http.Http;
import nu.bi.coreapp.layoutnodes.ImageNode;

public class ImageLoader implements Target {
    public String url;
    public int placeholderRes;
    public Object tag;
    public int resizeWidth;
    public int resizeHeight;
    public NetworkPolicy networkPolicy;
    public boolean centerCrop;
    public boolean centerInside;
    public ImageView imageView;

    /**
     * Returns a fresh instance holding only the URL. Options already set on the receiver are not
     * carried over, so load must come first in a chain.
     */
    public ImageLoader load(String url) {
        ImageLoader instance = new ImageLoader();
        instance.url = url;
        return instance;
    }

    public void download(final ImageView imageView, ImageNode imageNode, int maxWidth, int maxHeight) {
        final HashMap<String, Integer> dims = new HashMap<>();
        // optimize fills dims with "dw" and "dh" while it builds the URL. Both keys must be
        // present because they are unboxed to int just below.
        final String optimizedUrl = ImageOptimizer.optimize(maxWidth, maxHeight, imageNode.getUrl(), null, imageNode.getBinuImgOpt(), dims);
        // Sets this loader's own size from dims, which the new loader copies below; negative
        // values become 0.
        resize(dims.get("dw"), dims.get("dh"));
        // The tag set on this instance before download is passed on to the new loader, so callers
        // must set the tag first.
        ImageLoader loader = new ImageLoader().load(optimizedUrl).tag(tag);
        if (resizeWidth != 0 || resizeHeight != 0) {
            loader.resize(resizeWidth, resizeHeight);
        }
        if (centerCrop) {
            loader.fit();
        }
        if (centerInside) {
            loader.centerInside();
        }
        // placeholder depending on "mode"
        if (ImageNode.mModeMap.get(imageNode.getMode()) == ImageNode.Mode.IMMEDIATE || imageNode.getClickUrl() != null) {
            loader.placeholder(R.drawable.no_image);
        } else {
            imageView.setBackground(new ColorDrawable(Color.parseColor("#f6f6f6")));
            // The grey background, padding and light tint frame the download icon; onSuccess in
            // into() resets all three once a real image arrives.
            imageView.setPadding(30,50,30,50);
            // A single entry with an empty state set matches every state, so the tint applies in
            // all states.
            int[][] states = new int[][] { new int[0] };
            int[] tintColors = new int[] { 0xFFE0E0E0 };
            ColorStateList tintList = new ColorStateList(states, tintColors);
            ImageViewCompat.setImageTintList(imageView, tintList);
            // OFFLINE serves only cached bytes. Because the policy is OFFLINE, a failure does not
            // trigger the retry in into(), so the download icon stays until the view is tapped.
            loader.networkPolicy(NetworkPolicy.OFFLINE).placeholder(R.drawable.ic_file_download_black_24dp).fit().centerInside();
            imageView.setClickable(true);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tap builds a new loader with no network policy, so the image may come
                    // from the network, and a failure there can retry once.
                    ImageLoader loader = new ImageLoader().load(optimizedUrl)
                            .placeholder(R.drawable.no_image)
                            .resize(dims.get("dw"), dims.get("dh"))
                            .tag(tag);
                    loader.into(imageView);
                }
            });
        }
        loader.into(imageView);
    }

    public ImageLoader placeholder(int placeholderResId) {
        this.placeholderRes = placeholderResId;
        return this;
    }

    public ImageLoader tag(Object tag) {
        this.tag = tag;
        return this;
    }

    public ImageLoader priority(Picasso.Priority priority) {
        return this;
    }

    public ImageLoader resize(int width, int height) {
        // Negative sizes clamp to 0, which into() treats as no resize.
        this.resizeWidth = Math.max(0, width);
        this.resizeHeight = Math.max(0, height);
        return this;
    }

    public ImageLoader centerInside() {
        this.centerInside = true;
        return this;
    }

    public ImageLoader fit() {
        this.centerCrop = true;
        return this;
    }

    /**
     * Only the first policy is stored.
     */
    public ImageLoader networkPolicy(NetworkPolicy networkPolicy, NetworkPolicy ... additional) {
        this.networkPolicy = networkPolicy;
        return this;
    }

    public void into(final ImageView imageView) {
        this.imageView = imageView;
        // A global flag shared through Http: it is false for each first attempt and set true only
        // just before the retry in onError.
        Http.IMAGE_REQUEST_RESEND = false;
        RequestCreator requestCreator = Http.mPicasso.load(url);
        if (placeholderRes != 0) {
            requestCreator.placeholder(placeholderRes);
        }
        if (tag != null) {
            requestCreator.tag(tag);
        }
        if (resizeWidth > 0 || resizeHeight > 0) {
            // A height of 0 makes Picasso keep the aspect ratio; for example, width 300 on a
            // 600x400 source gives 300x200.
            requestCreator.resize(resizeWidth, 0);
        }
        if (networkPolicy != null) {
            requestCreator.networkPolicy(networkPolicy);
        }
        requestCreator.into(imageView, new Callback() {
            @Override
            public void onSuccess() {
                imageView.setBackground(new ColorDrawable(Color.TRANSPARENT));
                imageView.setPadding(0, 0, 0, 0);
                ImageViewCompat.setImageTintList(imageView, null);
            }
            @Override
            public void onError(Exception e) {
                e.printStackTrace();
                // Offline requests do not retry, so a cache miss keeps the placeholder. Other
                // failures retry once; the retry has no callback, so it does not chain further
                // retries.
                if (ImageLoader.this.networkPolicy != NetworkPolicy.OFFLINE) {
                    Http.IMAGE_REQUEST_RESEND = true;
                    RequestCreator requestCreator = Http.mPicasso.load(ImageLoader.this.url).placeholder(R.drawable.no_image);
                    // Retry passes both dimensions, unlike the first request which scales by width
                    // alone; with no size set it loads at the image's own size.
                    if (ImageLoader.this.resizeWidth > 0 || ImageLoader.this.resizeHeight > 0) {
                        requestCreator.resize(ImageLoader.this.resizeWidth, ImageLoader.this.resizeHeight);
                    }
                    requestCreator.into(ImageLoader.this.imageView);
                }
            }
        });
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
    }

    @Override
    public void onBitmapFailed(Exception e, Drawable errorDrawable) {
    }

    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) {
    }

    public static void setIndicatorsEnabled(boolean yesNo) {
        Http.mPicasso.setIndicatorsEnabled(yesNo);
    }

    /**
     * These static helpers act on the shared Picasso instance, so pausing a tag affects every
     * request carrying that tag, whichever loader made it.
     */
    public static void pauseTag(Object tag) {
        Http.mPicasso.pauseTag(tag);
    }

    public static void resumeTag(Object tag) {
        Http.mPicasso.resumeTag(tag);
    }
}
