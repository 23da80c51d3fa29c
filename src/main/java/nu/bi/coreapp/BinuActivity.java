/*
 * Hosts a Binu app. onCreate checks the static app attributes, builds the toolbar, splash and
 * proxy settings, and starts BinuProxy with an InitFinishedHandler, while fetchIndex starts an
 * AppPageLoader for the app page URL. When that page loads, loadApp builds appNode, and initDrawer
 * decides from appNode and the deploy mode whether content is shown through a navigation drawer, a
 * bottom navigation bar, a markdown view or an embedded content fragment. Options menu and drawer
 * items use their node's list position as item order, and later lookups rely on that to find the
 * node again. appAttributes and lastVersionCode are static, so every instance shares them.
 */
package nu.bi.coreapp;

import app.web.DrawerStateHandler;
import app.web.InitFinishedHandler;
import app.web.NavigationItemHandler;
import app.web.NetworkChangeHandler;
import app.web.SwipeRefreshHandler;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nu.bi.binuproxy.BinuProxy;
import nu.bi.binuproxy.Deployment;
import nu.bi.binuproxy.ImageOptimizer;
import nu.bi.binuproxy.ProxySettings;
import nu.bi.binuproxy.http.Http;
import nu.bi.coreapp.layoutnodes.AnalysisNode;
import nu.bi.coreapp.layoutnodes.AppNode;
import nu.bi.coreapp.layoutnodes.BottomNavNode;
import nu.bi.coreapp.layoutnodes.DocNode;
import nu.bi.coreapp.layoutnodes.DrawerNode;
import nu.bi.coreapp.layoutnodes.MarkdownNode;
import nu.bi.coreapp.layoutnodes.MenuItemNode;
import nu.bi.coreapp.layoutnodes.MenuNode;
import nu.bi.coreapp.styles.Stylesheet;
import nu.bi.coreapp.treebuilder.TagNode;

public class BinuActivity extends AppCompatActivity {

