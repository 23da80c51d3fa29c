/*
 * Drives a RecyclerView from a layout-node tree. For a ListNode it shows the node's items and,
 * when the list has a filter, an extra spinner row at adapter position 0 that shifts every item
 * down by one. ItemHolder renders each item in one of three ways. A plain list-item layout only
 * gets its style. The favourites layout gets a ConstraintSet chain plus a toggle that writes the
 * item's tags to shared preferences. Any other layout has its children placed by a runnable that
 * waits for the container's width. FilterHolder saves the spinner choice and passes it as the
 * constraint to ItemFilter, which rebuilds visibleItems from allItems and refreshes the list.
 * Tapping a row or a clickable image replaces main_content with a ContentFragment.
 */
package nu.bi.coreapp;

import app.log.DebugLog;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.constraint.Guideline;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Set;

import nu.bi.coreapp.layoutnodes.CardNode;
import nu.bi.coreapp.layoutnodes.DocNode;
import nu.bi.coreapp.layoutnodes.FilterNode;
import nu.bi.coreapp.layoutnodes.ImageNode;
import nu.bi.coreapp.layoutnodes.ItemNode;
import nu.bi.coreapp.layoutnodes.ListNode;
import nu.bi.coreapp.layoutnodes.MarkdownNode;
import nu.bi.coreapp.layoutnodes.OptionNode;
import nu.bi.coreapp.layoutnodes.TabNode;
import nu.bi.coreapp.layoutnodes.WebviewNode;
import nu.bi.coreapp.treebuilder.TagNode;

