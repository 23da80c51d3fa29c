/*
 * Turns a card tag from the parsed tree into a card model holding its style, its title and its
 * ITEM children, each wrapped as an ItemNode resolved against baseUrl. Attribute names match
 * case-sensitively here, so "Title" is ignored. Non-tag children and tags other than ITEM are
 * skipped, and the items keep their source order.
 */
package nu.bi.coreapp.layoutnodes;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Iterator;

import nu.bi.coreapp.styles.CardStyle;
import nu.bi.coreapp.styles.Stylesheet;
import nu.bi.coreapp.treebuilder.Attribute;
import nu.bi.coreapp.treebuilder.AttributeList;
import nu.bi.coreapp.treebuilder.TagNode;
import nu.bi.coreapp.treebuilder.TreeNode;
import nu.bi.coreapp.treebuilder.TreeNodeType;

public class CardNode extends TagNode  {

    public CardStyle cardStyle;
    /**
     * Always created by the tree constructor, though it may be empty; getItems reports an empty
     * list as null.
     */
    public ArrayList<ItemNode> items;
    public String title;

    public CardNode(TagNode source, String baseUrl) {
        super(source.getName());
        AttributeList attributeList = source.getAttrList();
        if (attributeList != null) {
            Iterator iterator = attributeList.getIterator();
            while (iterator.hasNext()) {
                Attribute attr = (Attribute) iterator.next();
                switch (attr.getName()) {
                    case "style":
                        cardStyle = (CardStyle)Stylesheet.getStyle("cards",attr.getValue(),null);
                        break;
                    case "layout":
                        // layout is read but not used
                        attr.getValue();
                        break;
                    case "title":
                        title = attr.getValue();
                        break;
                }
            }
        }
        // The list is built even when there are no ITEM children, so isEmpty can rely on a
        // non-null list for nodes made here.
        items = new ArrayList<>();
        TreeNode current =source.getChild();
        while (current != null) {
            if (current.getType() != TreeNodeType.TAG) {
                current = current.getSibling();
                continue;
            }
            TagNode tagNode = (TagNode) current;
            if (tagNode.mLabel == TagNode.Label.ITEM)
                items.add(new ItemNode(tagNode,baseUrl));
            current = current.getSibling();
        }
    }

    /**
     * Returns null instead of throwing for any position outside 0 to size-1; with three items,
     * both pos 3 and pos -1 give null.
     */
    @Nullable
    public ItemNode getItemAt(int pos) {
        if (items == null || items.isEmpty() || pos < 0 || pos >= items.size()) return null;
        return items.get(pos);
    }

    /**
     * Callers get null rather than an empty list, so a card with no items must be null-checked.
     */
    public ArrayList<ItemNode> getItems() {
        if (items==null || items.isEmpty()) return null;
        return items;
    }

    /**
     * The style is resolved lazily: the first call with no style attribute stores the default card
     * style in cardStyle, so later calls return that same object.
     */
    @NonNull
    public CardStyle getStyle() {
        // fall back to the default card style
        if (cardStyle == null) cardStyle = (CardStyle)Stylesheet.getStyle("cards","default",null);
        return cardStyle;
    }

    @Nullable
    public String getTitle() {
        return title;
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }
}
