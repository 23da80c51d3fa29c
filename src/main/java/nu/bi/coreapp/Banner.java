/*
 * Shows a status banner in the activity's app bar, with an icon plus a two-line title and subtitle
 * chosen from the network and free-data state. The static fields are shared by every caller. init
 * must run first, because it stores the context that update uses, reads whether the banner is
 * enabled, and looks up the bannerView that setVisibility touches. update picks the texts and
 * icon, and showBanner lays them out. When the banner is disabled, showBanner detaches the view
 * instead.
 */
package nu.bi.coreapp;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.design.widget.AppBarLayout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import nu.bi.binuproxy.BinuProxy;

public class Banner {

    /**
     * Looked up again from the app bar on every showBanner call; it is still assigned when the
     * banner is disabled, even though it is then removed from the bar.
     */
    public static RelativeLayout bannerView;
    /**
     * Set only by init, from the app attributes; it stays false when no attributes are available.
     */
    public static boolean bannerEnabled;
    /**
     * Stored by init and showBanner; update reads it, so update needs a prior init.
     */
    public static Context context;

    /**
     * The context must be a BinuActivity whose app bar holds the banner layout, or the cast and
     * lookups fail. A null title or subtitle falls back to the low-data strings. A null icon
     * leaves the current icon as it is.
     */
    public static void showBanner(Context context, Drawable icon, String title, String subtitle) {
        Banner.context = context;
        AppBarLayout actionbar = (AppBarLayout)(((BinuActivity) context).findViewById(R.id.appBar));
        bannerView = (RelativeLayout) actionbar.findViewById(R.id.banner);
        if (!bannerEnabled) {
            actionbar.removeView(bannerView);
            return; // not using the banner
        }
        TextView message = (TextView)bannerView.findViewById(R.id.banner_text);
        if (title == null)
            title = context.getString(R.string.banner_title_lowdata);
        if (subtitle == null)
            subtitle = context.getString(R.string.banner_subtitle_lowdata);
        String msg = title + "\n" + subtitle;
        SpannableString text = new SpannableString(msg);
        AbsoluteSizeSpan titleSize = new AbsoluteSizeSpan(Util.dpToPixel(14));
        // Span ranges are character offsets into msg. With title "Hi" and subtitle "Yo", msg is
        // "Hi\nYo", so the title span covers 0 to 2 and the subtitle span covers 3 to 5.
        text.setSpan(titleSize, 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new ForegroundColorSpan(Color.BLACK), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        AbsoluteSizeSpan subTitleSize = new AbsoluteSizeSpan(Util.dpToPixel(12));
        // The +1 skips the newline, so the subtitle span starts on the subtitle's first character.
        text.setSpan(subTitleSize, title.length() + 1, title.length() + 1 + subtitle.length(),
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new ForegroundColorSpan(Color.BLACK), title.length() + 1,
            title.length() + 1 + subtitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        message.setText(text);
        message.setGravity(Gravity.CENTER_VERTICAL);
        if (icon != null) {
            ImageView leftIcon = (ImageView)bannerView.findViewById(R.id.banner_icon);
            leftIcon.setBackground(icon);
        }
    }

    /**
     * Fills the banner with the default low-data texts and then hides it with GONE, so it stays
     * hidden until setVisibility is called.
     */
    public static void init(Context context) {
        Banner.context = context;
        BinuAppAttributes appAtts = BinuActivity.getAppAttributes();
        bannerEnabled = (appAtts == null) ? false : appAtts.showBanner;
        showBanner(Banner.context, null, null, null);
        bannerView.setVisibility(View.GONE);
    }

    public static void setVisibility(int visibility) {
        if (!bannerEnabled)
            return; // not using the banner

        bannerView.setVisibility(visibility);
    }

    /**
     * Maps the status pair to a banner. WIFI gets the free-data icon with Wi-Fi texts, OFFLINE
     * gets the low-data icon, and ONLINE picks the free-data or low-data texts by free status. Any
     * other combination leaves the banner unchanged. Enabling is not checked here, because
     * showBanner removes a disabled banner and returns.
     */
    public static void update() {
        BinuProxy.FreeStatus fs = Util.getFreeStatus();
        BinuProxy.NetStatus ns = Util.getNetStatus();
        if (ns == BinuProxy.NetStatus.WIFI) {
            showBanner(
                context,
                context.getResources().getDrawable(R.drawable.banner_icon_freedata),
                context.getString(R.string.banner_title_wifi),
                context.getString(R.string.banner_subtitle_wifi));
        } else if (ns == BinuProxy.NetStatus.OFFLINE) {
            showBanner(context,
                context.getResources().getDrawable(R.drawable.banner_icon_lowdata),
                context.getString(R.string.banner_title_offline),
                context.getString(R.string.banner_subtitle_offline));
        } else if (ns == BinuProxy.NetStatus.ONLINE) {
            if (fs == BinuProxy.FreeStatus.FREE) {
                    showBanner(context,
                        context.getResources().getDrawable(R.drawable.banner_icon_freedata),
                        context.getString(R.string.banner_title_freedata),
                        context.getString(R.string.banner_subtitle_freedata));
            } else if (fs == BinuProxy.FreeStatus.PAID || fs == BinuProxy.FreeStatus.UNKNOWN) {
                showBanner(
                    context,
                    context.getResources().getDrawable(R.drawable.banner_icon_lowdata),
                    context.getString(R.string.banner_title_lowdata),
                    context.getString(R.string.banner_subtitle_lowdata));
            }
        }
    }

}
