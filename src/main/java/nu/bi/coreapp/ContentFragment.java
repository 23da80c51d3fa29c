/*
 * Builds one content screen from an XML document. A url from the fragment arguments is fetched,
 * parsed by TreeBuilder into a DocNode, handed to processContent, and turned into views by
 * addViews, which sends each node label to a create method. The fragment looks up the app bar,
 * swipe refresh layout and bottom navigation in the hosting activity's decor view, so every
 * instance works on the same activity-level views. Lifecycle order matters: onCreate reads the
 * arguments, onCreateView inflates the layout and finds those views, and onActivityCreated either
 * loads the page or re-renders a kept document; refresh reruns that last step with the document
 * cleared. Buttons, images and tabs open or reload further ContentFragment instances, and the
 * bookmark url is served from local preferences instead of the network.
 */
package nu.bi.coreapp;

import app.log.DebugLog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

import app.web.ProgressChromeClient;
import app.web.ProgressWebClientImpl;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

import nu.bi.binuproxy.BinuTracker;
import nu.bi.binuproxy.TrackAttributes;
import nu.bi.binuproxy.http.HttpBinuGet;
import nu.bi.binuproxy.session.SessionManager;
import nu.bi.coreapp.layoutnodes.AdNode;
import nu.bi.coreapp.layoutnodes.AnalysisNode;
import nu.bi.coreapp.layoutnodes.BookmarkNode;
import nu.bi.coreapp.layoutnodes.ButtonNode;
import nu.bi.coreapp.layoutnodes.CardNode;
import nu.bi.coreapp.layoutnodes.DocNode;
import nu.bi.coreapp.layoutnodes.ImageNode;
import nu.bi.coreapp.layoutnodes.ListNode;
import nu.bi.coreapp.layoutnodes.MarkdownNode;
import nu.bi.coreapp.layoutnodes.MenuItemNode;
import nu.bi.coreapp.layoutnodes.ShareIntentNode;
import nu.bi.coreapp.layoutnodes.TabNode;
import nu.bi.coreapp.layoutnodes.WebviewNode;
import nu.bi.coreapp.styles.ListStyle;
import nu.bi.coreapp.treebuilder.TagNode;
import nu.bi.coreapp.treebuilder.TreeBuilder;

import okhttp3.ResponseBody;

import org.xmlpull.v1.XmlPullParserException;

import retrofit2.Response;

/**
 * A fragment showing a single content screen built from a parsed document.
 */
public class ContentFragment extends Fragment {
    /**
     * Argument lexical names for storage in bundle
     */
    public static final String ARG_CLICK_URL = "clickUrl";
    public static final String ARG_OVERRIDE_TITLE = "overrideTitle";
    /**
     * When true, createTabView falls back to the tab node's default page if no position was
     * chosen.
     */
    public static final String ARG_SHOW_DEFAULT = "showDefault";
    /**
     * Selected tab page; -1 means none was chosen, and createTabView then clamps it to page 0
     * unless a default applies.
     */
    public static final String ARG_POSITION = "position";

    /**
     * Query parameter keys for list urls
     */
    public static final String URL_PARAM_LIST_VAL = "list_val";
    /**
     * Value of this parameter names a private preferences file; loadPage joins that file's keys
     * with commas and sends them as list_val.
     */
    public static final String URL_PARAM_LIST_ID = "list_id";
    /**
     * Click url for this fragment
     */
    public String clickUrl;
    /**
     * Content of this fragment
     */
    public TagNode doc;
    /**
     * Title of this fragment
     */
    public String title;
    /**
     * When true, a non-empty document title replaces the activity title; image links pass this
     * value on to the fragment they open.
     */
    public boolean overrideTitle = false;
    public boolean showDefault = false;
    /**
     * Overwritten from the arguments in createTabView and updated on each page selection, so it
     * tracks the visible tab page.
     */
    public int position = -1;
    /**
     * Read from a boolean resource in onCreate; when false, navigations are also written to the
     * debug log.
     */
    public boolean emtDisabled = true;

    /**
     * Root view of this fragment
     */
    public View rootView;
    /**
     * App bar of the hosting activity
     */
    public AppBarLayout appBar;
    /**
     * File chooser callback
     */
    public ValueCallback<Uri[]> fileCallback;
    /**
     * Bottom navigation view of the hosting activity
     */
    public BottomNavigationView bottomNav;

    /**
     * Swipe refresh view of the hosting activity
     */
    public SwipeRefreshLayout swipeRefresh;

    /**
     * Flag for native proxy, false by default
     */
    public boolean nativeProxy;

