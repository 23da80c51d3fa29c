/*
 * Shows one page of a welcome flow and renders its document into the content layout. A
 * WelcomeFragment starts a ContentLoadTask for its click URL when it has no document yet, and
 * otherwise draws the known document through addViews. addViews turns each markdown, image and tab
 * element into a view. A tab element becomes a ViewPager whose pages are further WelcomeFragment
 * instances. Its skip and next buttons end the flow by calling fetchIndex and storing sc_firstrun
 * as false. The swipe-refresh widget comes from the activity window and is disabled while the
 * pager is being dragged or settling.
 */
package nu.bi.coreapp;

import app.log.DebugLog;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import web.loader.task.ContentLoadTask;

import nu.bi.coreapp.layoutnodes.DocNode;
import nu.bi.coreapp.layoutnodes.ImageNode;
import nu.bi.coreapp.layoutnodes.MarkdownNode;
import nu.bi.coreapp.layoutnodes.MenuItemNode;
import nu.bi.coreapp.layoutnodes.ShareIntentNode;
import nu.bi.coreapp.layoutnodes.TabNode;
import nu.bi.coreapp.treebuilder.TagNode;

public class WelcomeFragment extends Fragment {
    /**
     * Argument keys. The last-page flag uses the literal key "lastPage" instead of a constant, and
     * "position" is only read, in createTabView.
     */
    public static final String ARG_CLICK_URL = "clickUrl",
    ARG_OVERRIDE_TITLE = "overrideTitle",
    ARG_SHOW_DEFAULT = "showDefault",
    ARG_POSITION = "position";
    /**
     * Set by addViews to the content_fragment view; its measured height becomes the height passed
     * to image downloads.
     */
    public ViewGroup contentGroup;

    public WelcomeTabPagerAdapter tabAdapter;

    public String clickUrl;
    public boolean overrideTitle = false, showDefault = false;
    public View fragmentView;
    public TagNode doc;
    public SwipeRefreshLayout swipeRefresh;
    /**
     * -1 means no page chosen yet; onPageSelected and createTabView overwrite it.
     */
    public int currentPos = -1;
    public String title;
    /**
     * Both buttons stay null until createTabView binds them, and onCreateView resets them, so each
     * new fragment view binds its own buttons once.
     */
    public Button nextButton=null;
    public Button skipButton=null;
    public boolean lastPage;

