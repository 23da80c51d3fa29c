/*
 * Enumerates the app's menu actions, each with a numeric menu id, a display title and a primary
 * and an alternate icon resource; only BOOKMARK also carries a link and the name of the
 * SharedPreferences store that MenuActionUtil keeps bookmarks in, while getName maps a menu item
 * id back to its constant.
 */
package nu.bi.coreapp;

/** types of menu actions */
public enum MenuAction
{

	SHARE(9, "Share App", R.drawable.ic_share_black_24dp, R.drawable.ic_share_black_24dp, null, null),
	ABOUT(8, "About", R.drawable.ic_info_black_24dp, R.drawable.ic_info_outline_black_24dp, null, null),
	USAGE(7, "Data Usage", R.drawable.ic_data_usage_black_24dp, R.drawable.ic_data_usage_black_24dp, null, null),
	SIGNIN(6, "Sign In", R.drawable.ic_account_circle_black_24dp, R.drawable.ic_account_circle_black_24dp, null, null),
	CONFIG(5, "Developer Menu", R.drawable.ic_settings_black_24dp, R.drawable.ic_settings_black_24dp, null, null),
	RATE(4, "Rate App", R.drawable.ic_star_black_24dp, R.drawable.ic_star_black_24dp, null, null),
	FEEDBACK(3, "Feedback", R.drawable.ic_feedback_black_24dp, R.drawable.ic_feedback_black_24dp, null, null),
	BOOKMARK(2, "Bookmarks", R.drawable.ic_bookmark_black_24dp, R.drawable.ic_bookmark_border_black_24dp, "content://bookmark", "bookmarkDb"),
	SHARE_D(1, "Share Document", R.drawable.ic_share_black_24dp, R.drawable.ic_share_black_24dp, null, null),
	/**
	 * Fallback that getName returns for any id no other constant uses; it has no title and -1 for
	 * both icons.
	 */
	UNKNOWN(0, null, -1, -1, null, null);

	public static final int GROUP_ID = Integer.MAX_VALUE-1;
	public static final int MAX_ID = 32;
	public static final int LAST_ITEM_SEQ = 33;

	public final String title;
	public final int id;
	public final int iconRes;
	public final int iconResAlt;
	public final String link;
	public final String store;

	MenuAction(int id, String title, int iconRes, int iconResAlt, String link, String store)
	{
		this.id = id;
		this.title = title;
		this.iconRes = iconRes;
		this.iconResAlt = iconResAlt;
		this.link = link;
		this.store = store;
	}

	/**
	 * Linear scan over values() comparing id, e.g. getName(2) returns BOOKMARK and getName(42)
	 * returns UNKNOWN, so callers never receive null.
	 */
	public static MenuAction getName(int id)
	{
		for(MenuAction m : values()) {
			if(m.id == id)
				return m;
		}
		return UNKNOWN;
	}

	public int getIconRes() {
		return iconRes;
	}

	public int getIconResAlt() {
		return iconResAlt;
	}

	public int getId() {
		return id;
	}

	public String getLink() {
		return link;
	}

	public String getStore() {
		return store;
	}

	public String getTitle() {
		return title;
	}
}