    /**
     * Fragments are re-created by the framework through this no-argument constructor, so all
     * inputs travel in the arguments bundle set by newInstance.
     */
    public ContentFragment() {
    }

    /**
     * Entry point used by the HTTP callback in loadPage; the replace flag is passed through as
     * processContent's refresh flag.
     */
    public static void deliverDoc(ContentFragment fragment, DocNode doc, boolean replace) {
        fragment.processContent(doc, replace);
    }

    /**
     * Instantiate a new fragment with provided url
     * @param clickUrl url of clicked menu
     * @return new content fragment
     */
    public static ContentFragment newInstance(String clickUrl) {
        // Values go into the arguments bundle rather than fields so they survive re-creation;
        // onCreate reads them back.
        Bundle arg = new Bundle();
        arg.putString(ARG_CLICK_URL, clickUrl);
        arg.putBoolean(ARG_OVERRIDE_TITLE, false);
        ContentFragment fragment = new ContentFragment();
        fragment.setArguments(arg);
        return fragment;
    }

    /**
     * Adds views for the nodes of the given document. Parsed content is dispatched according to
     * {@link nu.bi.coreapp.treebuilder.TagNode.Label} obtained from tags.
     * @param context Context where view created
     * @param tDoc    Parsed XML content
     * @param refresh Indicates if this view to be used for refresh purposes. If method called while refreshing for
     *                {@link SwipeRefreshLayout} a RecyclerView or its Adapter may want to process this specifically
     */
    public void addViews(Context context, DocNode tDoc, boolean refresh) {
        long enDate, exDate;
        ViewGroup llContent = (ViewGroup) rootView.findViewById(R.id.content_fragment);
        LayoutInflater inflater = LayoutInflater.from(context);
        // Clearing first makes a re-render (refresh, or a kept document in onActivityCreated)
        // replace the old views instead of appending to them.
        llContent.removeAllViewsInLayout();

        // Only a fragment whose menu is visible and whose document passes isContentValid counts as
        // a navigation; onPageSelected applies the same rule to tab pages.
        if (isMenuVisible() && isContentValid(tDoc)) {

            SessionManager.onNavigate(getContext(), clickUrl, tDoc.getTitle());
            if (!emtDisabled)
                DebugLog.newBuilder("addViews: EmTrackerActivity:")
                        .append(clickUrl).toString();

            Uri urlPart = Uri.parse(clickUrl);

            // The parameter name comes from a string resource; if the click url carries it with
            // any value, a video ad is shown.
            String binuSupParam = urlPart.getQueryParameter(getActivity().getResources()
                    .getString(R.string.binuvid));
            if (binuSupParam != null) {
                VideoAds.showVideoAd(getActivity());
            }
        }

        String log = "addViews: refreshOnlyFlag=" + refresh;

        for (int i = 0; i < llContent.getChildCount(); ++i) {
            String child = String.format("addViews: child [%d] %s", i + 1, llContent.getChildAt(i).toString());
        }

        // Without an exclusive element, nodes are placed in a scrolling linear layout inflated
        // into the container; otherwise they go straight into the container.
        if (!tDoc.hasExclusive()) {
            llContent = (ViewGroup) View.inflate(context, R.layout.fragment_scroll, llContent)
                    .findViewById(R.id.content_linear);
        }

        DebugLog.newBuilder("addViews: ").append(llContent.toString()).toString();
        enDate = System.currentTimeMillis();
        // Each node becomes at most one view, chosen by its label; ITEM, ADVIEW, ANALYSIS and
        // unlisted labels produce none.
        for (TagNode node : tDoc.getElements()) {
            View view = null;
            DebugLog.newBuilder("addViews: ").append(node.mLabel).toString();
            switch (node.mLabel) {
                case ITEM:
                    break;
                case MD:
                    view = createMarkdownView(inflater, (MarkdownNode) node, llContent);
                    break;
                case LIST: {
                    view = createListView(inflater, (ListNode) node, llContent);
                    break;
                }
                case CARD: {
                    view = createCardView(inflater, (CardNode) node, llContent, refresh);
                    break;
                }
                case TABS: {
                    view = createTabView(inflater, (TabNode) node, llContent, refresh);
                    break;
                }
                case IMG:
                    view = createImageView(inflater, (ImageNode) node, llContent, refresh);
                    break;
                case ADVIEW:
                    AdNode admob = (AdNode) node;
                    break;
                case WEBVIEW: {
                    // Clearing the scroll flags pins the toolbar, so it no longer scrolls away
                    // with the content above a web view.
                    setToolbarScrollFlags(0);
                    view = createWebView(inflater, (WebviewNode) node, llContent);
                    break;
                }
                case BUTTON:
                    view = createButton(inflater, (ButtonNode) node, llContent);
                    break;
                case ANALYSIS: {
                    AnalysisNode ana = (AnalysisNode) node;
                    // Events are tracked only for the visible fragment and only when the node
                    // enables event tracking, using its category, action and name.
                    if (isMenuVisible() && ana.isEventTracking()) {

                        TrackAttributes ta = new TrackAttributes();
                        ta.setCategoty(ana.getCategory())
                                .setAction(ana.getAction())
                                .setName(ana.getEventName());

                        BinuTracker.track(BinuTracker.TrackType.EVENT, ta);
                    }
                }
                break;
                default:
                    break;
            }
            // createTabView inflates with attachToRoot true, so its layout is already inside the
            // container and the returned view is the container itself; it is therefore not added
            // here.
            if (view != null && node.mLabel != TagNode.Label.TABS) {
                llContent.addView(view);
            }
        }
        exDate = System.currentTimeMillis();
        DebugLog.newBuilder("addViews: parsing and inflating views ")
                .append((exDate - enDate))
                .append("ms")
                .toString();
    }

