/*
 * Holds stylesheet text and, when built from a parsed tag, hands that text to
 * Stylesheet.parseStyleSheet so its styles are registered while the tree is built.
 */
package nu.bi.coreapp.layoutnodes;

import nu.bi.coreapp.styles.Stylesheet;
import nu.bi.coreapp.treebuilder.TagNode;
import nu.bi.coreapp.treebuilder.TextNode;
import nu.bi.coreapp.treebuilder.TreeNode;
import nu.bi.coreapp.treebuilder.TreeNodeType;

public class StylesheetNode extends TagNode {
	public String text = "";
	
	public StylesheetNode(String text) {
		super(Label.MD.toString());
		this.text = text;
	}
	
	public String getText() {
		return text;
	}
	
	public void setText(String text) {
		this.text = text;
	}

	public StylesheetNode(TagNode tagNode, String baseUrl) {
		super(tagNode.getName());
		// Get text
		TreeNode childNode = tagNode.getChild();
		// Only a first child that is a text leaf supplies the text; otherwise it stays empty and
		// no parsing happens.
		if(childNode != null && childNode.isLeaf()) {
			if(childNode.getType() == TreeNodeType.TEXT) {
				text = ((TextNode)childNode).getText();
			} 
		}
		if(text != null && !text.isEmpty()) {
			Stylesheet.parseStyleSheet(text);
		}
	}
}
