/*
 * Turns a share tag into the parts of an Android intent: an action looked up from a short name,
 * extras keyed by standard Intent extra names, and a chooser title. Both constructors feed
 * attributes through applyAttributes, and the title stays "Share To" unless tag text or the text
 * argument replaces it.
 */
package nu.bi.coreapp.layoutnodes;

import android.content.Intent;
import android.support.v4.util.SimpleArrayMap;

import java.util.HashMap;
import java.util.Iterator;

import nu.bi.coreapp.treebuilder.Attribute;
import nu.bi.coreapp.treebuilder.AttributeList;
import nu.bi.coreapp.treebuilder.TagNode;
import nu.bi.coreapp.treebuilder.TextNode;
import nu.bi.coreapp.treebuilder.TreeNode;
import nu.bi.coreapp.treebuilder.TreeNodeType;

public class ShareIntentNode extends TagNode {

	/**
	 * Maps short attribute values to Intent action constants; values are matched exactly, so
	 * "Send" finds nothing.
	 */
	public static final SimpleArrayMap<String, String> actionMap = new SimpleArrayMap<>();
	public static final SimpleArrayMap<String, String> extraKeyMap;

	public String action;
	
	public String title = "Share To";
	
	public HashMap<String, String> extras = new HashMap<>();
	
	static {
		actionMap.put("send", Intent.ACTION_SEND);
		actionMap.put("view", Intent.ACTION_VIEW);

		extraKeyMap = new SimpleArrayMap<>();
		extraKeyMap.put("email", Intent.EXTRA_EMAIL);
		extraKeyMap.put("subject", Intent.EXTRA_SUBJECT);
		extraKeyMap.put("text", Intent.EXTRA_TEXT);
		extraKeyMap.put("title", Intent.EXTRA_TITLE);
	}

	public ShareIntentNode(TagNode node) {
		super(node.getName());
		applyAttributes(node.getAttrList());
		TreeNode child = node.getChild();
		// Only a first child that is a text leaf sets the title; other children are ignored.
		if (child != null && child.isLeaf() && child.getType() == TreeNodeType.TEXT) {
			title = ((TextNode) child).getText();
		}
	}

	public ShareIntentNode(AttributeList attrList, String text) {
		super("Share");
		applyAttributes(attrList);
		if (text != null) title = text;
	}
	
	public final void applyAttributes(AttributeList attrList) {
		if (attrList == null) return;
		for (Iterator<Attribute> it = attrList.getIterator(); it.hasNext(); ) {
			Attribute attr = it.next();
			String name = attr.getName().toLowerCase();
			if (name.equals("action")) {
				// An unknown action leaves action null, and the break stops reading any attributes
				// after it.
				action = actionMap.get(attr.getValue());
				if (action == null) {
					String.format("ShareIntentNode: invalid action=[%s]", attr.getValue());
					break;
				}
			} else {
				// Non-action names go through extraKeyMap, e.g. subject="Hi" stores
				// Intent.EXTRA_SUBJECT mapped to "Hi"; unknown names are dropped.
				String extraKey = extraKeyMap.get(name);
				if (extraKey != null) {
					extras.put(extraKey, attr.getValue());
				} 
			}
		}
	}

	public String getAction() {
		return action;
	}

	public HashMap<String, String> getExtras() {
		return extras;
	}

	public String getTitle() {
		return title;
	}
}
