/*
 * Drives the sample app's content pages as a user does, through the drawer, the bottom bar, links,
 * buttons and list rows, and checks what each page renders. Each test begins with startApp, opens
 * a page, then waits on the main looper with waitText or ticking until the expected text or image
 * appears. Small helpers find views in tree order, locate spans by the exact text they cover,
 * scroll list rows into view and read a bitmap's source resource. StubServers.requests() is
 * searched to check which URLs the app fetched.
 */
package nu.bi.binuapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.content.Context;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Spinner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import nu.bi.coreapp.BinuActivity;
import nu.bi.coreapp.ContentFragment;
import nu.bi.coreapp.ImageLoader;
import nu.bi.coreapp.MarkdownView;
import nu.bi.coreapp.R;
import nu.bi.coreapp.styles.ExternalURLSpan;
import nu.bi.coreapp.styles.HorizontalLineSpan;
import nu.bi.coreapp.styles.InternalURLSpan;

/** J3-J8, J10, J11: the sample app's pages opened from the drawer and the bottom navigation. */
@RunWith(RobolectricTestRunner.class)
public class ContentPagesTest extends AppTest {

    /**
     * Both conditions are needed: text alone could still match the page that was on screen before,
     * while the splash is gone.
     */
    static void waitText(BinuActivity activity, String text) throws Exception {
        AppScreen.waitFor(() -> AppScreen.pageShown(activity) && AppScreen.text(activity.mainContent).contains(text), 20000);
    }