public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>  implements Filterable {

    /**
     * Rows currently shown. The ListNode constructor makes it the same list object as allItems,
     * and each filter pass replaces it with a new list.
     */
    public ArrayList<ItemNode> visibleItems;
    /**
     * Full item list that every filter pass starts from. The CardNode constructor leaves it null.
     */
    public ArrayList<ItemNode> allItems;
    public TagNode     rootNode;
    /**
     * True only when the ListNode has a filter node. It adds the spinner row at position 0 and
     * offsets every item position by one.
     */
    public boolean     hasFilter = false;
    public FilterNode  filterNode;
    public ItemFilter itemFilter;
    /**
     * The single filter row holder, created on first request and reused after that.
     */
    public RecyclerView.ViewHolder  filterHolder;
    /**
     * Set true only when the filter holder is first created and false when it is reused or a
     * filter result is published. Spinner setup in onBindViewHolder runs only while it is true.
     */
    public boolean showFilter;
    public LayoutInflater inflater;
    public SharedPreferences preferences;

    @Override
    public Filter getFilter() {
        // Created lazily, so the holder and any other caller share one ItemFilter.
        if(itemFilter == null)
            itemFilter = new ItemFilter();
        return itemFilter;
    }

    public ItemNode getItem(int position) {
        // Maps an adapter position to a visibleItems index. With a filter row, position 1 reads
        // index 0. Without one, position 1 reads index 1.
        return visibleItems.get(position - (hasFilter ? 1 : 0));
    }

    @Override
    public int getItemCount() {
        // With 5 visible items and a filter, this reports 6 rows.
        return visibleItems.size() + (hasFilter ? 1 : 0);
    }

    /**
     * Removes the item shown at the adapter position from allItems and, under an active filter,
     * from the displayed rows as well.
     */
    public void onItemRemoved(int position) {

        // allItems and visibleItems may be one list. In that case the second remove finds nothing
        // left to remove, which ArrayList.remove(Object) tolerates.
        ItemNode item = getItem(position);
        allItems.remove(item);
        visibleItems.remove(item);
        notifyItemRemoved(position);
    }

    @Override
    public int getItemViewType(int position) {
        // -2 marks the filter row. Every other row uses its item's layout resource id as the view
        // type, so onCreateViewHolder can inflate the type directly.
        if(rootNode instanceof ListNode && hasFilter && position == 0)
            return -2;
        return getItem(position).getLayoutId();
    }

    public RecyclerViewAdapter(CardNode node) {

        // Sets only the root and the shown items. hasFilter stays false, so there is no filter row
        // and no position offset.
        rootNode        = node;
        visibleItems    = node.getItems();
    }

    public RecyclerViewAdapter(LayoutInflater inflater, ListNode node, SharedPreferences preferences) {

        rootNode        = node;
        filterNode      = node.getFilter();
        hasFilter       = (filterNode != null);
        allItems        = node.getItems();
        visibleItems    = allItems;
        this.inflater   = inflater;
        this.preferences= preferences;

        // Calls removeSelected on the filter for any list whose action is not FAV.
        if (hasFilter && node.getAction() != ItemNode.Action.FAV) {
            filterNode.removeSelected();
        }
        // Undoes the pause that ItemHolder.onClick applies to "listImg" image loads before it
        // navigates away.
        ImageLoader.resumeTag("listImg");
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if(holder instanceof FilterHolder) {

            // Skipped on later binds of the reused holder, so the spinner keeps its adapter and
            // listener once they are set.
            if (showFilter) {

                FilterHolder    fHolder = (FilterHolder) holder;
                Spinner         spinner = (Spinner) fHolder.container.findViewById(R.id.filter_spinner);

                ArrayAdapter adapter = new ArrayAdapter<>(fHolder.container.getContext(), android.R.layout.simple_spinner_item, fHolder.filterNode.getOptions());
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinner.setAdapter(adapter);
                // The holder listens itself, so each selection saves its position and runs the
                // filter.
                spinner.setOnItemSelectedListener(fHolder);
                // Restores the saved or default option without animation.
                spinner.setSelection(fHolder.position, false);

                String prompt = fHolder.filterNode.getPrompt();
                spinner.setPrompt(prompt);

                ((TextView) fHolder.container.findViewById(R.id.filter_prompt)).setText(prompt);
            }

            // Returns so the filter row never reaches the ItemHolder cast below.
            return;
        }

        ItemHolder  iHolder = (ItemHolder) holder;
        ItemNode    node    = getItem(position);

        // Passes the index within visibleItems, not the adapter position.
        iHolder.bind(node, position - (hasFilter ? 1 : 0), this.preferences);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        if(viewType == -2) {

            // Only one FilterHolder is ever made. Later requests get the same holder with
            // showFilter cleared, so the spinner is not rebuilt.
            if(filterHolder == null) {
                showFilter = true;
                filterHolder = new FilterHolder(inflater.inflate(R.layout.spinner_filter, parent, false), getFilter(), filterNode);
            } else {
                showFilter = false;
            }
            return filterHolder;
        }

        // viewType is the item's layout resource id, as set by getItemViewType.
        View    view    = inflater.inflate(viewType, parent, false);

        ((ListNode) rootNode).getStyle().apply(view);

        // Every row holder keeps the root node, which onClick and the favourites limit read.
        return new ItemHolder(view, rootNode);
    }

    /**
     * Android's Filter runs performFiltering on a worker thread and publishResults on the UI
     * thread, so only publishResults touches the adapter's list.
     */
    public class ItemFilter extends Filter {

        @Override
        public FilterResults performFiltering(CharSequence constraint) {

            FilterResults   results         = new FilterResults();
            ArrayList       filteredList    = new ArrayList();

            // An empty constraint or "#ALL", in any case, keeps every item.
            if(constraint.length() >= 1 && !constraint.toString().equalsIgnoreCase("#ALL")) {

                // "#SELECTED" keeps items with no id, and items whose id has a string set stored
                // in preferences, which the favourites toggle writes. If preferences is null, only
                // items without an id pass.
                if(constraint.toString().equalsIgnoreCase("#SELECTED")) {

                    for(ItemNode item : allItems) {

                        String id = item.getItemId();
                        if(id == null || (preferences != null && preferences.getStringSet(id, null) != null)) {
                            filteredList.add(item);
                        }
                    }
                } else {

                    // Any other constraint is treated as a tag. For "news", an item tagged {news,
                    // sport} passes, an untagged item passes, and an item tagged only {sport} is
                    // dropped.
                    for(ItemNode item : allItems) {

                        Set<String> tags = item.getItemTags();

                        if(tags.isEmpty() || tags.contains(constraint.toString())) {
                            filteredList.add(item);
                        }
                    }
                }

            } else {
                filteredList.addAll(allItems);
            }

            results.values  = filteredList;
            results.count   = filteredList.size();

            return results;
        }

        @Override
        public void publishResults(CharSequence constraint, FilterResults results) {
            // Replaces the shown list with the new one, leaving allItems unchanged for the next
            // pass.
            visibleItems = (ArrayList<ItemNode>) results.values;
            // Cleared so the rebind caused by notifyDataSetChanged leaves the filter spinner as it
            // is.
            showFilter = false;
            notifyDataSetChanged();
        }
    }

    /**
     * Binds one item row and opens its target on tap. node is the adapter's root, not the item.
     */
    public static class ItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public     ViewGroup   container;
        public     String      clickUrl;
        public     TagNode     node;
        /**
         * Index of the bound item within visibleItems, used as the fragment position for non-list
         * roots.
         */
        public     int         position;
        /**
         * Identifies the newest pending layout pass. A rebind replaces it, which makes older
         * runnables stop.
         */
        public     Runnable    layoutRunnable;

        /**
         * The whole row is the click target, and the view is assumed to be a ViewGroup.
         */
        public ItemHolder(View v, TagNode node) {
            super(v);
            this.container  = (ViewGroup) v;
            this.node       = node;
            this.container.setOnClickListener(this);
        }

        public void bind(ItemNode item, int position, final SharedPreferences prefs) {

            clickUrl    = item.getClickUrl();
            this.position = position;

            final Context               context     = container.getContext();
            final LayoutInflater        inflater    = LayoutInflater.from(context);
            final ItemNode              item_        = item;

            // Item style is applied before any layout-specific building.
            item.getStyle().apply(container);

            int layoutId = item.getLayoutId();

            switch(layoutId) {

                // This layout needs only the style.
                case R.layout.recyclerview_list_item:
                    // nothing to build for this layout
                    break;

                default:

                    // Clears the children added by the previous bind before rebuilding.
                    container.removeAllViewsInLayout();

                    // Images and markdown add their weight, and any other child adds 1. For
                    // example, image weight 1, markdown weight 3 and one webview give a total of
                    // 5.
                    int total = 0;
                    for (TagNode child : item.getElements()) {
                        if (child instanceof ImageNode) {
                            total += ((ImageNode) child).getWeight();
                        } else if (child instanceof MarkdownNode) {
                            total += ((MarkdownNode) child).getWeight();
                        } else {
                            total++;
                        }
                    }
                    final int totalWeight = total;

                    // Width-based sizing needs a laid-out container. The runnable re-posts itself
                    // every 10 ms until the width is non-zero, and does nothing once the holder is
                    // bound again.
                    layoutRunnable = new Runnable() {
                        public void run() {

                            // A stale runnable from an earlier bind ends here.
                            if (layoutRunnable != this) {
                                return;
                            }
                            if (container.getWidth() == 0) {
                                new Handler().postDelayed(this, 10);
                                return;
                            }

                            View w = null, view = null;

                            // Children are placed left to right. w holds the previous child so the
                            // next one can be set RIGHT_OF it.
                            for (TagNode child : item_.getElements()) {

                                switch (child.mLabel) {
                                    case MD:
                                        MarkdownNode mdNode = (MarkdownNode) child;
                                        MarkdownView mdView = (MarkdownView) inflater.inflate(R.layout.item_markdown, container, false);
                                        mdView.setStyle(mdNode.getStyle());
                                        mdView.setText(mdNode.getText());
                                        mdView.getStyle().apply(mdView);
                                        view = mdView;
                                        mdView.setId(Util.generateViewId());
                                        // Width shares and RIGHT_OF rules apply only when the row
                                        // is a RelativeLayout.
                                        if (container instanceof RelativeLayout) {
                                            RelativeLayout.LayoutParams lparams = (RelativeLayout.LayoutParams) mdView.getLayoutParams();
                                            if (w != null) {
                                                lparams.addRule(RelativeLayout.RIGHT_OF, w.getId());
                                            }
                                            // A weight of 0 or less keeps the inflated width with
                                            // a 12dp left margin. Otherwise the markdown gets its
                                            // share of the width: a 1000px container, weight 3 and
                                            // total 5 give 600px, minus the margins.
                                            if (mdNode.getWeight() <= 0) {
                                                lparams.setMargins(Util.dpToPixel(12), 0, 0, 0);
                                            } else {
                                                int weight = mdNode.getWeight();
                                                int ww = container.getWidth() * weight / totalWeight;
                                                lparams.width = ww - (lparams.leftMargin + lparams.rightMargin);
                                            }
                                        }
                                        container.addView(view);
                                        break;

                                    case IMG:

                                        final ImageNode imgNode = (ImageNode) child;
                                        ImageView iview = (ImageView) inflater.inflate(R.layout.item_image, container, false);

                                        view = iview;
                                        iview.setId(Util.generateViewId());

                                        final String clickurl = imgNode.getClickUrl();
                                        // An image is clickable only when it has its own click
                                        // URL.
                                        iview.setClickable(clickurl != null);
                                        if(iview.isClickable()) {

                                            iview.setOnClickListener(new View.OnClickListener() {

                                                @Override
                                                public void onClick(View v) {

                                                    // Opens the image's URL with position -1 and the
                                                    // default content shown.
                                                    Fragment frag = ContentFragment.newInstance(clickurl);
                                                    Bundle args = frag.getArguments();

                                                    args.putBoolean("showDefault", true);
                                                    args.putInt("position", -1);
                                                    BinuAppAttributes appAttribs = BinuActivity.getAppAttributes();
                                                    args.putBoolean("overrideTitle", appAttribs != null && appAttribs.overrideTitle);

                                                    FragmentManager manager = ((BinuActivity) context).getSupportFragmentManager();
                                                    manager.beginTransaction().replace(R.id.main_content, frag).addToBackStack(null).commit();
                                                }
                                            });
                                        }

                                        DisplayMetrics metrics = iview.getContext().getResources().getDisplayMetrics();
                                        int imgW = iview.getLayoutParams().width;
                                        int imgH = iview.getLayoutParams().height;

                                        // In a RelativeLayout, a weighted image takes width ×
                                        // weight / total. In a LinearLayout or CardView, it fills
                                        // the parent and is downloaded at screen width minus 10.
                                        if (container instanceof RelativeLayout) {
                                            RelativeLayout.LayoutParams lparams = (RelativeLayout.LayoutParams) iview.getLayoutParams();
                                            if (w != null) {
                                                lparams.addRule(RelativeLayout.RIGHT_OF, w.getId());
                                            }
                                            if (imgNode.getWeight() <= 0) {
                                                lparams.setMargins(0, 0, Util.dpToPixel(6), 0);
                                                iview.measure(View.MeasureSpec.makeMeasureSpec(iview.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(iview.getHeight(), View.MeasureSpec.EXACTLY));
                                                int h = Math.round(Math.max(imgW, iview.getWidth()) / metrics.density);
                                                h = iview.getMeasuredHeight();
                                            } else {
                                                int weight = imgNode.getWeight();
                                                int maxW = container.getWidth();
                                                imgW = maxW * weight / totalWeight;
                                                imgH = iview.getMeasuredHeight();
                                                iview.getLayoutParams().width = imgW;
                                            }
                                        } else if (container instanceof LinearLayout || container instanceof CardView) {
                                            iview.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                                            imgW = Constants.mConfig.mScreenWidth - 10;
                                            float density = Constants.mConfig.mScreenDensity;
                                        }

                                        // The "listImg" tag lets pauseTag and resumeTag control
                                        // this download.
                                        ImageLoader loader = new ImageLoader()
                                                .tag("listImg");
                                        // imgW is the width the download is sized for.
                                        loader.download(iview, imgNode, imgW, 0);

                                        container.addView(view);
                                        break;

                                    case WEBVIEW:

                                        WebviewNode wvNode = (WebviewNode) child;
                                        BinuWebView wview = (BinuWebView) inflater.inflate(R.layout.item_webview, container, false);
                                        view = wview;
                                        wview.setId(Util.generateViewId());
                                        wview.setData(wvNode);
                                        container.addView(view);
                                        break;

                                    default:
                                        DebugLog.newBuilder("bindItem: unsupported view ").append(child.mLabel.toString()).toString();
                                        break;
                                }
                                // For an unsupported child, view still holds the previous child,
                                // so the next child chains to that one.
                                w = view;
                            }
                        }
                    };
                    // Posted rather than run, so the container can lay out before the first width
                    // check.
                    new Handler().post(layoutRunnable);

                    break;

                // Favourites layout: children are placed in a horizontal ConstraintSet chain that
                // ends at a vertical guideline, with a toggle beyond it.
                case R.layout.item_fav_r:

                    // Keeps the first two children of the inflated layout and drops the views
                    // added by the previous bind.
                    container.removeViews(2, container.getChildCount() - 2);

                    ConstraintSet set = new ConstraintSet();

                    // Cloning from the layout resource resets the constraints to the XML on every
                    // bind.
                    set.clone(context, layoutId);

                    View                    chain           = null;
                    final CheckBox          toggle          = (CheckBox) container.findViewById(R.id.fav_toggle);
                    Guideline               guideV          = (Guideline) container.findViewById(R.id.guide_vertical);
                    String                  itemId          = item.getItemId();

                    // The toggle is live only for FAV items that have an id, and only when
                    // preferences exist.
                    if (item.getAction() == ItemNode.Action.FAV && itemId != null && prefs != null) {
                        Set<String>                     storedTags  = prefs.getStringSet(itemId, null);
                        CompoundButton.OnCheckedChangeListener listener = null;
                        // The listener is removed before restoring the checked state, so rebinding
                        // does not write to preferences.
                        toggle.setOnCheckedChangeListener(null);
                        toggle.setChecked(storedTags != null);
                        toggle.setOnCheckedChangeListener(listener = new CompoundButton.OnCheckedChangeListener() {

                            @Override
                            public void onCheckedChanged(CompoundButton button, boolean checked) {

                                SharedPreferences.Editor editor = prefs.edit();

                                if (button.isChecked()) {
                                    // The limit counts every entry in the preferences file. With a
                                    // maximum of 3 and 3 stored, a new check is undone and a toast
                                    // is shown. The setChecked(false) call re-enters this listener
                                    // and takes the remove branch.
                                    int maxSelected = (node != null) ? ((ListNode) node).getMaxSelected() : 0;
                                    if (maxSelected != 0 && prefs.getAll().size() >= maxSelected) {
                                        toggle.setChecked(false);
                                        Toast.makeText(context, "too many items have been selected", Toast.LENGTH_SHORT).show();
                                    } else {
                                        // Stores the item's tags under its id. The presence of
                                        // this set is what the toggle state and "#SELECTED" test.
                                        editor.putStringSet(item_.getItemId(), item_.getItemTags());
                                    }
                                } else {
                                    editor.remove(item_.getItemId());
                                }
                                editor.apply();
                            }
                        });
                    } else {
                        // Without a toggle, it is hidden and the guideline moves to 16dp from the
                        // end so the chain uses that space.
                        set.setVisibility(R.id.fav_toggle, View.GONE);
                        set.setGuidelineEnd(R.id.guide_vertical, Util.dpToPixel(16));
                    }

                    for (TagNode child : item.getElements()) {


                        // Only images use this id. The other cases generate their own.
                        int viewId = Util.generateViewId();
                        View view = null;

                        switch (child.mLabel) {

                            case WEBVIEW:

                                WebviewNode wvNode = (WebviewNode) child;
                                BinuWebView wView = (BinuWebView) inflater.inflate(R.layout.item_webview, container, false);
                                wView.setId(Util.generateViewId());
                                view = wView;
                                wView.setData(wvNode);
                                chain = addToChain(view, chain, set, wvNode.getWeight());
                                break;

                            case IMG:

                                // This local shadows the holder's node field inside this case.
                                final ImageNode node = (ImageNode) child;
                                ImageView   iView = (ImageView) inflater.inflate(R.layout.item_image, container, false);

                                iView.setId(viewId);
                                final String clickurl = node.getClickUrl();
                                iView.setClickable(clickurl != null);
                                if(iView.isClickable()) {

                                    iView.setOnClickListener(new View.OnClickListener() {

                                        @Override
                                        public void onClick(View v) {

                                            Fragment frag = ContentFragment.newInstance(clickurl);
                                            Bundle args = frag.getArguments();

                                            if(args != null) {
                                                args.putBoolean("showDefault", true);
                                                args.putInt("position", -1);
                                                BinuAppAttributes appAttribs = BinuActivity.getAppAttributes();
                                                args.putBoolean("overrideTitle", appAttribs != null && appAttribs.overrideTitle);
                                            }

                                            FragmentManager manager = ((BinuActivity) context).getSupportFragmentManager();
                                            manager.beginTransaction().replace(R.id.main_content, frag).addToBackStack(null).commit();
                                        }
                                    });
                                }
                                ImageLoader loader = new ImageLoader()
                                        .tag("listImg");
                                // Downloads at the inflated layout width, since the chain sets the
                                // real width later.
                                loader.download(iView, node, iView.getLayoutParams().width, 0);
                                view = iView;
                                chain = addToChain(view, chain, set, node.getWeight());
                                break;

                            case MD:

                                MarkdownNode    mdNode  = (MarkdownNode) child;
                                MarkdownView    mdView  = (MarkdownView) inflater.inflate(R.layout.item_markdown, container, false);

                                mdView.setId(Util.generateViewId());
                                mdView.setStyle(mdNode.getStyle());
                                mdView.setText(mdNode.getText());
                                mdView.getStyle().apply(mdView);
                                chain = addToChain(mdView, chain, set, mdNode.getWeight());
                                break;

                            default:
                                break;
                        }
                    }
                    // Ties the last view's end to the guideline so the chain stops before the
                    // toggle area.
                    if (chain != null) {
                        set.connect(chain.getId(), ConstraintSet.END, guideV.getId(), ConstraintSet.END);
                    }

                    // Applies every constraint at once. The row must be a ConstraintLayout.
                    set.applyTo((ConstraintLayout) container);
                    break;
            }
        }

        @Override
        public void onClick(View v) {

            String.format("onClick: [%s] %s", node.toString(), clickUrl);
            // Image loads pause before navigation. The ListNode adapter constructor resumes them.
            ImageLoader.pauseTag("listImg");

            // A null or empty URL makes the tap do nothing beyond the pause.
            if (clickUrl != null && !clickUrl.isEmpty()) {

                ContentFragment frag = ContentFragment.newInstance(clickUrl);
                Bundle args = frag.getArguments();
                DocNode doc = null;
                int position = this.position;

                // Only list roots change the position. Other roots keep the item's visibleItems
                // index.
                if (node.mLabel == TagNode.Label.LIST) {

                    ListNode.AutoTab autoTab = ((ListNode) node).getAutoTab();

                    // With auto-tabs on, a TabNode is built from the list and position becomes the
                    // clicked URL's tab index. The fragment then gets the tab document.
                    if (autoTab != ListNode.AutoTab.OFF) {
                        ListNode listNode = (ListNode) node;
                        TabNode tabNode = new TabNode(listNode, autoTab == ListNode.AutoTab.SHOW || listNode.isShowTab());
                        position = tabNode.getPosition(clickUrl);
                        doc = new DocNode(tabNode);
                        frag.setDoc(doc);
                    } else {
                        // With auto-tabs off, -1 and showDefault make the fragment show its
                        // default content.
                        position = -1;
                        args.putBoolean("showDefault", true);
                    }
                }

                args.putInt("position", position);
                BinuAppAttributes appAttribs = BinuActivity.getAppAttributes();
                args.putBoolean("overrideTitle", appAttribs != null && appAttribs.overrideTitle);
                // The row's context must be an AppCompatActivity.
                FragmentManager manager = ((AppCompatActivity) container.getContext()).getSupportFragmentManager();
                manager.beginTransaction().replace(R.id.main_content, frag).addToBackStack(null).commit();
            }
        }

        /**
         * Appends v to the horizontal chain after w and returns v as the new tail.
         */
        public final View addToChain(View v, View w, ConstraintSet set, int weight) {

            int viewId = v.getId();

            // A width of 0 means match-constraints, so the chain weights share the free width.
            // Weights 1 and 2, for example, take one third and two thirds.
            set.constrainWidth(viewId, 0);
            set.constrainHeight(viewId, ConstraintSet.WRAP_CONTENT);
            set.centerVertically(viewId, ConstraintSet.PARENT_ID);

            // The first view anchors to the parent start with 8dp, and its chain style applies to
            // the whole chain.
            if (w == null) {
                set.connect(viewId, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, Util.dpToPixel(8));
                set.setHorizontalChainStyle(viewId, ConstraintSet.CHAIN_SPREAD_INSIDE);
            } else {
                // Links both ways, since ConstraintLayout recognises a chain only when neighbours
                // point at each other.
                set.connect(viewId, ConstraintSet.START, w.getId(), ConstraintSet.END, Util.dpToPixel(8));
                set.connect(w.getId(), ConstraintSet.END, viewId, ConstraintSet.START);
            }

            // A weight of -1 leaves the weight unset.
            if (weight > -1) {
                set.setHorizontalWeight(viewId, weight);
            }

            container.addView(v);
            return v;
        }
    }

    /**
     * The filter row. It restores and saves the chosen option under "filter.<id>" in the
     * "MainActivity" preferences.
     */
    public static class FilterHolder extends RecyclerView.ViewHolder implements AdapterView.OnItemSelectedListener {

        public ViewGroup               container;
        public Filter                  filter;
        public FilterNode              filterNode;
        public int                     position = 0;
        public SharedPreferences       prefs;
        public String                  key;

        public FilterHolder(View v, Filter filter, FilterNode fnode) {
            super(v);
            container   = (ViewGroup) v;
            this.filter = filter;
            this.filterNode = fnode;
            key         = DebugLog.newBuilder("filter.").append(fnode.getId()).toString();
            prefs       = v.getContext().getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
            // The saved index wins. Otherwise the filter's default option is used.
            position    = prefs.getInt(key, fnode.getDefaultOptionPosition());
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            // The spinner's entries are the filter's OptionNodes, as set in onBindViewHolder.
            OptionNode node = (OptionNode) parent.getItemAtPosition(position);

            this.position = position;
            prefs.edit().putInt(key, position).apply();

            // The option's value becomes the ItemFilter constraint, for example "#ALL",
            // "#SELECTED" or a tag.
            filter.filter(node.getValue());
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    }
}
