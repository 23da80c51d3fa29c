/*
 * Loads a remote image with Picasso, resized through ImageOptimizer to a 48dp square, and sets it
 * as a menu item's icon once the bitmap arrives.
 */
package nu.bi.coreapp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import nu.bi.binuproxy.ImageOptimizer;
import nu.bi.binuproxy.http.Http;

public class MenuItemIconLoader implements Target
{

	public static final int iconWidth = Util.dpToPixel(48);
	public static final int iconHeight = Util.dpToPixel(48);

	public MenuItem item;
	public Context context;
	public String url;

	public MenuItemIconLoader(Context context, MenuItem item, String url) {
		this.context = context;
		this.item = item;
		this.url = url;
	}

	public void loadIcon() {
		loadIcon(Picasso.Priority.LOW);
	}

	@Override
	public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
		Drawable d = new BitmapDrawable(context.getResources(), bitmap);
		item.setIcon(d);
	}

	/**
	 * A failed load or the preparing phase leaves the item's current icon unchanged.
	 */
	@Override
	public void onBitmapFailed(Exception e, Drawable errorDrawable) {
	}

	@Override
	public void onPrepareLoad(Drawable placeHolderDrawable) {
	}

	public void loadIcon(Picasso.Priority priority) {
		// Null or empty URLs start no request; the "menuItemIcon" tag lets these requests be
		// paused or cancelled together, and because Picasso holds targets weakly the caller must
		// keep this loader reachable until the load completes.
		if(this.url != null && !this.url.isEmpty()) {
			String preloadUrl = ImageOptimizer.optimize(iconWidth, iconHeight, this.url, null);
			Http.mPicasso.load(preloadUrl).noPlaceholder().tag("menuItemIcon").priority(priority).into(this);
		}
	}
}
