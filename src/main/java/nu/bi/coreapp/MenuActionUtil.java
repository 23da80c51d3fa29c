/*
 * Turns menu selections into actions: dialogs for about text, traffic statistics and a developer
 * settings panel, a store rating link, a toggleable bookmark item, a document share item, and a
 * logcat export sent through an e-mail chooser. Each entry point is a static method taking the
 * current Context, and several cast it to an activity type, so those must be called with an
 * activity. Settings live in SharedPreferences: the developer panel uses the "MainActivity" file
 * and bookmarks use the store named by MenuAction.BOOKMARK. Exporting the log may first request
 * storage permissions, and onRequestPermissionsResult then resumes the export for request code 0.
 */
package nu.bi.coreapp;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import nu.bi.binuproxy.BinuProxy;
import nu.bi.binuproxy.http.Http;
import nu.bi.binuproxy.session.SessionManager;
import nu.bi.coreapp.layoutnodes.BookmarkNode;
import nu.bi.coreapp.layoutnodes.ShareIntentNode;
import nu.bi.coreapp.styles.MarkdownStyle;
import nu.bi.coreapp.styles.Stylesheet;

/** utility to create actions form menu items */
public class MenuActionUtil
{

	public static void mi_about(final Context context, MenuItem item, String content, String page)
	{
		// Shows content, rendered as Markdown with the "message" style, in a dialog titled with
		// the selected item's title.
		ViewGroup groot = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.mi_message, null);
		// title
		TextView mi_title = (TextView) groot.findViewById(R.id.mi_title);
		mi_title.setText(item.getTitle());
		// message
		MarkdownView mi_text = (MarkdownView) groot.findViewById(R.id.mi_text);
		// A scrolling movement method lets text longer than the view scroll inside it.
		mi_text.setMovementMethod(new ScrollingMovementMethod());
		mi_text.setStyle((MarkdownStyle) Stylesheet.getStyle("md", "message", null));
		mi_text.getStyle().apply(mi_text);
		mi_text.setText(content);

