/*
 * Tests build layout nodes from XML that TreeBuilder parses into a TagNode tree. The page URL
 * passed alongside is what relative hrefs, icons and style URLs resolve against. Inline style
 * blocks must merge into the Stylesheet that setUp initialises before each test, leaving the
 * defaults unchanged. imageOptimizer swaps the static BinuProxy.settings for a sandbox deployment
 * and restores it in finally, because other code reads that same static.
 */
package nu.bi.coreapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Color;

import java.io.StringReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import nu.bi.binuproxy.BinuProxy;
import nu.bi.binuproxy.Deployment;
import nu.bi.binuproxy.ImageOptimizer;
import nu.bi.binuproxy.ProxySettings;
import nu.bi.coreapp.layoutnodes.AppNode;
import nu.bi.coreapp.layoutnodes.BottomNavNode;
import nu.bi.coreapp.layoutnodes.CardNode;
import nu.bi.coreapp.layoutnodes.DocNode;
import nu.bi.coreapp.layoutnodes.DrawerNode;
import nu.bi.coreapp.layoutnodes.ItemNode;
import nu.bi.coreapp.layoutnodes.ListNode;
import nu.bi.coreapp.layoutnodes.MarkdownNode;
import nu.bi.coreapp.layoutnodes.MenuItemNode;
import nu.bi.coreapp.styles.MarkdownStyle;
import nu.bi.coreapp.styles.Stylesheet;
import nu.bi.coreapp.treebuilder.TagNode;
import nu.bi.coreapp.treebuilder.TreeBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Pages read into layout nodes, styles, image-server URLs and the installed apps report. */
@RunWith(RobolectricTestRunner.class)
public class CoreAppTest {
    private static final String BASE = "http://content.example/apps/";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Loading the default styles before each test gives page styles something to inherit from
        // and be compared with.
        Stylesheet.init(app);
    }

    private static TagNode parse(String xml) throws Exception {
        // The root element of the parsed XML, cast to TagNode.
        return (TagNode) new TreeBuilder().parseXML(new StringReader(xml));
    }

    // J3, J22, J23, J28: the app page's drawer, its default item, urls resolved against the page,
    // a markdown-only and a single-doc app, and a page's own style over the default stylesheet
    @Test
    public void appPage() throws Exception {
        // The page URL ends in app.xml?v=1, so s.css and the menu hrefs resolve under /apps/ and
        // the page's query is dropped.
        AppNode appNode = new AppNode(parse("<app title=\"Demo\" styleUrl=\"s.css\" sendapps=\"true\"><drawer>"
                + "<menuitem icon=\"i/home.png\" href=\"home.xml\">Home</menuitem>"
                + "<menuitem href=\"/list.xml?list_id=favs\" default=\"true\">List</menuitem>"
                + "<menuitem action=\"about\" msg=\"*hi*\"/></drawer>"
                + "<style>md red { color: #ff0000; padding: 3 }</style></app>"), BASE + "app.xml?v=1");
        assertEquals("Demo", appNode.getTitle());
        assertEquals(BASE + "s.css", appNode.getStyleUrl());
        assertTrue(appNode.sendApps());
        DrawerNode drawer = appNode.getDrawer();
        assertTrue(appNode.hasDrawer());
        // default="true" on the second menu item gives position 1, counted from zero.
        assertEquals(1, drawer.getDefaultMenuItemPosition());
        List<MenuItemNode> items = drawer.getMenuItems();
        assertEquals(BASE + "home.xml", items.get(0).getClickUrl());
        assertEquals(BASE + "i/home.png", items.get(0).getIconUrl());
        assertEquals("Home", items.get(0).getText());
        // A leading slash resolves against the host and keeps the href's own query.
        assertEquals("http://content.example/list.xml?list_id=favs", items.get(1).getClickUrl());
        assertEquals(MenuAction.ABOUT, items.get(2).getAction());
        // An about action without text still gets the title "About".
        assertEquals("About", items.get(2).getTitle());

        // The page's style adds a "red" md style: its color and padding are set, its font size is
        // taken from the default, and the default's color stays unchanged.
        MarkdownStyle red = (MarkdownStyle) Stylesheet.getStyle("md", "red", null);
        MarkdownStyle def = (MarkdownStyle) Stylesheet.getStyle("md", "default", null);
        assertEquals(Color.RED, red.mColor);
        assertEquals(3, red.mPaddingTop);
        assertEquals(def.mFontSize, red.mFontSize);
        assertTrue(def.mColor != Color.RED);

        // An app holding only md text has no drawer and keeps the markdown unparsed; an app
        // without sendapps reports false.
        AppNode mdApp = new AppNode(parse("<app><md>Just *text*</md></app>"), BASE + "md.xml");
        assertFalse(mdApp.hasDrawer());
        assertEquals("Just *text*", mdApp.getMarkdown().getText());
        AppNode docApp = new AppNode(parse("<app><doc title=\"One\" url=\"one.xml\"><md>x</md></doc></app>"), BASE);
        assertFalse(docApp.hasDrawer());
        assertEquals("One", docApp.getDoc().getTitle());
        assertFalse(docApp.sendApps());

        // XML comments, and the stray text "go" inside bottom_nav, are not counted as menu items.
        AppNode commented = new AppNode(parse("<app><drawer><!-- pages --><menuitem href=\"a.xml\">A</menuitem></drawer>"
                + "<bottom_nav>go<menuitem href=\"b.xml\">B</menuitem></bottom_nav>"
                + "<menu><!-- more --><menuitem action=\"about\"/></menu></app>"), BASE);
        assertEquals(1, commented.getDrawer().getCount());
        assertEquals(1, commented.getBottomNav(BottomNavNode.DEFAULT).getCount());
        assertTrue(commented.hasMenu());
    }

    // J5: a doc page's elements; list, tabs and webview exclude one another
    @Test
    public void docPage() throws Exception {
        DocNode doc = new DocNode(parse("<doc title=\"Page\"><md clickUrl=\"more.xml\">## Head</md>"
                + "<list id=\"favs\" action=\"fav\"><filter id=\"f\"><option value=\"#ALL\">All</option></filter>"
                + "<item id=\"i1\" href=\"a.xml\" tags=\"news | sport\">A</item>"
                + "<item href=\"http://other.example/b.xml\">B</item></list>"
                + "<tabs><menuitem href=\"t.xml\">T</menuitem></tabs>"
                + "<card><item href=\"../c.xml\">C</item></card></doc>"), BASE + "page.xml");
        assertEquals("Page", doc.getTitle());
        // list, tabs and webview exclude one another, so tabs after the list is dropped; the
        // elements are md, list and card, three in all.
        assertTrue(doc.hasExclusive());
        assertEquals(3, doc.getElements().size());
        MarkdownNode md = (MarkdownNode) doc.getElementAt(0);
        assertEquals("## Head", md.getText());
        assertEquals(BASE + "more.xml", md.getClickUrl());
        ListNode list = (ListNode) doc.getElementAt(1);
        assertEquals("favs", list.getId());
        assertEquals(1, list.getFilter().getOptionCount());
        ItemNode a = list.getItems().get(0);
        assertEquals(BASE + "a.xml", a.getClickUrl());
        // The tags value "news | sport" is split at "|" with the spaces trimmed, so "sport"
        // matches exactly.
        assertTrue(a.getItemTags().contains("sport"));
        // The list's action="fav" is applied to its items.
        assertEquals(ItemNode.Action.FAV, a.getAction());
        assertEquals("http://other.example/b.xml", list.getItems().get(1).getClickUrl());
        assertNull(doc.getElement(TagNode.Label.TABS));
        CardNode cards = (CardNode) doc.getElementAt(2);
        // "../c.xml" against /apps/page.xml climbs to the host root.
        assertEquals("http://content.example/c.xml", cards.getItemAt(0).getClickUrl());
        // A ListNode built directly from its own XML resolves hrefs the same way.
        assertEquals(BASE + "e.xml", new ListNode(parse("<list><item href=\"e.xml\"/></list>"), BASE).getItems().get(0).getClickUrl());
    }

    // J30: the image-server URL with sizes in dp and the style's options; svg asks for w_1
    @Test
    @Config(qualifiers = "xhdpi")
    public void imageOptimizer() {
        // Under the xhdpi qualifier, pixel sizes halve in the URL: 300×100 becomes w_150,h_50, and
        // the style's c_fit is appended. dims records the display width as 300 pixels.
        HashMap<String, String> extras = new HashMap<>();
        extras.put(ProxySettings.BINU_KEY_APP_ID, "1");
        extras.put(ProxySettings.BINU_KEY_TOKEN, "t");
        ProxySettings before = BinuProxy.settings;
        BinuProxy.settings = new ProxySettings(Deployment.SANDBOX, extras);
        try {
            ImageOptimizer.init(app);
            String server = "http://" + Deployment.SANDBOX.mImageServer + "/image/fetch/";
            HashMap<String, Integer> dims = new HashMap<>();
            String url = ImageOptimizer.optimize(300, 100, "http://x.example/a.png", null, "c_fit", dims);
            assertTrue(url, url.startsWith(server) && url.endsWith("/http://x.example/a.png"));
            // The options are taken from between the server prefix and the next slash, and
            // compared as a set because their order is not fixed.
            String params = url.substring(server.length(), url.indexOf('/', server.length()));
            assertEquals(new HashSet<>(Arrays.asList("w_150", "h_50", "c_fit")), new HashSet<>(Arrays.asList(params.split(","))));
            assertEquals(300, (int) dims.get("dw"));
            // An svg gets w_1 whatever size is asked.
            assertEquals(server + "w_1/http://x.example/i.svg", ImageOptimizer.optimize(300, 0, "http://x.example/i.svg", null));
            // A binuImgOpt width in the URL overrides the requested 300 and is halved like the
            // other sizes (w_18 becomes w_9); the source URL follows unchanged.
            assertEquals(server + "w_9/http://x.example/b.png?binuImgOpt=w_18",
                    ImageOptimizer.optimize(300, 0, "http://x.example/b.png?binuImgOpt=w_18", null));
            // A URL that already points at the image server comes back as it is.
            assertEquals(url, ImageOptimizer.optimize(10, 10, url, null));
            // options that are not numbers: a width is passed on, a device size is the measured one
            url = "http://x.example/c.png?binuImgOpt=w_auto,dw_full,dh_full";
            // The non-numeric w_auto is passed through. dw_full and dh_full make dims hold the
            // measured 200 and 50.
            assertEquals(server + "w_auto/" + url, ImageOptimizer.optimize(200, 50, url, dims));
            assertEquals(200, (int) dims.get("dw"));
            assertEquals(50, (int) dims.get("dh"));
            // With the proxy settings disabled, no optimized URL is produced.
            BinuProxy.settings.enabled = false;
            assertNull(ImageOptimizer.optimize(300, 0, "http://x.example/a.png", null));
        } finally {
            // Restoring the static keeps this test's sandbox settings from reaching later tests.
            BinuProxy.settings = before;
        }
    }
}