    /** Taps the drawer item with the title. */
    /** Waits for the condition while the clock runs (Picasso delivers its images in delayed batches). */
    static void ticking(Callable<Boolean> condition) throws Exception {
        // The inner idleFor advances the looper clock by 50 ms on every pass, so delayed posts
        // come due; waitFor's own idle() only runs tasks already due.
        AppScreen.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return condition.call();
        }, 10000);
    }

    /**
     * Occurrences of the part, found by splitting on it literally; the -1 limit keeps trailing
     * empty pieces. Example: "a/x/b/x" split on "x" gives "a/", "/b/" and "", three pieces, so 2.
     */
    static int count(String requests, String part) {
        return requests.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    /**
     * Depth-first and in child order, so index 0 is the first match in layout order and the last
     * match is the deepest, latest one.
     */
    @SuppressWarnings("unchecked")
    static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        // Only this view's own visibility is checked: a match inside an invisible group is still
        // collected if it is itself visible.
        if (type.isInstance(root) && root.getVisibility() == View.VISIBLE) {
            found.add((T) root);
        }
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                found.addAll(views(group.getChildAt(i), type));
            }
        }
        return found;
    }

    @Test
    public void drawerOpensPagesAndBackOpensItThenLeaves() throws Exception {
        MainActivity activity = startApp();
        Menu drawer = activity.navigationView.getMenu();
        // Drawer icons arrive after the page, so the clock is run until the third item has one.
        ticking(() -> drawer.getItem(2).getIcon() != null);
        assertEquals("Cards", drawer.getItem(2).getTitle().toString());

        // a link to a page that is not a doc, left before its answer comes
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.main_content,
                ContentFragment.newInstance("http://content.binuapp.example/app.xml")).addToBackStack(null).commit();
        // Runs the transaction at once, so the app.xml fragment is in place when the drawer choice
        // replaces it.
        activity.getSupportFragmentManager().executePendingTransactions();
        choose(activity, "Cards");
        waitText(activity, "Market");
        // The late answer for app.xml must not bring the home page back over the Cards page.
        assertFalse(AppScreen.text(activity.mainContent).contains("Welcome"));

        // With the drawer closed, the first back press does not leave: it shows the exit toast and
        // opens the drawer.
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.nav_drawer_exit), ShadowToast.getTextOfLatestToast());
        ticking(() -> {
            activity.drawerLayout.computeScroll(); // the frames of its slide
            return activity.drawerLayout.isDrawerOpen(GravityCompat.START);
        });
        // With the drawer open, a second back press finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /** The span of the type that covers exactly the part of the text. */
    static <T> T spanOver(Spanned text, String part, Class<T> type) {
        // Uses the first occurrence of the part; only a span starting and ending exactly on it
        // counts, so wider spans such as a whole paragraph's are passed over.
        int start = text.toString().indexOf(part);
        for (T span : text.getSpans(start, start + part.length(), type)) {
            if (text.getSpanStart(span) == start && text.getSpanEnd(span) == start + part.length()) {
                return span;
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " over " + part);
    }

    /**
     * Checks the home page's rendered markdown: its plain text, its style, link and rule spans,
     * and its single image loaded through the image server.
     */
    @Test
    public void markdownPageShowsStyledTextLinksAndImage() throws Exception {
        MainActivity activity = startApp();
        MarkdownView view = activity.mainContent.findViewById(R.id.markdown_text);
        assertEquals("Welcome\n\nThis is the sample app, with emphasis, code and strike-through.\n\nLists\n\n \u2022  apples\n \u2022  pears\n"
                + " 1.  first\n 2.  second\nOpen the list\n here, or a site\n outside.\n\n-\n\n\uFFFC", view.getText().toString());
        Spanned text = (Spanned) view.getText();
        assertEquals(Typeface.BOLD, spanOver(text, "Welcome\n\n", StyleSpan.class).getStyle());
        assertEquals(0xFF1565C0, spanOver(text, "Welcome\n\n", ForegroundColorSpan.class).getForegroundColor());
        assertEquals(Typeface.BOLD, spanOver(text, "sample app", StyleSpan.class).getStyle());
        assertEquals(Typeface.ITALIC, spanOver(text, "emphasis", StyleSpan.class).getStyle());
        assertEquals("monospace", spanOver(text, "code", TypefaceSpan.class).getFamily());
        spanOver(text, "strike-through", StrikethroughSpan.class);
        // An InternalURLSpan holds a link the app opens itself, with the full list.xml URL as
        // target; the next check expects an ExternalURLSpan on the other link.
        assertEquals("http://content.binuapp.example/list.xml", spanOver(text, "the list\n", InternalURLSpan.class).target);
        spanOver(text, "a site\n", ExternalURLSpan.class);
        spanOver(text, "-\n\n", HorizontalLineSpan.class);
        // One loader per image in the text.
        assertEquals(1, view.imageLoaders.size());
        // The text is read anew on each pass; the wait ends once the image span's bitmap is no
        // longer the no_image placeholder.
        ticking(() -> shadowOf(((BitmapDrawable) spanOver((Spanned) view.getText(), "\uFFFC", ImageSpan.class).getDrawable())
                .getBitmap()).getCreatedFromResId() != R.drawable.no_image);
        // The image URL was requested through the image server host, with the content URL after
        // its fetch path.
        assertTrue(StubServers.requests().contains(
                "h2image.vendor.example/image/fetch/q_60,c_limit,w_296/http://content.binuapp.example/img/logo.png"));
        // an image that fails to load does not stop the next one
        view.setText("![a](http://content.binuapp.example/img/none.png) ![b](http://content.binuapp.example/img/logo.png)");
        // The span at the last character belongs to the second image, so this waits for the image
        // after the failing one.
        ticking(() -> shadowOf(((BitmapDrawable) ((Spanned) view.getText()).getSpans(view.length() - 1, view.length(),
                ImageSpan.class)[0].getDrawable()).getBitmap()).getCreatedFromResId() != R.drawable.no_image);

        // A span taken from the first page's text still opens its target after setText.
        spanOver(text, "the list\n", InternalURLSpan.class).onClick(view);
        waitText(activity, "Apple");
    }

    /**
     * Lists and card grids share this recycler view id.
     */
    static RecyclerView recycler(BinuActivity activity) {
        return activity.mainContent.findViewById(R.id.recyclerview_fragment);
    }

    /** The row at the adapter position, scrolled into view. */
    static View row(RecyclerView recycler, int position) throws Exception {
        // The holder exists only after a layout pass on the main looper, hence scrolling first and
        // then waiting.
        recycler.scrollToPosition(position);
        AppScreen.waitFor(() -> recycler.findViewHolderForAdapterPosition(position) != null, 5000);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Chooses the filter option at the position, the spinner scrolled into view. */
    static void select(RecyclerView list, int option) throws Exception {
        ((Spinner) row(list, 0).findViewById(R.id.filter_spinner)).setSelection(option);
    }

    /**
     * Covers the fruit list: per-item layouts, rebinding, a stored favourite, the filter spinner
     * and opening an item's detail page.
     */
    @Test
    public void listShowsLayoutsFiltersStoresFavouritesAndOpensItems() throws Exception {
        MainActivity activity = startApp();
        Context context = activity.getApplicationContext();
        // Removes favourites stored earlier, so Cherry's box starts unchecked.
        context.getSharedPreferences("fruit", Context.MODE_PRIVATE).edit().clear().commit();
        choose(activity, "List");
        waitText(activity, "Apple");
        RecyclerView list = recycler(activity);
        // Six rows: the filter row at position 0 and the items after it.
        assertEquals(6, list.getAdapter().getItemCount());
        Spinner filter = row(list, 0).findViewById(R.id.filter_spinner);
        assertEquals("All", filter.getSelectedItem().toString());
        // Rows use different layouts: row 1 a LinearLayout, row 2 a RelativeLayout, row 3 the list
        // item layout.
        assertTrue(row(list, 1) instanceof android.widget.LinearLayout);
        assertTrue(AppScreen.text(row(list, 1)).contains("Apple"));
        // a row bound again before its views were added shows its item once
        RecyclerView.ViewHolder apple = list.findViewHolderForAdapterPosition(1);
        list.getAdapter().bindViewHolder(apple, 1);
        // Binding twice before the views are added must not leave Apple's content in the row
        // twice.
        list.getAdapter().bindViewHolder(apple, 1);
        // A condition already true with no time limit still runs one idle pass, so the views
        // posted by the binds get added.
        AppScreen.waitFor(() -> true, 0);
        // Two children mean the item's views appear once, not once per bind.
        assertEquals(2, ((android.view.ViewGroup) apple.itemView).getChildCount());
        assertTrue(row(list, 2) instanceof android.widget.RelativeLayout);
        assertEquals(R.layout.recyclerview_list_item, list.getAdapter().getItemViewType(3));
        View cherry = row(list, 4);
        AppScreen.waitFor(() -> AppScreen.text(cherry).contains("Cherry"), 5000);
        // Both sizes above zero mean the Cherry row's markdown and image have been laid out.
        AppScreen.waitFor(() -> views(cherry, MarkdownView.class).get(0).getWidth() > 0
                && views(cherry, ImageView.class).get(0).getWidth() > 0, 5000);
        CheckBox fav = cherry.findViewById(R.id.fav_toggle);
        assertFalse(fav.isChecked());
        fav.performClick();
        // Ticking the box stores the item's value, "cherry", as a key in the "fruit" preferences.
        assertTrue(context.getSharedPreferences("fruit", Context.MODE_PRIVATE).contains("cherry"));

        select(list, 1);
        // Two rows: the filter row plus Cherry, the item just marked, at position 1.
        AppScreen.waitFor(() -> list.getAdapter().getItemCount() == 2, 5000);
        assertTrue(AppScreen.text(row(list, 1)).contains("Cherry"));
        select(list, 2);
        AppScreen.waitFor(() -> list.getAdapter().getItemCount() == 4, 5000);
        select(list, 0);
        // Option 0, "All", brings back all six rows.
        AppScreen.waitFor(() -> list.getAdapter().getItemCount() == 6, 5000);

        row(list, 4).performClick();
        waitText(activity, "Fruit detail");
        // Opening the row requests detail.xml with the list's name and the row's value as query
        // parameters.
        AppScreen.waitFor(() -> StubServers.requests().contains("detail.xml?list_id=fruit&list_val=cherry"), 5000);
    }

    @Test
    public void cardsShowInAStyledGrid() throws Exception {
        MainActivity activity = startApp();
        choose(activity, "Cards");
        waitText(activity, "Lake");
        RecyclerView grid = recycler(activity);
        // The cards lie in a two-column staggered grid.
        assertEquals(2, ((StaggeredGridLayoutManager) grid.getLayoutManager()).getSpanCount());
        List<CardView> cards = views(grid, CardView.class);
        assertEquals(3, cards.size());
        // The corner radius is 6 dp converted to pixels with the display density, allowing half a
        // pixel either way.
        assertEquals(activity.getResources().getDisplayMetrics().density * 6, cards.get(0).getRadius(), 0.5f);
        assertTrue(AppScreen.text(cards.get(1)).contains("Market"));
        // A card background that is not a plain ColorDrawable.
        assertFalse(cards.get(0).getBackground() instanceof ColorDrawable);
    }

    /** The pager's page on the screen. */
    static View shownPage(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            // The child whose left edge equals the pager's scroll offset is the page in view.
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("no page shown");
    }

    @Test
    public void tabsShowTheDefaultTabAndLoadTheSelectedOne() throws Exception {
        MainActivity activity = startApp();
        choose(activity, "Tabs");
        waitText(activity, "First tab");
        TabLayout tabs = activity.mainContent.findViewById(R.id.tab_content);
        ViewPager pager = activity.mainContent.findViewById(R.id.viewpager_content);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Second", tabs.getTabAt(1).getText().toString());
        // The first tab is the default one.
        assertEquals(0, pager.getCurrentItem());
        assertTrue(AppScreen.text(shownPage(pager)).startsWith("First tab"));
        tabs.getTabAt(1).select();
        ticking(() -> {
            pager.computeScroll(); // the frames of its slide
            // The slide is complete when the scroll offset reaches one pager width, putting the
            // second page in view.
            return pager.getScrollX() == pager.getWidth();
        });
        assertEquals(1, pager.getCurrentItem());
        // The second tab's page is loaded when it is selected.
        assertTrue(AppScreen.text(shownPage(pager)).startsWith("Second tab\n\nThis page was loaded"));
    }

    /** The resource an image view's bitmap came from: a placeholder's id, or none (-1) once loaded. */
    static int source(ImageView view) {
        // Gives 0 when the view holds no BitmapDrawable; the tests treat -1 as an image that has
        // loaded.
        return view.getDrawable() instanceof BitmapDrawable
                ? shadowOf(((BitmapDrawable) view.getDrawable()).getBitmap()).getCreatedFromResId() : 0;
    }

    @Test
    public void imageLoadsThroughTheImageServerOpensItsLinkAndLoadsOnTap() throws Exception {
        MainActivity activity = startApp();
        choose(activity, "Image");
        // The page's images arrive asynchronously; the last two image views in tree order are the
        // photo and the tap-to-load image.
        AppScreen.waitFor(() -> views(activity.mainContent, ImageView.class).size() >= 2, 10000);
        List<ImageView> images = views(activity.mainContent, ImageView.class);
        ImageView photo = images.get(images.size() - 2), onTap = images.get(images.size() - 1);
        ticking(() -> source(photo) == -1);
        // (?s) lets . match the newlines of the request log; the number in the path may be any
        // digits.
        assertTrue(StubServers.requests().matches("(?s).*h2image.vendor.example/image/fetch/c_fit,w_\\d+/"
                + "http://content.binuapp.example/img/photo.png.*"));
        // The tap-to-load image shows the download icon until tapped.
        assertEquals(R.drawable.ic_file_download_black_24dp, source(onTap));
        onTap.performClick();
        ticking(() -> source(onTap) == -1);
        // a failing load with no size set is tried again at the image's own size
        ImageView none = new ImageView(activity);
        // The image view is never added to a layout, so it has no size of its own.
        new ImageLoader().load("http://content.binuapp.example/img/none.png").into(none);
        // The load fails and leaves the no_image placeholder in place.
        ticking(() -> source(none) == R.drawable.no_image);
        photo.performClick();
        waitText(activity, "Welcome");
        // The photo's link opens the home page, whose fragment has showDefault set.
        assertTrue(((ContentFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_content)).showDefault);
    }

    @Test
    public void buttonsOpenTheirPageAndReload() throws Exception {
        MainActivity activity = startApp();
        choose(activity, "Buttons");
        waitText(activity, "Reload");
        String page = "content.binuapp.example/buttons.xml";
        // Requests for the page made before the tap, so a reload shows up as a higher count.
        int before = count(StubServers.requests(), page);
        List<Button> buttons = views(activity.mainContent, Button.class);
        // The second button reloads this page: a new request for it, then its text again.
        buttons.get(1).performClick();
        AppScreen.waitFor(() -> count(StubServers.requests(), page) > before, 10000);
        waitText(activity, "Reload");
        // The first button opens the home page.
        views(activity.mainContent, Button.class).get(0).performClick();
        waitText(activity, "Welcome");
    }

    @Test
    public void bottomNavigationOpensPagesAndHidesOnScroll() throws Exception {
        MainActivity activity = startApp();
        Menu bar = activity.bottomNavView.getMenu();
        // The bottom bar has three items, List at index 1.
        assertEquals(3, bar.size());
        assertEquals("List", bar.getItem(1).getTitle().toString());
        ticking(() -> bar.getItem(2).getIcon() != null);
        // The bar's item views are found by ids 0 and 1; 1 opens the List page and 0 the home
        // page.
        activity.bottomNavView.findViewById(1).performClick();
        waitText(activity, "Apple");
        activity.bottomNavView.findViewById(0).performClick();
        waitText(activity, "Welcome");

        NestedScrollView page = views(activity.mainContent, NestedScrollView.class).get(0);
        page.startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
        // A 30 pixel scroll down, offered to the parents before the page scrolls, hides the bar.
        page.dispatchNestedPreScroll(0, 30, new int[2], null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // After the 500 ms animation the bar is moved down by its full height, out of sight.
        assertEquals(activity.bottomNavView.getHeight(), activity.bottomNavView.getTranslationY(), 0.5f);
        page.dispatchNestedPreScroll(0, -30, new int[2], null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Scrolling back up by 30 pixels returns the bar to its place.
        assertEquals(0, activity.bottomNavView.getTranslationY(), 0.5f);
    }
}