		Util.createDialog(context, groot, null, true).show();
	}

	/** server configurations */
	public static void mi_serverConfigs(final Context context)
	{
		// Does nothing unless the developer menu is enabled in the app config.
		if(!Constants.mConfig.mUseDevMenu)
			return;
		ViewGroup groot = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.server_configs, null);
		// title
		TextView mi_title = (TextView) groot.findViewById(R.id.mi_title);
		mi_title.setText(MenuAction.CONFIG.getTitle());
		// preferences
		final SharedPreferences prefs = context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
		// Current values come from the "MainActivity" preferences; the start URL falls back to the
		// startUrl string resource, and the flags default to images shown, cache indicator off,
		// first run on and always-free off.
		final String startUrl = prefs.getString("sc_starturl", context.getResources().getString(R.string.startUrl));
		boolean showImage =  prefs.getBoolean("sc_showimage", true);
		boolean imageCacheIndicator =  prefs.getBoolean("sc_imagecacheindicator", false);
		boolean firstRun =  prefs.getBoolean("sc_firstrun", true);
		boolean alwaysFree = prefs.getBoolean("always_free", false);
		// views
		TextView scProxy = (TextView) groot.findViewById(R.id.sc_proxy);
		final EditText scStartUrl = (EditText) groot.findViewById(R.id.sc_starturl);
		final Switch scShowImage = (Switch) groot.findViewById(R.id.sc_showImageState);
		final Switch scImageCacheIndicator = (Switch) groot.findViewById(R.id.sc_imageCacheIndicator);
		TextView scDeviceId = (TextView) groot.findViewById(R.id.sc_did);
		TextView scBinuAppId = (TextView) groot.findViewById(R.id.sc_app);
		Button scBuildConfig = (Button) groot.findViewById(R.id.sc_build);
		final CheckBox scFirstRun = (CheckBox) groot.findViewById(R.id.sc_welcome_state);
		final CheckBox scAlwaysFree = (CheckBox) groot.findViewById(R.id.sc_always_free_state);
		// deployment server interactions
		scProxy.setText(context.getString(R.string.dlg_sc_proxy_prompt, BinuProxy.getSettings().mDeployment.name()));
		scStartUrl.setText(startUrl);
		scShowImage.setChecked(showImage);
		scImageCacheIndicator.setChecked(imageCacheIndicator);
		// binuproxy config
		scBinuAppId.setText(String.format("binuId=%s  %s\nrev=%s (%s)", BinuProxy.getBinuAppId(), BuildConfig.LIBRARY_PACKAGE_NAME, BuildConfig.VERSION_TAG, BinuProxy.getVersion()));
		scDeviceId.setText(SessionManager.getDeviceId());
		// The build id comes from an integer resource and the build timestamp is formatted in the
		// device's time zone as yyyy-MM-dd'T'HH:mm:ss.
		scBuildConfig.setText(String.format(Locale.US, "id=%d  date=%s", context.getResources().getInteger(R.integer.build_id), new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(new Date(BuildConfig.BUILD_TIMESTAMP))));
		scAlwaysFree.setChecked(alwaysFree);
		scBuildConfig.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// The raw build_config text loses one leading and one trailing double quote and
				// every backslash before it is pretty-printed as JSON, so an escaped form such as
				// "{\"a\":1}" becomes {"a":1}.
				String buildConfig = Util.jsonPrint(Util.readRawFile(context, R.raw.build_config).replaceAll("^\"|\"$|\\\\", ""));
				AlertDialog.Builder alert = new AlertDialog.Builder(context);
				alert.setTitle("Build Config").setCancelable(false).setMessage(buildConfig).setPositiveButton(R.string.button_ok, null);
				final AlertDialog dialog = alert.create();
				dialog.show();
				// The message view is looked up after show(), once the dialog's views exist, to
				// shrink its text to 12sp.
				TextView tv = (TextView) dialog.findViewById(android.R.id.message);
				tv.setTextSize(12);
			}
		});
		// first run info
		scFirstRun.setChecked(firstRun);
		// clear image cache
		((Button) groot.findViewById(R.id.sc_clearCache)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Http.clearCache();
				Toast.makeText(context, "cache cleared", Toast.LENGTH_SHORT).show();
			}
		});
		//  send log
		((Button) groot.findViewById(R.id.sc_sendLog)).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M
						&& (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
							!= PackageManager.PERMISSION_GRANTED)
						|| (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
							!= PackageManager.PERMISSION_GRANTED)) {
					// Asks for both storage permissions with request code 0; the result arrives in
					// onRequestPermissionsResult, which calls sendLog for that code, and the cast
					// needs context to be a BinuActivity.
					ActivityCompat.requestPermissions((BinuActivity)context, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
				} else
					sendLog(context);
			} // onClick
		});
		// confirm
		DialogInterface.OnClickListener dlgClick = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int button)
			{
				// Cancel returns before anything is applied; Set saves all five values and pushes
				// always-free to the proxy settings; any other button skips saving but still falls
				// through to apply the image flags below.
				switch(button) {
					case DialogInterface.BUTTON_NEGATIVE:
						return;
					case DialogInterface.BUTTON_POSITIVE:
						prefs.edit()
								.putString("sc_starturl", scStartUrl.getText().toString())
								.putBoolean("sc_showimage", scShowImage.isChecked())
								.putBoolean("sc_imagecacheindicator", scImageCacheIndicator.isChecked())
								.putBoolean("sc_firstrun", scFirstRun.isChecked())
								.putBoolean("always_free", scAlwaysFree.isChecked())
								.apply();
						BinuProxy.getSettings().setAlwaysFree(scAlwaysFree.isChecked());
						break;
					default:
						break;
				}
				// Reached after Set and after any button other than Cancel; applies the two switch
				// states to the running Util and ImageLoader settings.
				Util.setShowImage(scShowImage.isChecked());
				ImageLoader.setIndicatorsEnabled(scImageCacheIndicator.isChecked());
			}
		};
		Util.showDialog(context, groot, null, context.getString(R.string.button_set), context.getString(R.string.button_cancel), null, true, dlgClick);
	}

	public static void mi_rateAppDlg(final Context context) {
		ViewGroup groot = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.mi_message, null);
		TextView mi_title = (TextView) groot.findViewById(R.id.mi_title);
	}

	public static void mi_rateApp(Context context) {
		Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
		try {
			// start play market 
			context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
			// The rated_app flag is written only after startActivity returns without throwing;
			// when no app handles the URI, ActivityNotFoundException shows an error toast and the
			// flag stays unset.
			context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE)
					.edit().putBoolean("rated_app", true).apply();
		} catch(ActivityNotFoundException anfe) {
			Toast.makeText(context, context.getString(R.string.err_rateApp), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * manage bookmarks in local menu
	 *
	 * @param context   activity
	 * @param menu      menu
	 * @param bookmark null for deletion, new or existing Node for addition
	 */
	public static void mi_bookmark_create(final Context context, Menu menu, final BookmarkNode bookmark)
	{
		final int bookmarkMenuId = MenuAction.BOOKMARK.getId();
		// if bookmark node is unknown
		if(bookmark == null) {
			// A null bookmark removes the bookmark item from the menu.
			menu.removeItem(bookmarkMenuId);

		} else {
			// format url with expiration tag - https://..../bookmark{?}&binuTag=n
			String bookmarkClk = bookmark.getClickUrl();
			Uri uri = Uri.parse(bookmarkClk).normalizeScheme();
			String query = uri.getQuery();
			if(query == null || !query.contains("binuTag")) {
				bookmarkClk += (uri.getQuery() == null ? "?" : "&") + "binuTag=" + bookmark.getValidDays();
			}
			boolean isBookmarked;
			final String bookmarkUrl = bookmarkClk;
			// Bookmarks are kept one key per tagged URL in the store named by MenuAction.BOOKMARK,
			// so whether the key exists decides between the filled and the outline icon.
			final SharedPreferences prefs = context.getSharedPreferences(MenuAction.BOOKMARK.getStore(), Context.MODE_PRIVATE);
			if(prefs.contains(bookmarkUrl))
				isBookmarked = true;
		    else
				isBookmarked = false;

			MenuItem item_bm = menu.findItem(bookmarkMenuId);
			if(item_bm == null) {
				// The item is created only when the menu lacks it, with order 31 and always shown
				// as an action; an existing item keeps its icon and listener.
				item_bm = menu.add(0, bookmarkMenuId, 31, "Bookmark");
				item_bm.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item_bm.setIcon(Util.tintIcon(context, isBookmarked ? MenuAction.BOOKMARK.getIconRes() : MenuAction.BOOKMARK.getIconResAlt(), Constants.mConfig.mAppIconTintColor));
				item_bm.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item_bm)
					{
						// isBookmarked is the state captured when the item was created; each
						// successful toggle invalidates the options menu so it is rebuilt.
						if(isBookmarked) // if current document is already bookmarked
						{
							// commit() writes synchronously, so the store already reflects the
							// removal when the menu is invalidated.
							prefs.edit().remove(bookmarkUrl).commit();
							item_bm.setIcon(Util.tintIcon(context, MenuAction.BOOKMARK.getIconResAlt(), Constants.mConfig.mAppIconTintColor));
							((AppCompatActivity) context).invalidateOptionsMenu();
						} else {
							// local bookmark limit
							if(prefs.getAll().size() >= Constants.mConfig.mBookmarkLimit) {
								// The limit counts every key in the bookmark store; at or above
								// mBookmarkLimit nothing is added and a toast shows the limit.
								Toast.makeText(context, String.format(Locale.US, "%s (%d)", context.getString(R.string.bookmark_limit_exceeded), Constants.mConfig.mBookmarkLimit), Toast.LENGTH_SHORT).show();

							} else { // add bookmark

								// The thumbnail URL, title and valid days are saved as a string
								// set of key=value entries under the tagged URL.
								Set<String> values = new HashSet<>();
								values.add("thumbUrl=" + bookmark.getThumbURL());
								values.add("title=" + bookmark.getTitle());
								values.add("days=" + bookmark.getValidDays());
								prefs.edit().putStringSet(bookmarkUrl, values).commit();
								item_bm.setIcon(Util.tintIcon(context, MenuAction.BOOKMARK.getIconRes(), Constants.mConfig.mAppIconTintColor));
								((AppCompatActivity) context).invalidateOptionsMenu();
							}
						}
						return true;
					}
				});
			}
		}// if bookmark node unknown
	}

	public static void mi_trafficStats(final Context context, MenuItem item, int uid) {
		// Received and sent byte counters for the uid are each truncated to KB before summing,
		// e.g. 3,145,728 received and 1,048,576 sent give 3072 + 1024 = 4096 KB, shown as 4.00
		// MBytes.
		long download = TrafficStats.getUidRxBytes(uid) / 1024;
		long upload = TrafficStats.getUidTxBytes(uid) / 1024;
		float dataUsage = download + upload;
		long elapsedRealtime = SystemClock.elapsedRealtime();
		// Boot time is the wall clock minus the milliseconds since boot, the same period the
		// TrafficStats counters cover.
		long bootTime = System.currentTimeMillis() - elapsedRealtime;
		String bootTime_f = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.US).format(new Date(bootTime));

		// Uptime is split with integer division, e.g. 90,061,000 ms gives 1 day, 25 % 24 = 1 hour
		// and 1501 % 60 = 1 minute.
		long days = elapsedRealtime / (24 * 60 * 60 * 1000);
		long hours = (elapsedRealtime / (60 * 60 * 1000)) % 24;
		long minutes = (elapsedRealtime / (60 * 1000)) % 60;

		List<String> appMessages = new ArrayList<String>();
		appMessages.add(String.format(Locale.US, "Data Usage: %.2f MBytes\nSince: %s\n(%dd %dh %dm)",
				dataUsage / 1024.0f, bootTime_f, days, hours, minutes));
		appMessages.add(String.format(Locale.US, context.getString(R.string.label) + " Ver. %s\nRev. %s (%s) Build: %d",
				BuildConfig.VERSION_NAME, BuildConfig.VERSION_TAG, BinuProxy.getVersion(), context.getResources().getInteger(R.integer.build_id)));

		ViewGroup groot = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.traffic_stats, null);
		((TextView) groot.findViewById(R.id.mi_title)).setText(item.getTitle());
		ListView ts_list = (ListView) groot.findViewById(R.id.ts_list);
		ts_list.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, appMessages));

		Util.createDialog(context, groot, null, true).show();
	}

	/**
	 * Builds the share intent from the document meta data
	 * @param context   context used to start sharing when item is null
	 * @param item      item that gets the intent, or null to share immediately
	 * @param shareNode doc meta data
	 */
	public static void mi_share(final Context context, MenuItem item, ShareIntentNode shareNode) {
		// A null node means nothing to share, so no intent is attached or started.
		if(shareNode == null)
			return;
		Intent shareIntent = new Intent(shareNode.getAction());
		// NEW_TASK lets the intent start from a non-activity context, and CLEAR_TASK clears the
		// task it starts in first.
		shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		shareIntent.setType("text/plain");
		HashMap<String, String> extras = shareNode.getExtras();
		// Every extra in the node's map is copied as a String extra under its own key.
		for(String extra : extras.keySet()) {
			shareIntent.putExtra(extra, extras.get(extra));
		}
		// With an item, the intent is attached to it and launched by the framework when the item
		// is selected and not handled otherwise; without an item, context must be non-null because
		// sharing starts at once.
		if(item != null) {
			item.setIntent(shareIntent);
		} else {
			context.startActivity(shareIntent);
		}
	}

	/**
	 * Add document sharing to menu.
	 *
	 * @param menu  menu
	 * @param shareNode doc meta data, null removes document sharing
	 */
	public static void mi_share(final Context context, Menu menu, final ShareIntentNode shareNode) {
		final int share_docItemId = MenuAction.SHARE_D.getId();

		// if doc meta data not available
		if(shareNode == null) {
			// A null node removes the share-document item.
			menu.removeItem(share_docItemId);

		} else { // doc meta data available

			// set up share document item
			MenuItem menuItem_share = menu.findItem(share_docItemId);
			if(menuItem_share == null) {
				// Added once with order 32 and the node's title, shown as an action only if there
				// is room.
				menuItem_share = menu.add(0, share_docItemId, 32, shareNode.getTitle());
				menuItem_share.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				menuItem_share.setIcon(Util.tintIcon(context, MenuAction.SHARE_D.getIconRes(), Constants.mConfig.mAppIconTintColor));
			}

			// Context can be null here because a non-null item makes the other overload attach the
			// intent instead of starting it; the intent is replaced on every call, even for an
			// existing item.
			mi_share(null, menuItem_share, shareNode);

		} // if doc meta data available
	}

	/** request permission handler */
	public static void onRequestPermissionsResult(Context context, int requestCode, String[] permissions, int[] grantResults)
	{
		// Request code 0 is the code the send-log button uses; sendLog is called for it without
		// reading grantResults.
		if(requestCode == 0) {
			sendLog(context);
		}
	}

	/**
	 * get log from logcat and send it by e-mail.
	 */
	public static void sendLog(Context context)
	{
		String log = "";

		InputStreamReader isRead = null;

		try {
			String cmd;
			Process process = null;

			// Collects the dumped logcat output, filtered by the package name, into one string.
			cmd = "logcat -d -v time | grep " + context.getPackageName();
			process = Runtime.getRuntime().exec(cmd);
			isRead = new InputStreamReader(process.getInputStream());

			// Output is drained in chunks of up to 10000 chars until read returns -1 at end of
			// stream.
			char[] buffer = new char[10000];
			int count = 0;
			while((count = isRead.read(buffer, 0, buffer.length)) != -1) {
				log += String.copyValueOf(buffer, 0, count);
			}
			isRead.close();
		} catch(IOException e) {
			// On a read failure the reader is closed quietly, and whatever text was read so far,
			// possibly none, is still written and sent.
			if(isRead != null) {
				try {
					isRead.close();
				} catch(IOException ex) {
				}
			}
			e.printStackTrace();
		}

		// The log goes to <package>.txt in the public Downloads directory, and append=false
		// overwrites any earlier export.
		File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), context.getPackageName() + ".txt");
		try {
			file.createNewFile();
			try (FileOutputStream fos = new FileOutputStream(file, false)) {
				fos.write(log.getBytes());
				fos.flush();
			}

			Intent emailIntent = new Intent(Intent.ACTION_SEND);
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Log");
			emailIntent.putExtra(Intent.EXTRA_TEXT, "Captured from Logcat");
			// The FileProvider authority is the application package plus ".nu.bi.provider"; the
			// read-grant flag lets the chosen mail app open the content URI.
			Uri u = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() +".nu.bi.provider", file);
			emailIntent.putExtra(Intent.EXTRA_STREAM, u);
			emailIntent.setType("message/rfc822");
			emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			context.startActivity(Intent.createChooser(emailIntent, "Choose an Email client:"));
		} catch(java.lang.Exception e) {
			e.printStackTrace();
		}
	}
}
