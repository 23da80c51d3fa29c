/*
 * Builds a list of items, either from a parsed tag or from nodes that are already built. It also
 * holds list-wide settings: title, tab visibility, auto-tab mode, divider height, selection limit,
 * style and an optional filter. When reading a tag, it parses the list's action and layout
 * attributes first and passes them to every child ItemNode as defaults. Attribute parsing must
 * therefore finish before the children are built. Items keep document order, and the style is
 * resolved lazily from Stylesheet on first request.
 */
package nu.bi.coreapp.layoutnodes;

import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Iterator;

import nu.bi.coreapp.styles.ListStyle;
import nu.bi.coreapp.styles.Stylesheet;
import nu.bi.coreapp.treebuilder.Attribute;
import nu.bi.coreapp.treebuilder.AttributeList;
import nu.bi.coreapp.treebuilder.TagNode;
import nu.bi.coreapp.treebuilder.TreeNode;
import nu.bi.coreapp.treebuilder.TreeNodeType;

public class ListNode extends TagNode {
    public ArrayList<ItemNode> items;
    public String title;
    public boolean divider;
    public boolean showTab;
    public int dividerHeight;
    public String id;
    public AutoTab autoTab;
    public ItemNode.Action action;
    public int layoutId;
    public FilterNode filter;
    public ListStyle style;
    public int maxSelected;

    /**
     * Keeps only ItemNode and FilterNode entries from children, in order. If several filters are
     * given, the last one is kept. The style is looked up only when a name is given.
     */
    public ListNode(String title, ArrayList<TagNode> children, @Nullable String id, @Nullable String styleName) {
        super(Label.LIST);
        divider = true;
        showTab = false;
        // These defaults hold until an attribute overrides them: divider height -1, auto tab HIDE,
        // action NONE, the relative layout and maxSelected zero.
        dividerHeight = -1;
        autoTab = AutoTab.HIDE;
        action = ItemNode.Action.NONE;
        layoutId = ItemNode.layoutIds.get("relative");
        maxSelected = 0;

        this.title = title;
        this.id = id;
        items = new ArrayList();
        for (TagNode node : children) {
            if (node instanceof ItemNode) {
                items.add((ItemNode) node);
            } else if (node instanceof FilterNode)
                filter = (FilterNode) node;
        }
        if (styleName != null)
            style = (ListStyle) Stylesheet.getStyle("list", styleName, null);
    }

    public ListNode(TagNode node, String baseUrl) {
        super(node.getName());
        divider = true;
        showTab = false;
        dividerHeight = -1;
        autoTab = AutoTab.HIDE;
        action = ItemNode.Action.NONE;
        layoutId = ItemNode.layoutIds.get("relative");
        maxSelected = 0;
        AttributeList attrList = node.getAttrList();
        if (attrList != null) {
            for (Iterator<Attribute> it = attrList.getIterator(); it.hasNext(); ) {
                Attribute attr = it.next();
                // Attribute names are lowercased, so matching here is case-insensitive, unlike in
                // ItemNode.
                switch (attr.getName().toLowerCase()) {
                    case "title":
                        title = attr.getValue();
                        break;
                    case "showtab":
                        showTab = attr.getValue().equalsIgnoreCase("true");
                        break;
                    case "divider-height":
                        // A non-numeric value throws NumberFormatException, unlike maxselected
                        // below, which falls back to zero.
                        dividerHeight = Integer.parseInt(attr.getValue());
                        break;
                    case "id":
                        id = attr.getValue();
                        break;
                    case "autotab":
                        try {
                            // An unknown mode name falls back to HIDE.
                            autoTab = AutoTab.valueOf(attr.getValue().toUpperCase());
                        } catch (IllegalArgumentException ex) {
                            autoTab = AutoTab.HIDE;
                        }
                        break;
                    case "action":
                        try {
                            action = ItemNode.Action.valueOf(attr.getValue().toUpperCase());
                        } catch (IllegalArgumentException ex) {
                            action = ItemNode.Action.NONE;
                        }
                        break;
                    case "layout":
                        Integer layoutInt = ItemNode.layoutIds.get(attr.getValue().toLowerCase());
                        // An unknown layout name keeps the relative default or the value from an
                        // earlier layout attribute.
                        layoutId = layoutInt != null ? layoutInt : layoutId;
                        break;
                    case "maxselected":
                        try {
                            maxSelected = Integer.parseInt(attr.getValue());
                        } catch (NumberFormatException ex) {
                            maxSelected = 0;
                        }
                        break;
                    case "style":
                        style = (ListStyle) Stylesheet.getStyle("list", attr.getValue(), null);
                        break;
                }
            }
        }
        items = new ArrayList();
        // Children are read only after all attributes, so every item gets the final list action
        // and layout. For example, layout="linear" makes item_linear the default for items that
        // have no layout attribute of their own.
        for (TreeNode child = node.getChild(); child != null; child = child.getSibling()) {
            if (child.getType() == TreeNodeType.TAG) {
                TagNode tagNode = (TagNode) child;
                switch (tagNode.mLabel) {
                    case ITEM:
                        items.add(new ItemNode(tagNode, baseUrl, action, layoutId));
                        break;
                    case FILTER:
                        // only the first valid filter is used
                        if (filter == null) {
                            FilterNode theFilter = new FilterNode(tagNode);
                            if (theFilter.isValid())
                                filter = new FilterNode(tagNode);
                        }
                        break;
                }
            }
        }
    }

    public ItemNode.Action getAction() {
        return action;
    }

    public AutoTab getAutoTab() {
        return autoTab;
    }

    public int getDividerHeight() {
        return dividerHeight;
    }

    public FilterNode getFilter() {
        return filter;
    }

    public String getId() {
        return id;
    }

    public ItemNode getItemAt(int position) {
        // An empty list, a negative position or a position past the end gives null instead of
        // throwing.
        if (items != null && !items.isEmpty() && position >= 0 && position < items.size()) {
            return items.get(position);
        }
        return null;
    }

    public int getItemCount() {
        // Both constructors assign items, so no null check is made here.
        return items.size();
    }

    public ArrayList<ItemNode> getItems() {
        return items;
    }

    public int getLayoutId() {
        return layoutId;
    }

    public int getMaxSelected() {
        return maxSelected;
    }

    public ListStyle getStyle() {
        // Lazily falls back to the default list style and caches it in the field.
        if (style == null) {
            style = (ListStyle) Stylesheet.getStyle("list", "default", null);
        }
        return style;
    }

    public String getTitle() {
        return title;
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public boolean isShowTab() {
        return showTab;
    }

    public void setAutoTab(AutoTab tab) {
        autoTab = tab;
    }

    public void setShowTab(boolean show) {
        showTab = show;
    }

    public void setTitle(String newTitle) {
        title = newTitle;
    }

    public boolean useDivider() {
        // The divider field starts true in both constructors, and no method in the class changes
        // it.
        return divider;
    }

    public enum AutoTab {HIDE, SHOW, OFF}
}
