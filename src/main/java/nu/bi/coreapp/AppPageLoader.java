/*
 * Fetches the app page for a BinuActivity and turns the reply into its app screen, or ends the
 * activity on error. On success the body is parsed by TreeBuilder into a TagNode tree whose root
 * must be an APP tag. BinuActivity.loadAppNode then builds appNode from it and the splash view is
 * removed. After that, either the dialogs, drawer and title are set up at once or, when a
 * stylesheet must first be fetched, that work is handed to an AppStyleCallback. A server error
 * shows a dialog whose ExitOnClickListener finishes the activity, and a network problem shows a
 * toast and finishes it.
 */
package nu.bi.coreapp;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import nu.bi.binuproxy.http.HttpBinuGet;
import nu.bi.binuproxy.session.SessionManager;
import nu.bi.coreapp.layoutnodes.DialogNode;
import nu.bi.coreapp.layoutnodes.ShareIntentNode;
import nu.bi.coreapp.layoutnodes.StylesheetNode;
import nu.bi.coreapp.treebuilder.TagNode;
import nu.bi.coreapp.treebuilder.TreeBuilder;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.xmlpull.v1.XmlPullParserException;

import retrofit2.Call;
import retrofit2.Response;

public class AppPageLoader extends HttpBinuGet {

    /**
     * Read by AppStyleCallback and ExitOnClickListener as well as here, so they act on the same
     * activity that started the load.
     */
    public final BinuActivity activity;
    public final Context context;
    /**
     * Saved instance state passed on to BinuActivity.initDrawer, which reads the stored menu item
     * position from it when it is not null.
     */
    public final Bundle bundle;

    public AppPageLoader(BinuActivity activity, String url, Context context, Bundle bundle) {
        super(url);
        this.activity = activity;
        this.context = context;
        this.bundle = bundle;
    }

    @Override
    public void onFailure(Call<ResponseBody> call, Response<ResponseBody> response) {
        BinuActivity.removeSplashView(activity);
        super.onFailure(call, response);

        final String url = call.request().url().toString();
        // Starts from the app config's error text, given the raw error_msg resource, and fills its
        // placeholders: for a response with code 404 and message "Not Found", [errcode] becomes
        // "404" and [errdesc] becomes "Not Found", while [url] and [domain] come from the request
        // URL.
        String errorDescription = SessionManager.getAppConfig().getErrorText(Util.readRawFile(context, R.raw.error_msg))
                .replace("[url]", url)
                .replace("[domain]", nu.bi.binuproxy.Util.getDomain(url))
                .replace("[errdesc]", response.message())
                .replace("[errcode]", Integer.toString(response.code()));

        Drawable icon = ContextCompat.getDrawable(context, android.R.drawable.ic_dialog_alert);
        // The dialog's click listener finishes the activity through this loader.
        Util.showInfoDialog(context, activity.getString(R.string.server_error), errorDescription, icon, new ExitOnClickListener(this));
    }


    @Override
    public void onNetworkingProblem(RequestBody req, Throwable err) {
        BinuActivity.removeSplashView(activity);
        super.onNetworkingProblem(req, err);

        Toast toast = Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.network_error), Toast.LENGTH_LONG);
        toast.show();
        // There is no page to show, so the activity closes right after the toast, which uses the
        // application context rather than the finishing activity.
        activity.finish();
    }


    @Override
    public void onSuccess(Response<ResponseBody> response, String responseBody) {
        TreeBuilder treeBuilder = new TreeBuilder();
        try {
            // An empty body is raised as an IOException so it takes the same path as a read error:
            // log, toast naming the exception, finish.
            if (responseBody.isEmpty()){
                throw new IOException("No Content");
            }
            TagNode appTag = (TagNode) treeBuilder.parseXML(new StringReader(responseBody));
            // A null tree or a root that is not an APP tag is raised as a ClassCastException,
            // which the second catch handles like a parse error.
            if (appTag == null || appTag.mLabel != TagNode.Label.APP) {
                throw new ClassCastException(appTag == null ? null : appTag.toString());
            }
            // This sets activity.appNode, which every following line reads, so it must come first.
            BinuActivity.loadAppNode(activity, appTag, mUrl);
            BinuActivity.removeSplashView(activity);
            final StylesheetNode stylesheet = activity.appNode.getStylesheet();
            final ArrayList<DialogNode> dialogNodes = activity.appNode.getDialogNodes();
            final ShareIntentNode shareIntent = activity.appNode.getShareIntent();

            // Setup goes on at once when a stylesheet is present with empty text, or when there is
            // no style URL; otherwise the style is fetched and AppStyleCallback.function runs the
            // same dialog, drawer, title and menu steps afterwards.
            if (stylesheet != null && stylesheet.getText().isEmpty() || activity.appNode.getStyleUrl() == null) {
                if (dialogNodes != null) {
                    for (DialogNode dialogNode : dialogNodes) {
                        dialogNode.execute(context, shareIntent);
                    }
                }
                BinuActivity.initDrawer(activity, bundle);
                final String title = activity.appNode.getTitle();
                activity.setTitle(title == null ? "" : title);
                // Rebuilds the options menu so onCreateOptionsMenu reads the new appNode's menu.
                activity.invalidateOptionsMenu();
            } else {
                activity.appNode.getStyle(new AppStyleCallback(this, dialogNodes, shareIntent));
            }

        } catch (IOException e) {
            Log.e("BinuActivity", "onSuccess: IOException " + mUrl, e);
            Toast toast = Toast.makeText(activity.getApplicationContext(), "Invalid App page " + e, Toast.LENGTH_LONG);
            toast.show();
            activity.finish();
        } catch (XmlPullParserException | ClassCastException e) {

            // Parse errors go to Util.printXMLPullError; a wrong root is logged with a leading
            // slice of the body of at most 100 characters.
            if (e instanceof XmlPullParserException) {
                Util.printXMLPullError((XmlPullParserException) e, mUrl);
            } else {
                Log.e("BinuActivity", "onSuccess: " + responseBody.substring(0, Math.min(100, responseBody.length() - 1)), e);
            }
            BinuActivity.removeSplashView(activity);
            Toast toast = Toast.makeText(activity.getApplicationContext(), "Invalid App page", Toast.LENGTH_SHORT);
            toast.show();
            // With the developer menu built in, MenuActionUtil.mi_serverConfigs is called instead
            // of finishing the activity.
            if (BinuActivity.getAppAttributes().includeDevMenu) {
                MenuActionUtil.mi_serverConfigs(context);
            } else {
                activity.finish();
            }
        }
    }
}