    /**
     * The bundle carries no ARG_SHOW_DEFAULT or "position" entry, so onCreate reads showDefault as
     * false and createTabView starts at page 0.
     */
    public static WelcomeFragment newInstance(String clickUrl, boolean last) {
        Bundle args = new Bundle();
        args.putString(ARG_CLICK_URL, clickUrl);
        args.putBoolean(ARG_OVERRIDE_TITLE, false);
        args.putBoolean("lastPage", last);
        WelcomeFragment fragment = new WelcomeFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Without an exclusive element, the elements go into content_linear inside fragment_content2.
     * That layout is inflated into content_fragment only on a first draw; with refreshFlag set,
     * the existing one is looked up instead. With an exclusive element, views go straight into
     * content_fragment.
     */
    public void addViews(Context context, DocNode docNode, boolean refreshFlag) {
        ViewGroup fragmentContent = this.fragmentView.findViewById(R.id.content_fragment);
        View v=fragmentContent;
        contentGroup = (ViewGroup) v;

        LayoutInflater inflater = LayoutInflater.from(context);

        String.format("addViews: refreshOnlyFlag=%s",String.valueOf(refreshFlag));

        for(int i=0;i < fragmentContent.getChildCount();i++) {
            View child = fragmentContent.getChildAt(i);
            String.format("addViews: child [%d] %s",i+1,child.toString());

        }


        if (! docNode.hasExclusive()) {
            if (!refreshFlag) {
                // View.inflate with a root returns that root, so the next findViewById searches
                // content_fragment for the newly added content_linear.
                v = View.inflate(context, R.layout.fragment_content2, fragmentContent);
            }
            ViewGroup contentLayout = (ViewGroup) v.findViewById(R.id.content_linear);
            fragmentContent = contentLayout;
            v = fragmentContent;
        }

        // v is null when content_linear cannot be found, for example on a refresh before
        // fragment_content2 was ever inflated.
        if (v == null) return;

        DebugLog.newBuilder("addViews: ").append(fragmentContent.toString()).toString();


        long now = System.currentTimeMillis();
        for(TagNode node : docNode.getElements()) {
            DebugLog.newBuilder("addViews: ").append(node.mLabel).toString();

            View resultView = null;

            // Only MD, TABS and IMG elements produce views; any other label leaves resultView null
            // and is skipped.
            switch(node.mLabel) {
                case MD:
                    resultView = createMarkdownView(inflater, (MarkdownNode)node, fragmentContent, refreshFlag);
                    break;
                case TABS:
                    resultView = createTabView(inflater, (TabNode)node, fragmentContent, refreshFlag);
                    break;
                case IMG:
                    resultView = createImageView(inflater, (ImageNode)node, fragmentContent, refreshFlag);
                    break;
            }

            // Tab views are not added here because createTabView inflates with attachToRoot true,
            // and its returned view is fragmentContent itself.
            if (resultView != null && node.mLabel!=TagNode.Label.TABS)
                fragmentContent.addView(resultView);
        }


        long then = System.currentTimeMillis();

        DebugLog.newBuilder("addViews: parsing and inflating views ").append(then - now).append("ms").toString();
    }

    /**
     * The inflated image view is not attached to fragmentContent; addViews adds it. The download
     * is posted to run after layout, so getWidth reflects the laid-out size. If the width is still
     * 0 then, no download starts.
     */
    public View createImageView(LayoutInflater inflater, final ImageNode imageNode, ViewGroup fragmentContent, boolean refreshFlag) {
        final ImageView imageView = (ImageView) inflater.inflate(R.layout.item_image, fragmentContent, false);
        imageView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        imageView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;


        imageView.post(new Runnable() {
            @Override
            public void run() {
                final int myWidth = imageView.getWidth();
                final int height = contentGroup.getMeasuredHeight();

                if (myWidth > 0) {
                    imageNode.setMode("immediate");
                    new ImageLoader().tag("imageView").download(imageView, imageNode, myWidth, height);
                }
            }
        });

        // The image is clickable only when it has a click URL. A click replaces main_content with
        // a ContentFragment for that URL and adds the change to the back stack, so Back returns
        // here.
        final String clickUrl = imageNode.getClickUrl();
        imageView.setClickable(clickUrl!=null);
        if (imageView.isClickable()) {

            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Fragment fragment = ContentFragment.newInstance(clickUrl);
                    // Assumes the view's context is the hosting AppCompatActivity.
                    AppCompatActivity activity = (AppCompatActivity) view.getContext();
                    FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.main_content, fragment).addToBackStack(null).commit();
                }
            });
        }
        return imageView;
    }

    public View createMarkdownView(LayoutInflater inflater, MarkdownNode markdownNode, ViewGroup fragmentContent, boolean refreshFlag) {
        View resultView;
        resultView = inflater.inflate(R.layout.content_markdown, fragmentContent, false);
        MarkdownView mv = (MarkdownView) resultView.findViewById(R.id.markdown_text);

        // The node's style is set and applied to the view before the text is assigned.
        mv.setStyle(markdownNode.getStyle());
        mv.getStyle().apply(mv);

        mv.setText(markdownNode.getText());
        return resultView;
    }

    /**
     * Inflating with attachToRoot true adds content_welcome to fragmentContent and returns
     * fragmentContent, so the lookups below search the whole content group.
     */
    public View createTabView(LayoutInflater inflater, final TabNode tab, ViewGroup fragmentContent, boolean refreshFlag) {
        View resultView;

        resultView = inflater.inflate(R.layout.content_welcome, fragmentContent, true);

        final ViewPager viewPager = resultView.findViewById(R.id.welcome_viewpager);
        tabAdapter = new WelcomeTabPagerAdapter(getChildFragmentManager(), getContext(), tab);
        viewPager.setAdapter(tabAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Pull-to-refresh is re-enabled only at SCROLL_STATE_IDLE; while dragging or
                // settling it is off, so horizontal swipes don't start a refresh.
                swipeRefresh.setEnabled(state == ViewPager.SCROLL_STATE_IDLE);
            }

            @Override
            public void onPageSelected(int position) {
                MenuItemNode menuItem = tab.getMenuItemAt(position);
                currentPos = position;
                String.format("onPageSelected: cPos=%d title=[%s]", currentPos, tab.getTitle());

                // The app bar is searched from the window root and expanded on every page change.
                View root = getView().getRootView();
                AppBarLayout appbar = (AppBarLayout) root.findViewById(R.id.appBar);
                appbar.setExpanded(true);

                // on the last page the skip button is hidden and next reads FINISH
                if (nextButton != null) {
                    // For example, with 3 pages, position 2 hides skip and shows FINISH, while
                    // positions 0 and 1 show skip and NEXT.
                    if (position == (viewPager.getAdapter().getCount() - 1)) {
                        skipButton.setVisibility(View.INVISIBLE);
                        nextButton.setText("FINISH");
                    } else {
                        skipButton.setVisibility(View.VISIBLE);
                        nextButton.setText("NEXT");
                    }
                }
            }
        });

        int defview = tab.getDefaultMenuItemPosition();

        String.format("createTabView: def=%d cPos=%d", defview,currentPos);

        // Any arguments bundle wins, with "position" defaulting to 0. The default menu item is
        // used only when there are no arguments, no page was chosen yet, showDefault is set and
        // the default is above 0.
        Bundle args = getArguments();
        if (args!=null) {
            currentPos = args.getInt("position", 0);
        }
        else
        if (currentPos<0 && showDefault && defview > 0) {
            currentPos = defview;
        }

        viewPager.setCurrentItem(currentPos);

        TabLayout tabLayout = (TabLayout) resultView.findViewById(R.id.welcome_tab_content);
        tabLayout.setupWithViewPager(viewPager);
        // Only the tab strip is hidden for a non-visible tab node; the pager stays usable.
        boolean visible = tab.isVisible();
        tabLayout.setVisibility(visible ? View.VISIBLE : View.GONE);

        // Buttons are bound once per fragment view (onCreateView clears them); later calls keep
        // the first listeners, which hold the first viewPager.
        if (skipButton == null) {
            skipButton = resultView.findViewById(R.id.welcome_skip);

            // Skipping ends the flow at once. apply() writes the preference asynchronously.
            skipButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((BinuActivity)getActivity()).fetchIndex(null);
                    SharedPreferences sp = getActivity().getApplicationContext().getSharedPreferences(
                            "MainActivity", Context.MODE_PRIVATE);
                    sp.edit().putBoolean("sc_firstrun",false).apply();

                }
            });
        }

        if (nextButton==null) {
            nextButton = resultView.findViewById(R.id.welcome_next);

            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // For example, with 3 pages, current 1 moves to 2, and current 2 (the last
                    // index) ends the flow like skip.
                    int current = viewPager.getCurrentItem();
                    if (current == viewPager.getAdapter().getCount()-1) {
                        ((BinuActivity) getActivity()).fetchIndex(null);
                        SharedPreferences sp = getActivity().getApplicationContext().getSharedPreferences(
                                "MainActivity", Context.MODE_PRIVATE);
                        sp.edit().putBoolean("sc_firstrun", false).apply();
                    } else
                        viewPager.setCurrentItem(current + 1);
                }
            });
        }

        return resultView;
    }

    public int getCurrentPos() {
        return currentPos;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // With no document yet, a content load is started for the click URL; otherwise the known
        // document is drawn again into the view that onCreateView has just made.
        if (doc==null) {
            // A null or empty click URL leaves the fragment with nothing loaded or drawn.
            if (clickUrl!=null && !clickUrl.isEmpty()) {
                new ContentLoadTask(this,clickUrl,false);
            }
        } else {
            // The cast assumes the stored document is a DocNode, while onCreateOptionsMenu checks
            // the label first.
            DocNode node = (DocNode)doc;
            AppCompatActivity activity = (AppCompatActivity)this.getActivity();
            // Rebuilding the options menu lets onCreateOptionsMenu add the share item for the
            // now-known document.
            if (activity!=null)
                activity.invalidateOptionsMenu();

            title = node.getTitle();
            addViews(this.getContext(), node,false);
        }

        // A refresh searches the whole window for viewpager_content and, failing that, for
        // recyclerview_fragment. It notifies the adapter of the first one found and always stops
        // the spinner afterwards.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                DebugLog.newBuilder("onRefresh: view=").append(currentPos).toString();

                View v = WelcomeFragment.this.getView();
                if (v!=null) {
                    v = v.getRootView();
                    ViewPager viewPager = (ViewPager) v.findViewById(R.id.viewpager_content);
                    if (viewPager != null)
                        viewPager.getAdapter().notifyDataSetChanged();
                    else {
                        RecyclerView recyclerView = (RecyclerView) v.findViewById(R.id.recyclerview_fragment);
                        if (recyclerView!=null)
                            recyclerView.getAdapter().notifyDataSetChanged();
                    }
                }
                swipeRefresh.setRefreshing(false);
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are copied into fields here, before any view exists, for use by
        // onActivityCreated and createTabView.
        Bundle args = getArguments();
        if (args!=null) {
            clickUrl = args.getString(ARG_CLICK_URL);
            showDefault = args.getBoolean(ARG_SHOW_DEFAULT, false);
            overrideTitle = args.getBoolean(ARG_OVERRIDE_TITLE, false);
            lastPage = args.getBoolean("lastPage", false);
        }

        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The share item is added only for a DOC-labelled document, using its share intent.
        if (doc!=null && doc.mLabel==TagNode.Label.DOC) {
            ShareIntentNode n = ((DocNode) doc).getShareIntent();
            MenuActionUtil.mi_share(getContext(), menu, n);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Inflated unattached; the container attaches it.
        View v = inflater.inflate(R.layout.fragment_content, container, false);

        // The widget belongs to the activity window, not to this fragment's layout, so every
        // WelcomeFragment in the activity shares it.
        swipeRefresh = (SwipeRefreshLayout) (getActivity().getWindow().getDecorView().findViewById(R.id.swiperefresh_widget));

        fragmentView = v;
        // Clearing the buttons makes createTabView bind the buttons of this new view instead of
        // keeping stale ones.
        skipButton = nextButton = null;
        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared in onDestroy, not onDestroyView, so addViews can still reach the old view
        // between those calls.
        fragmentView = null;
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
    }

    /**
     * n must be non-null because its name is read before it is stored.
     */
    public void setDoc(TagNode n) {
        DebugLog.newBuilder("setDoc: ").append(n.getName()).toString();
        doc = n;
    }
}
