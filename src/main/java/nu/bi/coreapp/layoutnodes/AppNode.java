/*
 * Builds the app-level configuration node from the root tag of a layout document. The constructor
 * first reads attributes, resolving relative URLs against the base derived from the page URL, then
 * walks the direct children once and hands each recognised tag to its own node class. The
 * resulting nodes sit in public fields read through getters, and getStyle later fetches the
 * stylesheet named by styleUrl and feeds it to Stylesheet. The data-test URL and pending flag are
 * static, so they are shared by every instance and the most recently built node with a datatest
 * attribute sets the URL.
 */
package nu.bi.coreapp.layoutnodes;

import android.util.Log;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import nu.bi.binuproxy.http.HttpBinuGet;
import nu.bi.coreapp.Util;
import nu.bi.coreapp.styles.Stylesheet;
import nu.bi.coreapp.treebuilder.Attribute;
import nu.bi.coreapp.treebuilder.AttributeList;
import nu.bi.coreapp.treebuilder.TagNode;
import nu.bi.coreapp.treebuilder.TreeBuilder;
import nu.bi.coreapp.treebuilder.TreeNode;
import nu.bi.coreapp.treebuilder.TreeNodeType;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.xmlpull.v1.XmlPullParserException;

import retrofit2.Call;
import retrofit2.Response;

public class AppNode extends TagNode {

    public String title;
    public String logo;
    public String styleUrl;
    public DrawerNode drawer;
    public ArrayList<DialogNode> dialogNodes;
    public MarkdownNode markdown;
    public DocNode doc;
    public boolean showFree = false;
    public MenuNode menu;
    public String showFreeUrl;
    public boolean sendApps = false;

    /**
     * Static, unlike the other fields: executeDataTest reads these without an instance and clears
     * dataTestPending when it is set.
     */
    public static boolean dataTestPending;
    public static String dataTestUrl;
    /**
     * Keyed by bottom-nav id; the constructor keeps the first node seen for each id.
     */
    public Map<String, BottomNavNode> bottomNavs = new HashMap<>();
    /**
     * Keyed by platform, so a later analysis tag for the same platform replaces an earlier one;
     * unrecognised platforms all share the NONE key.
     */
    public Map<AnalysisNode.AnalyticPlatform, AnalysisNode> analysisNodes = new HashMap<>();

    public StylesheetNode stylesheet;
    public ShareIntentNode shareIntent;

    /**
     * Invoked by getStyle once the style request finishes, whether it succeeded or failed.
     */
    public interface Callback {
        void function();
    }

    public AppNode(TagNode node, String url) {
        super(node.getName());

        // Relative attribute values and most child nodes resolve against this base, while DocNode
        // below receives the full url.
        String baseUrl = Util.getBaseUrl(url);

        AttributeList attrList = node.getAttrList();
        if(attrList != null) {
            Iterator iter = attrList.getIterator();
            while(iter.hasNext()) {
                Attribute attr = (Attribute) iter.next();
                switch(attr.getName().toLowerCase()) {
                    case "title": {
                        title = attr.getValue();
                        break;
                    }
                    case "logo": {
                        logo = attr.getValue();
                        break;
                    }
                    case "styleurl": {
                        styleUrl = attr.getValue();
                        if(!TagNode.httpRegex.matcher(styleUrl).matches()) {
                            styleUrl = baseUrl + styleUrl;
                        }
                        break;
                    }
                    case "showfree": {
                        showFree = attr.getValue().equalsIgnoreCase("true");
                        break;
                    }
                    case "showfree_url": {
                        showFreeUrl = attr.getValue();
                        if(!TagNode.httpRegex.matcher(showFreeUrl).matches()) {
                            showFreeUrl = baseUrl + showFreeUrl;
                        }
                        break;
                    }
                    case "sendapps": {
                        sendApps = attr.getValue().equalsIgnoreCase("true");
                        break;
                    }
                    // Assigns the static field, so building another AppNode with a datatest
                    // attribute overwrites the URL for all instances.
                    case "datatest":{
                        dataTestUrl = attr.getValue();
                        if (!httpRegex.matcher(dataTestUrl).matches()) {
                            dataTestUrl = baseUrl + dataTestUrl;
                        }
                        break;
                    }
                }
            }
        }

        // Only direct children are visited; for single-valued parts such as doc, markdown, menu,
        // drawer, share and style the first matching tag wins and later duplicates are ignored.
        TreeNode child = node.getChild();
        while(child != null) {
            if(child.getType() == TreeNodeType.TAG) {
                TagNode tagNode = (TagNode) child;
                switch (tagNode.mLabel) {
                    case DOC:
                        if (doc == null) {
                            doc = new DocNode(tagNode, url);
                        }
                        break;
                    case MD:
                        if (markdown == null) {
                            markdown = new MarkdownNode(tagNode, baseUrl);
                        }
                        break;
                    case MENU:
                        if (menu == null) {
                            menu = new MenuNode(tagNode, baseUrl);
                        }
                        break;
                    case ANALYSIS:
                        AnalysisNode analysisNode = new AnalysisNode(tagNode, baseUrl);
                        analysisNodes.put(analysisNode.getPlatform(), analysisNode);
                        break;
                    case BOTTOM_NAV:
                        BottomNavNode bottomNavNode = new BottomNavNode(tagNode, baseUrl);
                        if(!bottomNavs.containsKey(bottomNavNode.getId())) {
                            bottomNavs.put(bottomNavNode.getId(), bottomNavNode);
                        }
                        break;
                    case DRAWER:
                        if (drawer == null) {
                            drawer = new DrawerNode(tagNode, baseUrl);
                        }
                        break;
                    case DIALOG:
                        // Dialogs accumulate in document order; the list is created lazily, so
                        // getDialogNodes returns null when the layout has none.
                        if(dialogNodes == null) {
                            dialogNodes = new ArrayList<>();
                        }
                        dialogNodes.add(new DialogNode(tagNode));
                        break;
                    case SHARE:
                        if (shareIntent == null) {
                            shareIntent = new ShareIntentNode(tagNode);
                        }
                        break;
                    case STYLE:
                        if(stylesheet == null) {
                            stylesheet = new StylesheetNode(tagNode, baseUrl);
                        }
                        break;
                    default:
                        break;
                }
            }
            child = child.getSibling();
        }
    }