    /**
     * NAV buttons open a new fragment for the button's url in main_content and push it on the back
     * stack so Back returns here; other buttons reload this fragment.
     */
    public View createButton(LayoutInflater inflater, final ButtonNode node, ViewGroup container) {

        View view = inflater.inflate(R.layout.button_single, container, false);
        Button button = view.findViewById(R.id.button1);
        button.setText(node.getText());
        final String clickUrl = node.getClickUrl();
        final boolean isNav = node.getButtonType() == ButtonNode.ButtonType.NAV;

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isNav) {
                    ContentFragment f = ContentFragment.newInstance(clickUrl);
                    // The click view's context is cast to AppCompatActivity, so the button must be
                    // inflated with the hosting activity as its context.
                    AppCompatActivity parentActivity = (AppCompatActivity) v.getContext();
                    FragmentManager fm = parentActivity.getSupportFragmentManager();
                    fm.beginTransaction()
                            .replace(R.id.main_content, f)
                            .addToBackStack(null)
                            .commit();
                } else {
                    refresh();
                }
            }
        });
        return view;
    }

    /**
     * Inflates and prepares a new card view with provided node
     * @param inflater  layout inflater to be used for this node
     * @param node      Node to be used for creating this view
     * @param container Parent container to inflate view
     * @param refresh   Flag to indicative this view is to be used for refresh
     * @return Inflated view with given data
     */
    public View createCardView(LayoutInflater inflater, final CardNode node, ViewGroup container, final boolean refresh) {
        // Cards reuse the list layout with a staggered grid that starts as one vertical column;
        // the node style may change the manager before it is attached.
        View view = inflater.inflate(R.layout.content_list, container, false);
        final RecyclerView
                recycler = (RecyclerView) view.findViewById(R.id.recyclerview_fragment);
        StaggeredGridLayoutManager rvManager = new StaggeredGridLayoutManager(1,
                StaggeredGridLayoutManager.VERTICAL);
        node.getStyle().apply(rvManager);
        recycler.setLayoutManager(rvManager);
        // The adapter subclass changes only holder creation: each card is inflated from
        // content_card, styled by the node, and bound through an ItemHolder for the same node.
        RecyclerView.Adapter adapter = new RecyclerViewAdapter(node) {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                View iView = inflater.inflate(R.layout.content_card, parent, false);
                CardView cv = iView.findViewById(R.id.card_content);
                node.getStyle().apply(cv);
                return new ItemHolder(iView, node);
            }
        };
        recycler.setAdapter(adapter);
        // On refresh the recycler is invalidated so it redraws with the new adapter.
        if (refresh) {
            recycler.invalidate();
        }
        return view;
    }

    /**
     * Inflates and prepares a new image view with provided node
     * @param inflater  layout inflater to be used for this node
     * @param node      Node to be used for creating this view
     * @param container Parent container to inflate view
     * @param refresh   Flag to indicative this view is to be used for refresh
     * @return Inflated view with given data
     */
    public View createImageView(LayoutInflater inflater, ImageNode node, ViewGroup container, boolean refresh) {
        // The image width is unknown until layout, so the download is deferred by posting to the
        // view, which runs after the view is attached and laid out.
        final ImageView iv = (ImageView) inflater.inflate(R.layout.item_image, container, false);
        final ViewGroup lp = container;
        final ImageNode fNode = node;
        ViewGroup.LayoutParams layoutParams = iv.getLayoutParams();
        // Forcing match-parent width makes the measured width equal the container width, and that
        // width is the size requested from the image loader.
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        iv.post(new Runnable() {
            @Override
            public void run() {
                int width = iv.getWidth();
                // A zero width, such as when the view was never laid out, skips both the listener
                // replacement and the download, leaving the image empty.
                if (width > 0) {
                    final String clickUrl = fNode.getClickUrl();
                    iv.setClickable(clickUrl != null);
                    if (iv.isClickable()) {
                        iv.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ContentFragment f = ContentFragment.newInstance(clickUrl);
                                Bundle arg = f.getArguments();
                                // The opened fragment shows a tab node's default page, drops any
                                // earlier position, and inherits this fragment's title override.
                                arg.putBoolean(ARG_SHOW_DEFAULT, true);
                                arg.putInt(ARG_POSITION, -1);
                                arg.putBoolean(ARG_OVERRIDE_TITLE, overrideTitle);
                                // The activity is taken from the container's context instead of
                                // the clicked view's, which must also be the hosting activity.
                                AppCompatActivity parentActivity = (AppCompatActivity) lp.getContext();
                                FragmentManager fm = parentActivity.getSupportFragmentManager();
                                fm.beginTransaction()
                                        .replace(R.id.main_content, f)
                                        .addToBackStack(null)
                                        .commit();
                            }
                        });
                    }
                    // The width is passed with a height of 0 to the loader along with the node.
                    new ImageLoader()
                            .tag("imageView")
                            .download(iv, fNode, width, 0);
                }
            }
        });
        // This listener is installed immediately. Once laid out, the posted task replaces it with
        // one that opens the target with the same arguments.
        final String clickUrl = node.getClickUrl();
        iv.setClickable(clickUrl != null);
        if (iv.isClickable()) {
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Open the linked content in a new fragment
                    ContentFragment toFrag = ContentFragment.newInstance(clickUrl);
                    Bundle arg = toFrag.getArguments();
                    arg.putBoolean(ARG_SHOW_DEFAULT, true);
                    arg.putInt(ARG_POSITION, -1);//overriding position
                    arg.putBoolean(ARG_OVERRIDE_TITLE, overrideTitle);
                    String logs = "onClick: " + arg.getBoolean(ARG_SHOW_DEFAULT) + " " + arg.getBoolean
                            (ARG_OVERRIDE_TITLE);
                    AppCompatActivity parentActivity = (AppCompatActivity) v.getContext();
                    FragmentManager fm = parentActivity.getSupportFragmentManager();
                    fm.beginTransaction()
                            .replace(R.id.main_content, toFrag)
                            .addToBackStack(null)
                            .commit();
                }
            });
        }
        return iv;
    }

    /**
     * Inflates and prepares a new list view with provided node
     * @param inflater  layout inflater to be used for this node
     * @param node      Node to be used for creating this view
     * @param container Parent container to inflate view
     * @return Inflated view with given data
     */
    public View createListView(LayoutInflater inflater, final ListNode node, ViewGroup container) {
        // Lists use a linear layout manager; the node style configures both the manager and the
        // recycler before the adapter is set.
        DebugLog.newBuilder("createListView: contentView=")
                .append(node.getItemCount())
                .toString();
        View view = inflater.inflate(R.layout.content_list, container, false);
        final RecyclerView
                recycler = (RecyclerView) view.findViewById(R.id.recyclerview_fragment);
        LinearLayoutManager rvManager = new LinearLayoutManager(getContext());
        ListStyle style = node.getStyle();
        style.apply(rvManager);
        style.apply(recycler);
        String title = node.getTitle();
        // Untitled lists take this fragment's title, which processContent sets from the document.
        if (title == null || title.isEmpty()) {
            node.setTitle(this.title);
        }
        SharedPreferences sp = null;
        // A non-null node id names a private preferences file handed to the adapter; with no id
        // the adapter gets null.
        String spName = node.getId();
        if (spName != null) {
            sp = getContext().getSharedPreferences(spName, Context.MODE_PRIVATE);
        }
        recycler.setLayoutManager(rvManager);
        RecyclerViewAdapter adapter = new RecyclerViewAdapter(inflater, node, sp);
        recycler.setAdapter(adapter);
        // A divider height of -1 keeps the style's decoration; any other value swaps it for a
        // simple divider of that height.
        if (node.getDividerHeight() != -1) {
            ListStyle.SimpleDividerItemDecoration decor
                    = new ListStyle.SimpleDividerItemDecoration(recycler.getContext(), node.getDividerHeight());
            recycler.removeItemDecoration(style.mItemDecoration);
            recycler.addItemDecoration(decor);
        }
        // Bookmark lists allow removing items by swiping
        String refUrl = ((DocNode) doc).getRefUrl();
        // Only the bookmark screen gets swipe-left removal; up and down drags are declared, but
        // onMove refuses every move.
        if (refUrl.equals(MenuAction.BOOKMARK.getLink())) {
            ItemTouchHelper
                    itemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN,
                    ItemTouchHelper.LEFT) {
                @Override
                public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView
                        .ViewHolder target) {
                    // We will only implement swipe actions
                    return false;
                }

                @Override
                public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
                    // The swiped row's click url is the key in the bookmark store, so removing
                    // that key and then the adapter row keeps the list and the store in step.
                    int pos = viewHolder.getAdapterPosition();
                    RecyclerViewAdapter adapter = (RecyclerViewAdapter) recycler.getAdapter();
                    SharedPreferences sp = getContext().getSharedPreferences(MenuAction.BOOKMARK.getStore(), Context.MODE_PRIVATE);
                    String key = adapter.getItem(pos).getClickUrl();
                    sp.edit().remove(key).apply();
                    adapter.onItemRemoved(pos);
                }
            });
            itemTouchHelper.attachToRecyclerView(recycler);
        }
        return view;
    }

    /**
     * Inflates and prepares a new markdown view with provided node
     * @param inflater  layout inflater to be used for this node
     * @param node      Node to be used for creating this view
     * @param container Parent container to inflate view
     * @return Inflated view with given data
     */
    public View createMarkdownView(LayoutInflater inflater, MarkdownNode node, ViewGroup
            container) {
        // The node's style is set on the markdown view and applied to it before the text is set.
        View root = inflater.inflate(R.layout.content_markdown, container, false);
        MarkdownView mdv = (MarkdownView) root.findViewById(R.id.markdown_text);
        mdv.setStyle(node.getStyle());
        mdv.getStyle().apply(mdv);
        mdv.setText(node.getText());
        return root;
    }

    /**
     * Inflates and prepares a new tab view with provided tab
     * @param inflater  layout inflater to be used for this node
     * @param tab       Node to be used for creating this view
     * @param container Parent container to inflate view
     * @return Inflated view with given data
     */
    public View createTabView(LayoutInflater inflater, final TabNode tab, ViewGroup container, boolean refresh) {
        // Inflating with attachToRoot true adds the tab layout to the container at once and
        // returns the container, which is why addViews does not add it again.
        View tabView = inflater.inflate(R.layout.content_tab, container, true);
        ViewPager vpContent = (ViewPager) tabView.findViewById(R.id.viewpager_content);
        // Pages live in the child fragment manager, so each tab page is a nested fragment owned by
        // this one.
        vpContent.setAdapter(new TabPagerAdapter(getChildFragmentManager(), getContext(), tab));
        vpContent.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Show the bottom navigation again when a page is selected
                bottomNav.animate().translationY(0);
                MenuItemNode item = tab.getMenuItemAt(position);
                ContentFragment.this.position = position;
                String log = String.format("onPageSelected: cPos=%d title=[%s]", ContentFragment.this.position, tab
                        .getTitle());
                View rv = getView().getRootView();
                AppBarLayout appBar = rv.findViewById(R.id.appBar);
                appBar.setExpanded(true);
                String tabClickUrl = item.getClickUrl();
                // Binu check if tab item seen again
                Uri uri = Uri.parse(tabClickUrl);
                uri = uri.normalizeScheme();
                String id = uri.getQueryParameter(URL_PARAM_LIST_ID);
                if (getChildFragmentManager().getFragments() != null) {
                    // Pages are matched to the selected item by click url, ignoring case.
                    for (Fragment f : getChildFragmentManager().getFragments()) {

                        // The cast requires every child fragment to be a ContentFragment.
                        ContentFragment page = (ContentFragment) f;
                        if (page != null && page.clickUrl.equalsIgnoreCase(tabClickUrl)) {
                            // Pages backed by a stored list are reloaded each time they are selected
                            if (id != null && !id.isEmpty()) {
                                page.getView().invalidate();
                                page.refresh();
                            }

                            // Uses the same visibility and validity rule as addViews, so
                            // navigation and ads are reported for a tab page only once it has real
                            // content.
                            if (page.doc != null && isMenuVisible() && isContentValid((DocNode) page.doc)) {
                                SessionManager.onNavigate(getContext(), item.getClickUrl(),
                                        ((DocNode) page.doc).getTitle());
                                if (!emtDisabled)
                                    DebugLog.newBuilder("onPageSelected: EmTrackerActivity:")
                                            .append(page.clickUrl).toString();

                                Uri urlPart = Uri.parse(page.clickUrl);

                                String binuSupParam = urlPart.getQueryParameter(getActivity().getResources()
                                        .getString(R.string.binuvid));
                                if (binuSupParam != null) {
                                    VideoAds.showVideoAd(getActivity());
                                }
                                // Each analysis node of the page sends its request with the page
                                // url.
                                for (TagNode node : ((DocNode) page.doc).getElements()) {
                                    if (node.mLabel == TagNode.Label.ANALYSIS) {
                                        ((AnalysisNode) node).sendRequest(getContext(), page.clickUrl);
                                    }
                                }
                            }
                        }
                    }
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // No scroll of adjacent view shared
                swipeRefresh.setEnabled(state == ViewPager.SCROLL_STATE_IDLE);
            }
        });
        // Position resolution: an argument position overrides the field; if still negative and
        // showDefault is set with a default of at least 0, the default is used. Example: position
        // -1, showDefault true, default 2 gives page 2; with showDefault false the clamp below
        // gives page 0.
        int def = tab.getDefaultMenuItemPosition();
        String log = String.format("createTabView: def=%d cPos=%d", def, position);
        Bundle args = getArguments();
        if (args != null) {
            position = args.getInt(ContentFragment.ARG_POSITION, -1);
            log = String.format("createTabView: arg=%d", position);
        }
        if (position < 0 && showDefault && def >= 0) {
            position = def;
        }
        log = String.format("createTabView: cPos=%d", position);
        vpContent.setCurrentItem(Math.max(0, position));
        TabLayout tabLayout = (TabLayout) tabView.findViewById(R.id.tab_content);
        // The tab strip is linked after the current item is set; hiding it for invisible tab nodes
        // leaves the pager working.
        tabLayout.setupWithViewPager(vpContent);
        tabLayout.setVisibility(tab.isVisible() ? View.VISIBLE : View.GONE);
        tab.getStyle().apply(tabLayout);
        return tabView;
    }

    /**
     * The progress bar is attached only when the node asks for it, and the proxy mode is recorded
     * so onDestroy can reset a native proxy.
     */
    public View createWebView(LayoutInflater inflater, WebviewNode node, ViewGroup container) {
        // Disable refreshing if we have a web view.
        swipeRefresh.setEnabled(false);
        View viewGroup = inflater.inflate(R.layout.content_webview, container, false);
        BinuWebView webView = (BinuWebView) viewGroup.findViewById(R.id.webview_content);
        ProgressBar progressBar = (ProgressBar) viewGroup.findViewById(R.id.progressbar_content);
        progressBar = node.showProgress() ? progressBar : null;
        ProgressChromeClient progressChromeClient = new ProgressWebClientImpl(this, webView);
        if (progressBar != null) progressChromeClient.setProgressBar(progressBar);
        webView.setWebChromeClient(progressChromeClient);
        webView.setData(node);
        nativeProxy = webView.getProxyMode() == BinuWebView.ProxyMode.NATIVE;
        return viewGroup;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Also called by refresh with a null state, so every step here must tolerate being run
        // again on a live fragment.
        super.onActivityCreated(savedInstanceState);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            if (appBar != null) {
                appBar.setEnabled(true);
                appBar.setExpanded(true);
                appBar.requestLayout();
            }
        }
        swipeRefresh.setEnabled(true);
        // Without a document the page is fetched; otherwise the kept document is re-rendered with
        // the refresh flag, for example when the view is re-created.
        if (doc == null) {
            loadPage(clickUrl, false);
        } else {
            DocNode d = (DocNode) doc;
            if (activity != null) {
                activity.invalidateOptionsMenu();
                title = d.getTitle();
                if (overrideTitle && title != null && !title.isEmpty()) activity.setTitle(title);
            }
            addViews(getContext(), d, true);
        }
        // setOnRefreshListener replaces any earlier listener, so the shared refresh layout serves
        // whichever fragment ran this last.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                View view = getView();
                // A page inside a ViewPager asks the pager's adapter to refresh instead of loading
                // itself; any other fragment reloads its own url with the refresh flag.
                if (view != null && view.getParent() instanceof ViewPager) {
                    DebugLog.newBuilder("onRefresh: view=")
                            .append(position)
                            .append(" ").append(view.toString())
                            .toString();
                    ((ViewPager) view.getParent()).getAdapter().notifyDataSetChanged();
                } else {
                    loadPage(clickUrl, true);
                }
                // The spinner is stopped at once because loading finishes asynchronously.
                swipeRefresh.setRefreshing(false);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intentAction) {
        // Only an OK result for request code 1001 on API 21 or later with a pending callback is
        // handled; other results leave the callback untouched.
        if (resultCode == Activity.RESULT_OK
                && requestCode == 1001
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && fileCallback != null) {
            Bundle intentBundle = intentAction.getExtras();
            String message = String.format("onActivityResult: req=%d res=%d intentAction=%s", requestCode,
                    resultCode, intentBundle == null ? "[]" : intentBundle);
            // parseResult turns the returned intent into a Uri array, and the callback is cleared
            // so it is delivered once.
            fileCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intentAction));
            fileCallback = null;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing arguments leave the field defaults in place.
        Bundle arg = getArguments();
        if (arg != null) {
            clickUrl = arg.getString(ARG_CLICK_URL);
            showDefault = arg.getBoolean(ARG_SHOW_DEFAULT, false);
            overrideTitle = arg.getBoolean(ARG_OVERRIDE_TITLE, false);
            String info = String.format("onCreate: showDef=%s, OverrideTitle=%s",
                    showDefault, overrideTitle);
        }
        // An options menu is needed for the share and bookmark items added in onCreateOptionsMenu.
        setHasOptionsMenu(true);
        emtDisabled = getResources().getBoolean(R.bool.disableEMT);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Items are added only once a DOC document is present; processContent and
        // onActivityCreated invalidate the menu so this runs again after loading.
        if (doc != null) {
            if (doc.mLabel == TagNode.Label.DOC) {
                DocNode docNode = (DocNode) doc;
                ShareIntentNode shareNode = docNode.getShareIntent();
                Context ctx = getContext();
                MenuActionUtil.mi_share(ctx, menu, shareNode);
                MenuActionUtil.mi_bookmark_create(ctx, menu, docNode.getBookmark());
            }
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_content, container, false);
        DebugLog.newBuilder("onCreateView: ").append(clickUrl).append(" ").append(view.toString()).toString();
        // The shared views are looked up in the activity's decor view, so its layout must contain
        // these ids; the bottom navigation is also shown again.
        View rootView = getActivity().getWindow().getDecorView();
        appBar = rootView.findViewById(R.id.appBar);
        swipeRefresh = rootView.findViewById(R.id.swiperefresh_widget);
        bottomNav = rootView.findViewById(R.id.bottom_nav);
        bottomNav.animate().translationY(0);
        this.rootView = view;
        // The toolbar scrolls away with the content, returns on any upward scroll and snaps;
        // createWebView clears these flags for web content.
        setToolbarScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL |
                AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS |
                AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            if (appBar != null) {
                appBar.setEnabled(true);
                appBar.setActivated(true);
                appBar.setExpanded(true);
            }
        }
        // Reset on each view creation; only createWebView sets it to true.
        nativeProxy = false;
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The web view proxy is reset only if this fragment's web view used native proxy mode.
        if (nativeProxy) BinuWebView.resetProxy();
        rootView = null;
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
    }

    /**
     * Clearing doc makes onActivityCreated fetch the url again and reinstall the refresh listener.
     */
    public void refresh() {
        doc = null;
        onActivityCreated(null);
    }

    /**
     * Sets content of this view
     * @param doc document with content
     */
    public void setDoc(TagNode doc) {
        // doc must not be null, since its name is read before it is stored.
        DebugLog.newBuilder("setDoc: ").append(doc.getName()).toString();
        this.doc = doc;
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
    }

    public final void loadPage(String url, final boolean refresh) {
        // A null or empty url loads nothing and leaves the current views in place.
        if (url != null && !url.isEmpty()) {
            if (url.equals(MenuAction.BOOKMARK.getLink())) {
                SharedPreferences sp = getContext().getSharedPreferences(MenuAction.BOOKMARK.getStore(), Context.MODE_PRIVATE);
                // Each bookmark key becomes one list item built from its string set; an empty
                // store delivers nothing, so the previous views stay.
                Map<String, ?> keyMap = sp.getAll();
                ArrayList<TagNode> listItems = new ArrayList<>();
                for (String key : keyMap.keySet()) {
                    Set<String> bookmark = sp.getStringSet(key, null);
                    listItems.add(new BookmarkNode(key, bookmark).toItemNode());
                }
                if (!listItems.isEmpty()) {
                    String title = getString(R.string.menu_bookmark_title);
                    ListNode list = new ListNode(title, listItems, null, null);
                    DocNode doc = new DocNode(list);
                    processContent(doc, false);
                }
            } else {
                Context ctx = getContext();
                Uri uri = Uri.parse(url);
                uri = uri.normalizeScheme();
                // Append the stored list values to the url if necessary
                String id = uri.getQueryParameter(URL_PARAM_LIST_ID);
                // Keys of the named preferences file are joined in the map's iteration order.
                // Example: list_id=fav with keys a and b appends list_val=a,b; with no keys the
                // url is unchanged.
                if (id != null && !id.isEmpty()) {
                    SharedPreferences sp = ctx.getSharedPreferences(id, Context.MODE_PRIVATE);
                    Map<String, ?> keyMap = sp.getAll();
                    Set<String> keySet = keyMap.keySet();
                    String listValue = "";
                    for (String key : keySet) {
                        if (!listValue.isEmpty()) {
                            listValue += ",";
                            listValue += key;
                        } else {
                            listValue = key;
                        }
                    }
                    if (!listValue.isEmpty()) {
                        uri = uri.buildUpon().appendQueryParameter(URL_PARAM_LIST_VAL, listValue).build();
                    }
                }
                String getParams = uri.toString();
                String log = "getPage: " + getParams;
                // The response is handled in onSuccess below, which parses the body and delivers
                // the result to this fragment.
                new HttpBinuGet(uri.toString()) {
                    @Override
                    public void onSuccess(Response<ResponseBody> response, String body) {
                        DebugLog.newBuilder("onSuccess: ").append(mUrl).toString();
                        TreeBuilder treeBuilder = new TreeBuilder();
                        TagNode doc = null;
                        try {
                            StringReader reader = new StringReader(body);
                            doc = (TagNode) treeBuilder.parseXML(reader);
                        } catch (IOException e) {
                            doc = null;
                            Log.e("ContentFragment", DebugLog.newBuilder("onSuccess: ").append(mUrl).toString(), e);
                        } catch (XmlPullParserException e) {
                            doc = null;
                            Util.printXMLPullError(e, mUrl);
                        }
                        // A parse failure or a root that is not a DOC yields an error document
                        // built from the content_error string, so onSuccess always delivers a
                        // document.
                        DocNode newDoc = (doc != null && doc.mLabel == TagNode.Label.DOC)
                                ? new DocNode(doc, mUrl)
                                : new DocNode(ctx.getString(R.string.content_error), mUrl);
                        ContentFragment.deliverDoc(ContentFragment.this, newDoc, refresh);
                    }
                };
            }
        }
    }

    public final void processContent(DocNode newDoc, boolean refresh) {
        // doc and its ref url are set before addViews because createListView reads them; if the
        // fragment has no activity, the document is kept and onActivityCreated renders it later.
        doc = newDoc;
        newDoc.setRefUrl(clickUrl);
        title = newDoc.getTitle();
        newDoc.getSegmentId();
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            activity.invalidateOptionsMenu();
            String log = String.format("process_content: getPage: %s title=%s", overrideTitle, title);
            if (overrideTitle && title != null && !title.isEmpty()) activity.setTitle(title);
            addViews(getContext(), newDoc, refresh);
        }
    }

    public final boolean isContentValid(DocNode tDoc) {
        if (tDoc == null) {
            return false;
        }
        // A document holding only a tab container is not content itself; its pages are checked one
        // by one in onPageSelected.
        if (tDoc.getElements().size() == 1 && tDoc.getElementAt(0).mLabel == TagNode.Label.TABS) {
            return false;
        }
        MarkdownNode markdown = (MarkdownNode) tDoc.getElement(TagNode.Label.MD);
        // Documents without markdown count as valid; markdown with null text does not.
        if (markdown == null) return true;
        String text = markdown.getText();
        if (text == null) return false;
        // Backtick-bracket spans are replaced by a %s placeholder so the text can match the
        // configured templates. Example: "Error `[404]`" becomes "Error `[%s]`", which is invalid
        // if either the error or the restricted template contains it.
        text = text.replaceAll("\\`\\[.*\\]\\`", "\\`\\[%s\\]\\`");
        return (!Constants.mConfig.mErrorTextTemplate.contains(text) && !Constants.mConfig.mRestrictedTextTemplate.contains(text));
    }

    /**
     * Set scroll flags for default tool bar
     * @param scrollFlags the flags
     */
    public final void setToolbarScrollFlags(int scrollFlags) {
        // Requires the activity to have a toolbar with that id inside an AppBarLayout, since its
        // layout params are cast to the app bar type.
        Toolbar tb = (Toolbar) getActivity().findViewById(R.id.toolbar);
        AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) tb.getLayoutParams();
        params.setScrollFlags(scrollFlags);
        tb.requestLayout();
    }
}
