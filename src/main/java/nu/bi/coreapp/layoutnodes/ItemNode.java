/*
 * Builds a display item from a parsed tag. Attributes set the click URL, id, tags, style, line
 * limit, action and layout, and child tags become the item's elements. The static layoutIds table
 * maps lowercase layout names to layout resources, and both constructors, getLayoutId and ListNode
 * read it. The first constructor takes children that are already built. The second reads a TagNode
 * tree and takes an action and layout as defaults, which the tag's own attributes can override.
 * Styles come from Stylesheet, either while parsing or on the first getStyle call.
 */
package nu.bi.coreapp.layoutnodes;

import app.util.net.url.UrlUtil;

import android.support.v4.util.ArrayMap;
import android.support.v4.util.SimpleArrayMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import nu.bi.coreapp.R;
import nu.bi.coreapp.styles.ItemStyle;
import nu.bi.coreapp.styles.Stylesheet;
import nu.bi.coreapp.treebuilder.Attribute;
import nu.bi.coreapp.treebuilder.AttributeList;
import nu.bi.coreapp.treebuilder.TagNode;
import nu.bi.coreapp.treebuilder.TextNode;
import nu.bi.coreapp.treebuilder.TreeNode;
import nu.bi.coreapp.treebuilder.TreeNodeType;

public class ItemNode extends TagNode {
    /**
     * Every lookup lowercases the name or uses a lowercase literal, so keys must stay lowercase.
     * getLayoutId unboxes the fav_r entry, so removing that key would make the call throw a
     * NullPointerException.
     */
    public static final SimpleArrayMap<String, Integer> layoutIds = new ArrayMap<>();

    static {
        layoutIds.put("linear", R.layout.item_linear);
        layoutIds.put("relative", R.layout.item_relative);
        layoutIds.put("list1", R.layout.recyclerview_list_item);
        layoutIds.put("fav_r", R.layout.item_fav_r);
    }

    public ArrayList<TagNode> elements;
    public String text;
    public String itemId;
    public String clickUrl;
    public boolean defaultItem;
    public int layoutId;
    public int maxLines;
    public ItemStyle style;
    public Action action;
    public Set<String> tags;

    /**
     * An unknown or empty layout name leaves the relative layout.
     */
    public ItemNode(ArrayList<TagNode> children, String clickUrl, String layoutName,
                    String id, String[] theTags, boolean defaultItem) {
        super(Label.ITEM);
        this.defaultItem = false;
        maxLines = 0;
        layoutId = R.layout.item_relative;
        tags = new HashSet<>();
        elements = children;
        this.clickUrl = clickUrl;
        itemId = id;
        this.defaultItem = defaultItem;
        if (layoutName != null && !layoutName.isEmpty()) {
            Integer layoutInt = layoutIds.get(layoutName.toLowerCase());
            layoutId = layoutInt != null ? layoutInt : layoutId;
        }
        // A null tag array keeps the empty set, so this constructor never leaves tags null.
        if (theTags != null) {
            tags = new HashSet<>(Arrays.asList(theTags));
        }
    }

    public ItemNode(TagNode node, String baseUrl) {
        // Delegates with the NONE action and the relative layout, so only the tag's own attributes
        // can change them.
        this(node, baseUrl, Action.NONE, layoutIds.get("relative"));
    }

