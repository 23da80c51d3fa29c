/*
 * Holds one bottom navigation bar: an id and an ordered list of menu items, built either from a
 * bottom_nav tag or directly from a list. The tag constructor rejects any other node and keeps
 * only menuitem children, passing baseUrl on to each. The lookup methods return positions into
 * menuItems, or -1 or null when nothing fits.
 */
package nu.bi.coreapp.layoutnodes;

import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Iterator;

import nu.bi.coreapp.treebuilder.Attribute;
import nu.bi.coreapp.treebuilder.AttributeList;
import nu.bi.coreapp.treebuilder.TagNode;
import nu.bi.coreapp.treebuilder.TreeNode;
import nu.bi.coreapp.treebuilder.TreeNodeType;

public class BottomNavNode extends TagNode {

    public static final String DEFAULT = "default";
    public String id = DEFAULT;
    public ArrayList<MenuItemNode> menuItems;

    public BottomNavNode(TagNode node, String baseUrl) {
        super(node.getName());
        //Only accept BOTTOM_NAV
        TreeNodeType type = node.getType();
        if(type == TreeNodeType.TAG && node.mLabel == TagNode.Label.BOTTOM_NAV) {
            AttributeList attrList = node.getAttrList();
            if(attrList != null) {
                Iterator attrListIterator = attrList.getIterator();

                while(attrListIterator.hasNext()) {
                    Attribute attribute = (Attribute) attrListIterator.next();
                    // Unlike the other layout nodes this compares the attribute name without
                    // lower-casing, so only the exact spelling bnid sets the id; otherwise it
                    // stays DEFAULT.
                    switch(attribute.getName()) {
                        case "bnid":
                            id = attribute.getValue();
                            break;
                    }
                }
            }

            if(id == null) {
                throw new IllegalArgumentException("Id attribute must be defined");
            }

            // The list is created here even with no items, so isEmpty and getCount work for nodes
            // built from tags.
            menuItems = new ArrayList<>();

            TreeNode child = node.getChild();

            // Non-tag children are skipped, so items after interleaved text are still read.
            while(child != null) {
                if(child.getType() != TreeNodeType.TAG) {
                    child = child.getSibling();
                    continue;
                }
                TagNode tagNode = (TagNode) child;
                switch(tagNode.mLabel) {
                    case MENUITEM:
                        menuItems.add(new MenuItemNode(tagNode, baseUrl));
                        break;
                }

                child = child.getSibling();
            }
        } else {
            // The message carries the rejected node's type and label to show what was passed in.
            throw new IllegalArgumentException("Node must be TAG:bottom_nav, got "+type+":"+node.mLabel);
        }
    }

    /**
     * A null id leaves DEFAULT.
     */
    public BottomNavNode(ArrayList<MenuItemNode> menuItems, @Nullable String id) {
        this.menuItems = menuItems;
        if(id != null) this.id = id;
    }

    public String getId() {
        return id;
    }

    public boolean isEmpty() {
        return menuItems.isEmpty();
    }

    public int getCount() {
        return menuItems.size();
    }

    public ArrayList<MenuItemNode> getMenuItems() {
        // An empty list is reported as null, so callers test for null rather than size.
        return menuItems != null && !menuItems.isEmpty() ? menuItems : null;
    }

    /**
     * Returns the index of the first item flagged default, or -1 when none is.
     */
    public int getDefaultMenuItemPosition() {
        if(menuItems != null && !menuItems.isEmpty()) {
            for(MenuItemNode nextItem : menuItems) {
                if(nextItem.isDefault()) {
                    return menuItems.indexOf(nextItem);
                }
            }
        }

        return -1;
    }

    /**
     * Compares each item's segment id with equals, so the first exact, case-sensitive match wins.
     */
    public int findMenuItemBySegment(String segment) {
        if(menuItems != null && !menuItems.isEmpty()) {
            for(MenuItemNode nextItem : menuItems) {
                if(nextItem.getBottomNavSegmentId().equals(segment)) {
                    return menuItems.indexOf(nextItem);
                }
            }
        }

        return -1;
    }

    /**
     * Positions at or past the end give null rather than an exception.
     */
    public MenuItemNode getMenuItemAt(int position) {
        return menuItems != null && !menuItems.isEmpty() && position < menuItems.size() ? menuItems.get(position) : null;
    }
}
