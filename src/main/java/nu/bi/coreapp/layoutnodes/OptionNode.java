/*
 * Builds a selectable option from a parsed tag, taking its value and default flag from attributes
 * and its display text from the tag's leaf children; a second constructor builds one directly from
 * values. Options compare by value ignoring case, and toString yields the text so a list widget
 * can show it.
 */
package nu.bi.coreapp.layoutnodes;

import java.util.Iterator;

import nu.bi.coreapp.treebuilder.Attribute;
import nu.bi.coreapp.treebuilder.AttributeList;
import nu.bi.coreapp.treebuilder.EntityRefNode;
import nu.bi.coreapp.treebuilder.TagNode;
import nu.bi.coreapp.treebuilder.TextNode;
import nu.bi.coreapp.treebuilder.TreeNode;
import nu.bi.coreapp.treebuilder.TreeNodeType;

public class OptionNode extends TagNode {
	
	public static final String OPTION_ALL = "#ALL";
	public static final String OPTION_SELECTED = "#SELECTED";
	
	public String value = "";
	public String text = "";
	public boolean defaultFlag = false;
	
	public OptionNode(TagNode node) {
		super(node.getName());
		AttributeList attributes = node.getAttrList();
		// Check for attributes
		if(attributes != null) {
			Iterator<Attribute> attributeIterator = attributes.getIterator();
			while(attributeIterator.hasNext()) {
				Attribute attribute = attributeIterator.next();
				// Attribute names are lowered first, so VALUE and Default match too; any other
				// attribute is ignored.
				switch(attribute.getName().toLowerCase()) {
					case "value" : 
						value = attribute.getValue();
						break;
					case "default":
						// Only a case-insensitive "true" sets the flag; any other value, even
						// "yes", leaves it false.
						defaultFlag = attribute.getValue().equalsIgnoreCase("true");
						break;
				}
			}
		}
		// Get text
		TreeNode childNode = node.getChild();
		// Walks every sibling and concatenates text and entity-reference leaves in order, so a
		// text, entity, text sequence joins into one string; non-leaf children add nothing.
		while(childNode != null) {
			if(childNode.isLeaf()) {
				if(childNode.getType() == TreeNodeType.TEXT) {
					text += ((TextNode)childNode).getText();
				} else	if(childNode.getType() == TreeNodeType.ENTITY_REF) {
					text += ((EntityRefNode)childNode).getText();
				} 
			}
			childNode = childNode.getSibling();
		}
	}
	
	public OptionNode(String value, String text, boolean aDefault) {
		this.value = value;
		this.text = text;
		defaultFlag = aDefault;
	}
	
	public boolean equals(OptionNode node) {
		return value.equalsIgnoreCase(node.value);
	}
	
	public String getText() {
		return text;
	}

	public String getValue() {
		return value;
	}

	public boolean isDefault() {
		return defaultFlag;
	}
	
	public void setDefault() {
		defaultFlag = true;
	}

	@Override
	public String toString() {
		return text;
	}
}