    // Allow AppCompat widgets to load vector drawables from resources.
    // Note that this flag is set statically so it affects all components.
    static {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Static, so the static helpers can read it; set by setAppAttributes and null when the extras
     * were rejected, which onCreate treats as an invalid app.
     */
    public static BinuAppAttributes appAttributes;
    /**
     * Version code stored by the last run, cached from preferences on the first isNewVersion call;
     * -1 means it has not been read yet.
     */
    public static int lastVersionCode = -1;
    public ApplicationInfo appInfo;
    public AppNode appNode;
    public MenuNode menuNode;
    public DrawerLayout drawerLayout;
    public ViewGroup mainContent;
    public AppBarLayout appBar;
    public Toolbar toolbar;
    public NavigationView navigationView;
    public BottomNavigationView bottomNavView;
    public BottomNavNode bottomNavNode;

    /**
     * Saved by onSaveInstanceState under "menuItemId" and read back by initDrawer as the drawer
     * item order to select.
     */
    public int menuItemId;
    /**
     * Every drawer and bottom nav icon loader created by this activity is added here.
     */
    public final List<MenuItemIconLoader> iconLoaders = new ArrayList<>();

    @Nullable
    static public BinuAppAttributes getAppAttributes() {
        return appAttributes;
    }

    /**
     * Static entry used by AppPageLoader; it passes on any ClassCastException that loadApp
     * declares.
     */
    static public void loadAppNode(BinuActivity binuActivity, TagNode appTag, final String appNodeUrl) throws ClassCastException {
        binuActivity.loadApp(appTag, appNodeUrl);
    }

    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();
        // With fewer than two back stack entries, embedded apps close. A standalone app whose
        // drawer is closed and has at least two items opens the drawer and shows a hint instead.
        // Otherwise the activity closes. With two or more entries, the normal back handling pops a
        // fragment.
        if (fm.getBackStackEntryCount() < 2) {
            if (appAttributes.deployMode == BinuAppAttributes.DeployMode.EMBEDDED) {
                BinuActivity.this.finish();
            } else if (drawerLayout != null && !drawerLayout.isDrawerOpen(GravityCompat.START) && navigationView.getMenu().size() >= 2) {
                if (navigationView.getMenu().size() > 1) {
                    drawerLayout.openDrawer(GravityCompat.START, true);
                    Toast.makeText(this, R.string.nav_drawer_exit, Toast.LENGTH_SHORT).show();
                }
            } else {
                BinuActivity.this.finish();
          }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Context context = getApplicationContext();
        // appAttributes is null when setAppAttributes was never called or rejected its extras;
        // nothing can be built, so the activity ends.
        if (appAttributes == null) {
            Toast.makeText(context, R.string.invalid_app, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Replaced for each created activity; its mUseHttpInterceptor is read below for the proxy
        // settings.
        Constants.mConfig = new Constants.Config(this);
        setTheme(appAttributes.darkActionBarIcon ? R.style.AppTheme : R.style.AppTheme_Dark);
        setContentView(R.layout.binuactivity_main);
        appBar = findViewById(R.id.appBar);
        toolbar = findViewById(R.id.toolbar);
        toolbar.setBackground(new ColorDrawable(appAttributes.actionBarColor));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(appAttributes.statusBarColor);
        }
        setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();
        if (null != actionBar) {
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
        // Stays hidden until initDrawer makes it visible after the app page has loaded.
        toolbar.setVisibility(View.GONE);

        Util.clearFilterSelections(this);

        Stylesheet.init(this);
        Banner.init(this);

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Snackbar.make(view, "Replace with your own action", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        });
        fab.hide();
        // The content progress bar is used unless the splash is shown, in which case the splash's
        // own bar is looked up instead.
        ProgressBar progressBar = findViewById(R.id.content_progressbar);
        navigationView = findViewById(R.id.nav_view);
        mainContent = findViewById(R.id.main_content);
        appInfo = getApplicationInfo();
        if (appAttributes.showSplash) {
            // Inflated into mainContent; removeSplashView later takes the splash_content view out
            // of it.
            getLayoutInflater().inflate(R.layout.splash_screen, mainContent);
            progressBar = findViewById(R.id.splash_progress);
        }

        final Deployment deployment = appAttributes.deployment;
        System.out.println("Deploying to " + deployment);

        // Metadata that identifies this app build to the proxy: app id, token, version tag, build
        // id, channel and product code.
        Map<String, String> appMetaData = new HashMap<>();
        appMetaData.put("binuAppId", Integer.toString(appAttributes.appId));
        appMetaData.put("binuToken", "YOUR_BINU_TOKEN");
        appMetaData.put("versionTag", BuildConfig.VERSION_TAG);
        appMetaData.put("buildId", Integer.toString(appAttributes.buildId));
        appMetaData.put("channel", appAttributes.channel);
        appMetaData.put("productCode", appAttributes.productCode);

        ProxySettings proxySettings = new ProxySettings(deployment, appMetaData);
        // Connect and read timeouts are both 10, in the unit ProxySettings uses.
        proxySettings.setConnectTimeout(10);
        proxySettings.setReadTimeout(10);
        proxySettings.setUseHttpInterceptor(Constants.mConfig.mUseHttpInterceptor);
        proxySettings.disableNotification(getApplicationContext());

        // Setup goes on in InitFinishedHandler, which is given this activity and the saved state.
        BinuProxy.getInstance(this, proxySettings, new InitFinishedHandler(this, savedInstanceState, this));
        BinuProxy.setOnNetworkChangeListener(new NetworkChangeHandler(this));
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // appNode is null until the app page has loaded, so until then only the developer config
        // item can be added.
        if (null != appNode) {
            menuNode = appNode.getMenu();
            if (menuNode != null) {
                // Items are added only when the given menu is not the navigation drawer's menu.
                if (navigationView.getMenu() != menu) {
                    int menuIndex = 0;
                    for (MenuItemNode node : menuNode.getMenuItems()) {
                        MenuAction action = node.getAction();
                        // Null or UNKNOWN actions have no id or icon and are skipped; menuIndex
                        // counts every node, so the order is the node's list position.
                        if (action != null && action != MenuAction.UNKNOWN) {
                            menu.add(Menu.NONE, action.getId(), menuIndex, node.getText())
                            .setIcon(action.getIconRes());
                        }
                        menuIndex++;
                    }
                }

            }
        }

            // The config item goes last through MenuAction.LAST_ITEM_SEQ, whether or not an app
            // page has loaded.
            if (appAttributes.includeDevMenu) {
                MenuAction action = MenuAction.CONFIG;
                menu.add(Menu.NONE, action.getId(), MenuAction.LAST_ITEM_SEQ, action.getTitle());
            }
            return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        final MenuAction action;

        // In embedded mode the toolbar home button closes the activity instead of being handled as
        // a menu action.
        if (appAttributes.deployMode == BinuAppAttributes.DeployMode.EMBEDDED && id == android.R.id.home) {
            finish();
            return true;
        } else {
            action = MenuAction.getName(id);
            switch (action) {
                case CONFIG:
                    MenuActionUtil.mi_serverConfigs(this);
                    break;
                case SHARE:
                    MenuActionUtil.mi_share(this, item, appNode.getShareIntent());
                    break;
                case USAGE:
                    MenuActionUtil.mi_trafficStats(this, item, appInfo.uid);
                    break;
                case ABOUT:
                    // Finds the node by item order, which is its position in the node list.
                    MenuItemNode menuItem = menuNode.getMenuItemAt(item.getOrder());
                    MenuActionUtil.mi_about(this, item, menuItem.getMessage(), menuItem.getTitle());
                    break;
                case RATE:
                    MenuActionUtil.mi_rateApp(this);
                    break;
            }
            // Reached for every action, handled or not, so the superclass also sees the item.
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
       MenuActionUtil.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    public void onSaveInstanceState(Bundle resultBundle) {
        // Read back by initDrawer as the drawer position to select when the activity is recreated.
        resultBundle.putInt("menuItemId", menuItemId);
        super.onSaveInstanceState(resultBundle);
    }

    @Override
    public void onStart() {
        super.onStart();
        Banner.update();

        // Go back once after a page shown through the external proxy
        if (BinuWebView.useExternalProxy) {
            // The flag is reset first so a later onStart does not go back again.
            BinuWebView.useExternalProxy = false;
            onBackPressed();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Full-screen apps hide the system bars and the action bar each time the window gains
        // focus.
        if (hasFocus && appAttributes.fullScreen) {

            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LOW_PROFILE
                            | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
        }
    }

    /**
     * If the BinuAppAttributes constructor rejects the extras with IllegalArgumentException,
     * appAttributes is left null, and onCreate then shows invalid_app and finishes.
     */
    public void setAppAttributes(@Nullable Bundle extras) {
        try {
            appAttributes = new BinuAppAttributes(this, extras);
        } catch (IllegalArgumentException e) {
            appAttributes = null;
        }
    }

    /**
     * Runs after appNode has loaded and chooses how content is shown. Without a drawer, or in
     * embedded mode, a doc node becomes a one-item default drawer, while a markdown node is shown
     * in the main view with swipe refresh and the method returns. A standalone app with a drawer
     * then gets its drawer menu built and a default item opened. Otherwise the drawer is locked
     * shut and either the bottom nav is built or, in embedded mode, the default drawer item's page
     * is loaded as a content fragment.
     */
    public static void initDrawer(BinuActivity binuActivity, Bundle savedInstanceState) {
        binuActivity.drawerLayout = binuActivity.findViewById(R.id.drawer_layout);
        binuActivity.toolbar.setVisibility(View.VISIBLE);
        Banner.setVisibility(binuActivity.appNode.showFreeStatus() ? View.VISIBLE : View.GONE);
        DrawerNode drawer = binuActivity.appNode.getDrawer();

        if (!binuActivity.appNode.hasDrawer() || appAttributes.deployMode == BinuAppAttributes.DeployMode.EMBEDDED) {
            if (appAttributes.deployMode == BinuAppAttributes.DeployMode.STANDALONE) {
                // Standalone apps without a drawer keep it locked closed and, when there is a
                // menu, drop the toolbar navigation icon.
                binuActivity.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                if (binuActivity.appNode.hasMenu()) {
                    binuActivity.toolbar.setNavigationIcon(null);
                }
            }

            if (appAttributes.includeDevMenu) {
                ((View) binuActivity.toolbar.getParent()).setVisibility(View.GONE);
            }
            final DocNode docNode = binuActivity.appNode.getDoc();
            final MarkdownNode markdown = binuActivity.appNode.getMarkdown();
            if (docNode != null) {
                // A doc node is wrapped as the only, default item of a new drawer that is stored
                // on appNode, and drawer now points to it for the code below.
                final ArrayList<MenuItemNode> menuItemNodes = new ArrayList<>();
                final MenuItemNode menuItemNode = new MenuItemNode(docNode);
                menuItemNode.setIsDefault(true);
                menuItemNodes.add(menuItemNode);
                drawer = new DrawerNode(menuItemNodes, null);
                binuActivity.appNode.setDrawer(drawer);
            } else if (null != markdown){
                // Markdown apps show their text directly in the main content view, and the return
                // skips all drawer and bottom nav setup.
                final MarkdownView markDownMainTV = binuActivity.mainContent.findViewById(R.id.markdown_main);
                markDownMainTV.setStyle(markdown.getStyle());
                markDownMainTV.getStyle().apply(markDownMainTV);
                markDownMainTV.setText(markdown.getText());
                final SwipeRefreshLayout swipeRefreshLayout = binuActivity.findViewById(R.id.swiperefresh_widget);
                swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshHandler(binuActivity, savedInstanceState, swipeRefreshLayout));
                return;
            }
        }

        if (binuActivity.appNode.hasDrawer() && appAttributes.deployMode == BinuAppAttributes.DeployMode.STANDALONE) {
            // A null tint list shows each icon in its own colors.
            binuActivity.navigationView.setItemIconTintList(null);
            Menu drawerMenu = binuActivity.navigationView.getMenu();
            // Cleared first so items from an earlier call are not kept alongside the new ones.
            drawerMenu.clear();
            int index = 0;
            MenuItem drawerMenuItem;

            // For nodes [UNKNOWN, null action, SHARE], the first is skipped and index becomes 1.
            // The second gets id 34 and order 1, with its icon loaded from its URL. The third gets
            // SHARE's id and order 2.
            for (MenuItemNode node: drawer.getMenuItems()) {
                MenuAction action = node.getAction();
                // UNKNOWN items are left out but still use up an index, so later items keep their
                // list position as order.
                if (action == MenuAction.UNKNOWN) {
                    index++;
                    continue;
                }
                // Items with no known action get id index + 33, which keeps them apart from action
                // ids, and their icon is loaded from a URL. The order is the node's list position.
                drawerMenuItem = drawerMenu.add(node.getGroupId(),
                        action == null ? index + 33 : action.getId(),
                        index++, node.getText()).setCheckable(true);
                if (action == null) {
                    MenuItemIconLoader loader = new MenuItemIconLoader(binuActivity, drawerMenuItem, node.getIconUrl());
                    binuActivity.iconLoaders.add(loader);
                    loader.loadIcon();
                } else {
                    drawerMenuItem.setIcon(action.getIconRes());
                }
            }
            final ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(binuActivity, binuActivity.drawerLayout, binuActivity.toolbar, R.string.nav_drawer_open, R.string.nav_drawer_close);
            binuActivity.drawerLayout.setDrawerListener(toggle);
            toggle.syncState();
            // A bookmark item is added only when the drawer has more than one item; with one item
            // or none, the indicator and navigation icon are removed and the drawer is locked
            // closed.
            if (drawerMenu.size() > 1) {
                MenuAction action = MenuAction.BOOKMARK;
                // The bookmark store is a private preferences file named by the action, and the
                // item is enabled and visible only while that store holds at least one entry.
                final SharedPreferences pref = binuActivity.getSharedPreferences(action.getStore(), MODE_PRIVATE);
                drawerMenuItem = drawerMenu.add(
                        MenuAction.GROUP_ID,
                        action.getId(),
                        Menu.CATEGORY_SECONDARY,
                        R.string.menu_bookmark_title)
                        .setIcon(action.getIconRes())
                        .setCheckable(true);

                drawerMenuItem.setEnabled(pref.getAll().size() > 0).setVisible(pref.getAll().size() > 0);
            } else {
                toggle.setDrawerIndicatorEnabled(false);
                binuActivity.toolbar.setNavigationIcon(null);
                binuActivity.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            }
            binuActivity.navigationView.setNavigationItemSelectedListener(new NavigationItemHandler(binuActivity, binuActivity));

            // The default position is an item order; when saved state exists, its menuItemId
            // replaces it.
            int menuItemPosition = drawer.getDefaultMenuItemPosition();

            if (null != savedInstanceState) {
                menuItemPosition = savedInstanceState.getInt("menuItemId");
            }

            binuActivity.drawerLayout.addDrawerListener(new DrawerStateHandler(binuActivity));

            // Without bottom nav items, the item at the default position is selected and run, or
            // the drawer is opened when that position is negative. With bottom nav items, the
            // bottom bar is built instead.
            if (binuActivity.appNode.getBottomNavCount() < 1) {
                if (menuItemPosition >= 0) {
                    final int defaultPos = menuItemPosition;
                    // The position is an item's order (its node's list position, or the bookmark
                    // entry's); the drawer menu skips UNKNOWN items, so the item is found by it.
                    int menuPos = 0;
                    // Precondition: some item has this order. For item orders [1, 2], with list
                    // position 0 skipped as UNKNOWN, and defaultPos 2, menuPos stops at 1.
                    while (drawerMenu.getItem(menuPos).getOrder() != defaultPos) {
                        menuPos++;
                    }
                    final int defaultMenuItemId = drawerMenu.getItem(menuPos).getItemId();
                    binuActivity.navigationView.setCheckedItem(defaultMenuItemId);
                    // Runs the item's action through the menu, as a tap would, after marking it
                    // checked.
                    binuActivity.navigationView.getMenu().performIdentifierAction(defaultMenuItemId, 0);

                } else {
                    binuActivity.drawerLayout.openDrawer(GravityCompat.START, true);
                }
            }
            else {
                binuActivity.initBottomNav("default");
            }
        } else {
            // Bottom nav or embedded browser with menu hidden
            binuActivity.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

            if (binuActivity.appNode.getBottomNavCount() > 0) {
                binuActivity.initBottomNav("default");
            } else if (binuActivity.appNode.hasDrawer() && appAttributes.deployMode == BinuAppAttributes.DeployMode.EMBEDDED){
                // Embedded mode shows only the default drawer item's page in a content fragment,
                // whose arguments get showDefault and the app's overrideTitle.
                final Fragment contentFragment = ContentFragment.newInstance(drawer.getMenuItemAt(drawer.getDefaultMenuItemPosition()).getClickUrl());
                final Bundle bundle = contentFragment.getArguments();
                if (bundle != null) {
                    bundle.putBoolean("showDefault", true);
                    bundle.putBoolean("overrideTitle", appAttributes.overrideTitle);
                }
                FragmentManager fm = binuActivity.getSupportFragmentManager();

                // default case if we show embedded browser, clear the fragment stack on entering the first page
                if (fm.getBackStackEntryCount() > 0) {
                    // Popping inclusively from the first entry empties the whole stack, so the new
                    // page becomes its only entry.
                    fm.popBackStack(fm.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }
                fm.beginTransaction()
                        .replace(R.id.main_content, contentFragment)
                        .addToBackStack(null)
                        .commitAllowingStateLoss();
                binuActivity.appBar.setExpanded(true);
            }
        }
    }

    public static void removeSplashView(BinuActivity binuActivity) {
        // The splash view is found by its id and removed from mainContent.
        binuActivity.mainContent.removeView(binuActivity.findViewById(R.id.splash_content));
    }

    public void fetchIndex(Bundle savedInstanceState) {
        // After an app update the HTTP cache is cleared before the app page is fetched again.
        if (isNewVersion()) {
            Http.clearCache();
        }
        // The loader is not stored; its callbacks act on this activity and pass the saved state on
        // to initDrawer.
        new AppPageLoader(this, appAttributes.appNodeUrl, this, savedInstanceState);
    }

    /**
     * Fills the bottom navigation bar from appNode.getBottomNav(shortcut), with at most
     * getMaxItemCount items, and selects the default one. Each item id equals its node's list
     * position. A tap looks up the node by that id and replaces the main content with its page,
     * emptying the back stack first. Segment ids map to item ids in Util.bottomNavSegments, which
     * is cleared on each call.
     */
    public final void initBottomNav(String shortcut) {
        bottomNavView = findViewById(R.id.bottom_nav);
        final int maxItemCount = bottomNavView.getMaxItemCount();
        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) bottomNavView.getLayoutParams();
        layoutParams.setBehavior(new BottomNavigationViewBehavior());

        bottomNavNode = appNode.getBottomNav(shortcut);
        Menu menu = bottomNavView.getMenu();
        menu.clear();
        Util.bottomNavSegments.clear();
        int index = 0;
        for (MenuItemNode node: bottomNavNode.getMenuItems()) {
            // Ids run 0, 1, 2 in node order, so getMenuItemAt(itemId) in the listener finds the
            // same node; every order is 0, so items stay in insertion order.
            MenuItem menuItem = menu.add(1, index++, 0, node.getText());
            final String segmentName = node.getBottomNavSegmentId();
            if (segmentName != null) {
                Util.bottomNavSegments.put(segmentName, menuItem.getItemId());
            }
            MenuItemIconLoader loader = new MenuItemIconLoader(this, menuItem, node.getIconUrl());
            iconLoaders.add(loader);
            loader.loadIcon();
            // With a maximum of 5 and 7 nodes, index reaches 5 after the fifth item and the
            // remaining nodes are dropped.
            if (index >= maxItemCount ) {
                break;
            }
        }
        bottomNavView.setVisibility(View.VISIBLE);
        bottomNavView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {

                int itemId = item.getItemId();
                // An id with no matching node is logged and the selection is refused by returning
                // false.
                if (bottomNavNode.getMenuItemAt(itemId) != null) {
                    final Fragment contentFragment = ContentFragment.newInstance(bottomNavNode.getMenuItemAt(itemId).getClickUrl());
                    final Bundle bundle = contentFragment.getArguments();
                    bundle.putBoolean("showDefault", true);
                    bundle.putBoolean("overrideTitle", appAttributes.overrideTitle);

                    FragmentManager fm = getSupportFragmentManager();

                    // pop the backstack back to the beginning
                    if (fm.getBackStackEntryCount() > 0) {
                        fm.popBackStack(fm.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    }
                    fm.beginTransaction()
                            .replace(R.id.main_content, contentFragment)
                            .addToBackStack(null)
                            .commitAllowingStateLoss();
                    return true;
                }
                Log.e("BinuActivity", "onNavigationItemSelected: Can't find the menuItemNode id:" + item.getItemId());
                return false;
            }

        });

        // A negative default position falls back to the first item; since ids equal positions, the
        // same number serves as both index and id, and setSelectedItemId triggers the listener
        // that loads the page.
        final int defaultPos = Math.max(bottomNavNode.getDefaultMenuItemPosition(), 0);
        bottomNavView.getMenu().getItem(defaultPos).setChecked(true);
        bottomNavView.setSelectedItemId(defaultPos);
    }

    /**
     * Compares the stored version code with BuildConfig.VERSION_CODE. The stored value is read
     * once per process into lastVersionCode and the preference is then raised. Every later call in
     * the same process therefore still answers true after an upgrade, while the next process
     * answers false. A fresh install reads 0 and counts as new.
     */
    public final boolean isNewVersion() {
        final int currentVersion = BuildConfig.VERSION_CODE;

        if (lastVersionCode < 0) {
            final SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            lastVersionCode = prefs.getInt("versionCode", 0);
            if (lastVersionCode < currentVersion) {
                prefs.edit().putInt("versionCode", currentVersion).apply();
            }
        }
        return lastVersionCode < currentVersion;
    };

    /**
     * Builds appNode from the parsed APP tag and shows its logo in the toolbar in place of the
     * title. It turns on proxy tracking for each analysis node. On a new version, when the app
     * asks for it, it also reports the installed apps.
     */
    public final void loadApp(TagNode appTag, String appNodeUrl) throws ClassCastException {

        appNode = new AppNode(appTag, appNodeUrl);
        final String logo = appNode.getLogo();
        final ImageView toolbarImage = toolbar.findViewById(R.id.toolbar_image);

        if (logo == null || logo.isEmpty()) {
            toolbarImage.setVisibility(View.GONE);
        } else {
            ActionBar ab = getSupportActionBar();
            ab.setDisplayShowTitleEnabled(false);
            final ViewGroup.LayoutParams logoParams = toolbarImage.getLayoutParams();
            HashMap<String, Integer> dimensions = new HashMap<>();
            // The logo URL is optimized for the image view's width, and the resize width is read
            // from the "dw" entry it puts in dimensions; height 0 keeps the aspect ratio.
            final String logoUrl = ImageOptimizer.optimize(logoParams.width, 0, logo, dimensions);
            new ImageLoader().load(logoUrl).resize(dimensions.get("dw"), 0).priority(Picasso.Priority.LOW).into(toolbarImage);
        }

        for (AnalysisNode node: appNode.getAnalysisNodes().values()) {
            BinuProxy.getSettings().enableTracking(getApplicationContext(), node.getPlatform().value(), node.getId(), node.trackNavigation());
        }

        if (isNewVersion() && appNode.sendApps()) {
            new Util.InstalledAppsReporter().execute(getApplicationContext());
        }
    }
}