    /**
     * Attribute names are matched case-sensitively here, so clickUrl and href are accepted but
     * ClickURL is not. defAction and defLayout hold unless an action or layout attribute replaces
     * them.
     */
    public ItemNode(TagNode node, String baseUrl, Action defAction, int defLayout) {
        super(node.getName());
        defaultItem = false;
        maxLines = 0;
        layoutId = R.layout.item_relative;
        tags = new HashSet<>();

        action = defAction;
        layoutId = defLayout;

        AttributeList attrList = node.getAttrList();
        if (attrList != null) {
            for (Iterator<Attribute> it = attrList.getIterator(); it.hasNext(); ) {
                Attribute attr = it.next();
                switch (attr.getName()) {
                    case "default":
                        defaultItem = attr.getValue().equalsIgnoreCase("true");
                        break;
                    case "style":
                        style = (ItemStyle) Stylesheet.getStyle("item", attr.getValue(), null);
                        break;
                    case "maxlines":
                        // Zero is the default. A non-numeric value throws NumberFormatException
                        // out of the constructor.
                        maxLines = Integer.parseInt(attr.getValue());
                        break;
                    case "clickUrl":
                    case "href":
                        String url = attr.getValue();
                        // An empty URL is ignored, so an earlier clickUrl or href value stays. A
                        // URL failing httpRegex is treated as relative and joined onto baseUrl.
                        if (!url.isEmpty()) {
                            if (!httpRegex.matcher(url).matches()) {
                                url = UrlUtil.concat(baseUrl, url);
                            }
                            clickUrl = url;
                        }
                        break;
                    case "action":
                        // An unrecognised action name falls back to NONE rather than keeping
                        // defAction.
                        try {
                            action = Action.valueOf(attr.getValue().toUpperCase());
                        } catch (IllegalArgumentException ex) {
                            action = Action.NONE;
                        }
                        break;
                    case "id":
                        itemId = attr.getValue();
                        break;
                    case "layout":
                        Integer layoutInt = layoutIds.get(attr.getValue().toLowerCase());
                        // An unknown layout name keeps the current layout, which is defLayout or
                        // the value from an earlier layout attribute.
                        layoutId = layoutInt != null ? layoutInt : layoutId;
                        break;
                    case "tags":
                        String value = attr.getValue();
                        // Whitespace is stripped before splitting on the pipe, so "news | sport"
                        // gives the set {news, sport}. A later tags attribute replaces the whole
                        // set.
                        value = value.replaceAll("\\s", "");
                        String[] theTags = value.split("\\|");
                        tags = new HashSet<>(Arrays.asList(theTags));
                        break;
                }
            }
        }
        elements = new ArrayList<>();
        TreeNode child = node.getChild();
        // When the first child is a leaf text node, it alone becomes the text, elements stays
        // empty and its siblings are not read. Otherwise every sibling is walked.
        if (child != null && child.isLeaf() && child.getType() == TreeNodeType.TEXT) {
            text = ((TextNode) child).getText();
        } else {
            while (child != null) {
                if (child.getType() == TreeNodeType.TAG) {
                    TagNode tagNode = (TagNode) child;
                    // Only MD, IMG, WEBVIEW and ADVIEW tags become elements, in document order.
                    // Other labels and non-tag nodes are skipped.
                    switch (tagNode.mLabel) {
                        case MD:
                            MarkdownNode mdNode = new MarkdownNode(tagNode, baseUrl);
                            elements.add(mdNode);
                            // Each markdown child overwrites text, so the last one wins.
                            text = mdNode.getText();
                            break;
                        case IMG:
                            elements.add(new ImageNode(tagNode, baseUrl));
                            break;
                        case WEBVIEW:
                            elements.add(new WebviewNode(tagNode));
                            break;
                        case ADVIEW:
                            elements.add(new AdNode(tagNode));
                            break;
                    }
                }
                child = child.getSibling();
            }
        }

    }

    public int getElementCount() {
        // Reports zero when elements is null, which the first constructor allows when it is given
        // null children.
        return elements == null ? 0 : elements.size();
    }

    public Action getAction() {
        return action;
    }

    public String getClickUrl() {
        return clickUrl;
    }

    public ArrayList<TagNode> getElements() {
        return elements;
    }

    public String getItemId() {
        return itemId;
    }

    public Set<String> getItemTags() {
        return tags;
    }

    public int getLayoutId() {
        // The stored layout is used only when action is NONE. Any other action selects the fav_r
        // layout, and so does an action that was never set, as in the first constructor.
        return action == Action.NONE ? layoutId : layoutIds.get("fav_r");
    }

    public int getMaxLines() {
        return maxLines;
    }

    public ItemStyle getStyle() {
        // Falls back to the stylesheet's default item style and caches it in the field for later
        // calls.
        if (style == null) {
            style = (ItemStyle) Stylesheet.getStyle("item", "default", null);
        }
        return style;
    }

    public String getText() {
        return text;
    }

    public boolean isDefault() {
        return defaultItem;
    }

    /**
     * Converts the node passed in, which need not be this item, through MenuItemNode(ItemNode).
     */
    public MenuItemNode toMenuItem(ItemNode node) {
        return new MenuItemNode(node);
    }


    public enum Action {NONE, INFO, FAV}
}
