/*
 * Reads a Menu tag into an ordered list of MenuItemNode entries plus an expandable flag. The tag
 * constructor rejects any node that is not a TAG named Menu, compared case-insensitively. It then
 * builds each MENUITEM child and keeps it unless its action resolved to UNKNOWN.
 */
package nu.bi.coreapp.layoutnodes;

import java.util.ArrayList;
import java.util.Iterator;

import nu.bi.coreapp.MenuAction;
import nu.bi.coreapp.styles.Style;
import nu.bi.coreapp.treebuilder.Attribute;
import nu.bi.coreapp.treebuilder.AttributeList;
import nu.bi.coreapp.treebuilder.TagNode;
import nu.bi.coreapp.treebuilder.TreeNode;
import nu.bi.coreapp.treebuilder.TreeNodeType;

public class MenuNode extends TagNode {
    public ArrayList<MenuItemNode> menuItems;
    public boolean expandable;

    /**
     * Takes the item list directly, and expandable stays false.
     */
    public MenuNode(ArrayList<MenuItemNode> items, Style style) {
        expandable = false;
        menuItems = items;
    }

    public MenuNode(TagNode node, String baseUrl) {
        super(node.getName());
        expandable = false;
        TreeNodeType type = node.getType();
        String name = node.getName();
        if (type != TreeNodeType.TAG || !name.equalsIgnoreCase("Menu")) {
            throw new IllegalArgumentException("Node must be TAG:Menu, got " + type + ':' + name);
        }

        AttributeList attrList = node.getAttrList();
        if (attrList != null) {
            for (Iterator<Attribute> it = attrList.getIterator(); it.hasNext(); ) {
                Attribute attr = it.next();
                // Attribute names are matched case-sensitively here, unlike in MenuItemNode.
                switch (attr.getName()) {
                    case "expandable":
                        expandable = attr.getValue().equalsIgnoreCase("true");
                        break;
                    case "style":
                        break;
                }
            }
        }
        menuItems = new ArrayList();
        TreeNode cur = node.getChild();
        // Non-tag children are skipped, so menu items after them are still read.
        while ( cur != null ) {
            if (cur.getType() != TreeNodeType.TAG) {
                cur = cur.getSibling();
                continue;
            }
            TagNode tagNode = (TagNode) cur;
            if (tagNode.mLabel == Label.MENUITEM) {
                MenuItemNode menuItem = new MenuItemNode(tagNode, baseUrl);
                MenuAction action = menuItem.getAction();
                // Items without any action attribute have a null action and are kept. Only UNKNOWN
                // ones are dropped.
                if (action == null || action != MenuAction.UNKNOWN) {
                    menuItems.add(menuItem);
                }
            }
            cur = cur.getSibling();
        }
    }

    public MenuItemNode getMenuItemAt(int position) {
        // Returns null for a null or empty list or for a position at or past the end.
        if (menuItems != null && !menuItems.isEmpty() && position < menuItems.size()) {
            return menuItems.get(position);
        }
        return null;
    }

    public ArrayList<MenuItemNode> getMenuItems() {
        // Returns null rather than an empty list, so callers must check for null.
        if (menuItems == null || menuItems.isEmpty()) {
            return null;
        }
        return menuItems;
    }

    public boolean isEmpty() {
        // Relies on menuItems being non-null, which the tag constructor ensures.
        return menuItems.isEmpty();
    }

    public boolean isExpandable() {
        return expandable;
    }
}
