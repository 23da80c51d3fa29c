/*
 * Builds a tab bar model either from a tabs tag, whose menu-item children become entries, or from
 * a list node, whose items with a click URL become entries. Lookups by position, default flag or
 * URL all work on the same menuItems list. The style is resolved from the Stylesheet's "tabs"
 * group, falling back to its default entry on first request.
 */
package nu.bi.coreapp.layoutnodes;

import java.util.ArrayList;
import java.util.Iterator;

import nu.bi.coreapp.styles.Stylesheet;
import nu.bi.coreapp.styles.TabStyle;
import nu.bi.coreapp.treebuilder.Attribute;
import nu.bi.coreapp.treebuilder.AttributeList;
import nu.bi.coreapp.treebuilder.TagNode;
import nu.bi.coreapp.treebuilder.TreeNode;
import nu.bi.coreapp.treebuilder.TreeNodeType;

public class TabNode extends TagNode {
	public String title;
	public boolean visible = true;
	public TabStyle style;
	
	public ArrayList<MenuItemNode> menuItems;

	public TabNode(TagNode node, String baseUrl) {
		super(node.getName());
		AttributeList attributes = node.getAttrList();
		// Check for attributes
		if(attributes != null) {
			Iterator<Attribute> attributeIterator = attributes.getIterator();
			while(attributeIterator.hasNext()) {
				Attribute attribute = attributeIterator.next();
				// Names are matched exactly here, so "Title" or "SHOW" is ignored.
				switch(attribute.getName()) {
					case "title" : 
						title = attribute.getValue();
						break;
					case "show": 
						visible = attribute.getValue().equalsIgnoreCase("true");
						break;
					case "style" :
						style = (TabStyle) Stylesheet.getStyle("tabs", attribute.getValue(), null);
						break;
				}
			}
		}
		// Tab items
		menuItems = new ArrayList<>();
		TreeNode childNode = node.getChild();
		while(childNode != null) {
			if(childNode.getType() == TreeNodeType.TAG) {
					TagNode tagNode = (TagNode)childNode;
					// Non-tag children and tags with other labels are skipped.
					if(tagNode.mLabel == Label.MENUITEM) {
						menuItems.add(new MenuItemNode(tagNode, baseUrl));
					}
			}
			childNode = childNode.getSibling();
		}
	}

	public TabNode(ListNode listNode, boolean forceShow) {
		super(Label.TABS.toString());
		visible = forceShow;
		title = listNode.getTitle();
		
		menuItems =  new ArrayList<>();
		ArrayList<ItemNode> itemNodes = listNode.getItems(); 
		for(ItemNode node : itemNodes) {
			// Items with a null or empty click URL are left out, so the tab count can be lower
			// than the list's item count.
			if(node.getClickUrl() == null || node.getClickUrl().isEmpty()) continue;
			menuItems.add(new MenuItemNode(node));
		}
	}
	
	public int getCount() {
		return menuItems.size();
	}
	
	/**
	 * Returns the index of the first default item, 0 when none is marked, and -1 when there are no
	 * items.
	 */
	public int getDefaultMenuItemPosition() {
		if(menuItems == null || menuItems.isEmpty()) {
			return -1;
		}
		for(MenuItemNode node : menuItems) {
			if(node.isDefault()) {
				return menuItems.indexOf(node);
			}
		}
		// if no default item set use first
		return 0;
	}
	
	public MenuItemNode getMenuItemAt(int i) {
		if(menuItems == null || menuItems.isEmpty() || i < 0 || i >= menuItems.size()) {
			return null;
		}
		return menuItems.get(i);
	}
	
	public ArrayList<MenuItemNode> getMenuItems() {
		// An empty list is reported as null, so callers must check for null rather than emptiness.
		return menuItems == null || menuItems.isEmpty() ? null : menuItems;
	}
	
	public int getPosition(String url) {
		if(menuItems == null || menuItems.isEmpty()) {
			return -1;
		}
		for(MenuItemNode node : menuItems) {
			// URL comparison ignores case, and the first match wins.
			if(node.getClickUrl().equalsIgnoreCase(url)) {
				return menuItems.indexOf(node);
			}
		}
		return -1;
	}
	
	public TabStyle getStyle() {
		// The default style is loaded lazily and cached in the field, so later calls reuse it.
		if(style == null) { // load/apply default style
			style = (TabStyle) Stylesheet.getStyle("tabs", "default", null);
		}
		return style;
	}

	public String getTitle() {
		return title;
	}
	
	public boolean isEmpty() {
		return menuItems.isEmpty();
	}
	
	public boolean isVisible() {
		return visible;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public void setVisible(boolean visible) {
		this.visible = visible;
	}

}