    public String getTitle() {
        return title;
    }

    public String getStyleUrl() { return styleUrl; }

    public StylesheetNode getStylesheet() { return stylesheet; }

    /**
     * Requests styleUrl with headers that ask caches not to serve a stored copy. Every outcome,
     * including an empty body, ends by calling listener when it is non-null, so callers can chain
     * work after the style step without a separate error path.
     */
    public void getStyle(final Callback listener){
        Map extraHeaders = new HashMap();
        extraHeaders.put("Cache-Control", "no-cache, no-store, must-revalidate");
        new HttpBinuGet(styleUrl, extraHeaders) {
            @Override
            public void onSuccess(Response<ResponseBody> response, String body) {
            if(body != null && !body.isEmpty()){
            // An XML body whose root is a style tag has its first child's text parsed as the
            // stylesheet; a body that fails XML parsing is treated as raw stylesheet text, so both
            // wrapped and bare formats are accepted.
            TreeBuilder treeBuilder = new TreeBuilder();
                try {
                    TagNode rootNode = (TagNode) treeBuilder.parseXML(new StringReader(body));
                    // A well-formed XML body with any other root, or a style tag with no child,
                    // leaves the stylesheet untouched.
                    if(rootNode != null && rootNode.mLabel == TagNode.Label.STYLE && rootNode.getChild() != null) {
                        Stylesheet.parseStyleSheet(rootNode.getChild().toString());
                    }
                } catch (IOException ioe) {
                    Log.e("AppNode", "onSuccessMarkdown: IOException " + mUrl, ioe);
                } catch (XmlPullParserException xppe) {
                    Stylesheet.parseStyleSheet(body);
                }
            }
            if(listener != null){
                listener.function();
            }
            }
            @Override
            public void onNetworkingProblem(RequestBody req, Throwable t) {
                // The superclass handler runs first, then the listener, so the caller is not left
                // waiting on a failed request.
                super.onNetworkingProblem(req, t);

                if(listener != null) {
                    listener.function();
                }
            }
            @Override
            public void onFailure(Call<ResponseBody> call, Response<ResponseBody> response) {
                super.onFailure(call, response);

                if(listener != null){
                    listener.function();
                }
            }

        };
    }

    public String getLogo() {
        return logo;
    }

    public Map<String, BottomNavNode> getBottomNavs() {
        return bottomNavs;
    }

    /**
     * Bottom-nav tags without a bnid attribute are stored under BottomNavNode.DEFAULT, so that key
     * finds them; an unknown id gives null.
     */
    public BottomNavNode getBottomNav(String id) {
        return bottomNavs.get(id);
    }

    public int getBottomNavCount() {
        return bottomNavs.size();
    }

    public MenuNode getMenu() {
        return menu;
    }

    public Map<AnalysisNode.AnalyticPlatform, AnalysisNode> getAnalysisNodes() {
        return analysisNodes;
    }

    public DocNode getDoc() {
        return doc;
    }

    public ArrayList<DialogNode> getDialogNodes() { return dialogNodes; }

    public MarkdownNode getMarkdown() {
        return markdown;
    }

    public ShareIntentNode getShareIntent() {
        return shareIntent;
    }

    public boolean showFreeStatus() {
        return showFree;
    }

    public String getShowFreeUrl() { return showFreeUrl; }

    public boolean sendApps() { return sendApps; }

    public DrawerNode getDrawer() { return drawer; }

    public void setDrawer(DrawerNode drawer) { this.drawer = drawer; }

    /**
     * A drawer that exists but holds no entries counts as absent; hasMenu below applies the same
     * rule to the menu.
     */
    public boolean hasDrawer() {
        return drawer != null && !drawer.isEmpty();
    }

    public boolean hasMenu() { return menu != null && !menu.isEmpty(); }

    public static String getDataTestUrl() { return dataTestUrl; }

    /**
     * Acts at most once each time dataTestPending is set, clearing the flag whether or not
     * dataTestUrl is present.
     */
    public static void executeDataTest(Map<String, String> headers) {
        if (dataTestPending) {
            if (dataTestUrl != null) {
                new StringBuilder("executeDataTest: ").append(dataTestUrl).toString();
            }
            dataTestPending = false;
        }
    }

}
