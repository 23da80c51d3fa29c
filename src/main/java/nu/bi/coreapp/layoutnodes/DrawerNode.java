/*
 * Builds a navigation drawer model from a drawer tag, collecting its MENUITEM children in order as
 * MenuItemNodes resolved against baseUrl. The constructor rejects any node that is not a DRAWER
 * tag. The lookup methods return -1 or null instead of throwing when the list is empty or holds no
 * match.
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

public class DrawerNode extends TagNode {

    public ArrayList<MenuItemNode> menuItems;

    public DrawerNode(TagNode source, String baseUrl) {
        super(source.getName());
        TreeNodeType nodeType = source.getType();
        // Fails fast with IllegalArgumentException, naming the node type and label it received.
        if (nodeType!=TreeNodeType.TAG || source.mLabel!=TagNode.Label.DRAWER) {
            throw new IllegalArgumentException("Node must be TAG:Drawer, got " + nodeType + ":" +source.mLabel.toString());
        }
        AttributeList attributeList = source.getAttrList();
        if (attributeList != null) {
            Iterator iterator = attributeList.getIterator();
            while (iterator.hasNext()) {
                Attribute attr = (Attribute) iterator.next();
                // Attribute names are matched case-sensitively here.
                switch (attr.getName()) {
                    case "layout":
                        attr.getValue();
                        break;
                    case "expandable":
                        attr.getValue().equalsIgnoreCase("true");
                        break;
                    default:
                        break;
                }
            }
        }
        menuItems = new ArrayList<>();
        TreeNode current =source.getChild();
        while (current != null) {
            if (current.getType() != TreeNodeType.TAG) {
                current = current.getSibling();
                continue;
            }
            TagNode tagNode = (TagNode) current;
            if (tagNode.mLabel == TagNode.Label.MENUITEM)
                menuItems.add(new MenuItemNode(tagNode,baseUrl));
            current = current.getSibling();
        }
    }
    /**
     * Stores the given list itself; getCount and isEmpty dereference it, so it must not be null.
     */
    public DrawerNode(ArrayList<MenuItemNode> items, @Nullable String baseUrl) {
        this.menuItems=items;
    }
    public int getCount() {
        return menuItems.size();
    }

    /**
     * Returns the position of the first item whose isDefault is true, or -1 when the list is empty
     * or no item is marked; callers must handle -1.
     */
    public int getDefaultMenuItemPosition() {
        if (menuItems==null || menuItems.isEmpty()) return -1;
        for (MenuItemNode menuItem : menuItems) {
            if (menuItem.isDefault()) {
                return menuItems.indexOf(menuItem);
            }
        }
        return -1;
    }

    @Nullable
    public MenuItemNode getMenuItemAt(int pos) {
        // Returns null for positions at or past the end; pos must not be negative, because
        // ArrayList.get throws then.
        if (menuItems == null || menuItems.isEmpty() || pos >= menuItems.size()) return null;
        return menuItems.get(pos);
    }

    /**
     * An empty drawer is reported as null rather than as an empty list.
     */
    public ArrayList<MenuItemNode> getMenuItems() {
        if (menuItems==null || menuItems.isEmpty()) return null;
        return menuItems;
    }

    public boolean isEmpty() {
        return menuItems.isEmpty();
    }
}
