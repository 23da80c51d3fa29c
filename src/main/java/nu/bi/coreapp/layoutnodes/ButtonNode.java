/*
 * Turns a button tag into its label text, click target, border style and button type. The
 * constructor reads attributes case-insensitively and then concatenates the tag's text and
 * entity-reference children into the label, which starts empty so getText never returns null.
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

public class ButtonNode extends TagNode {

    public enum ButtonType {
        NAV,
        REFRESH,
        UNKNOWN
    }

    public String text = "";
    public boolean borderless = false;
    /**
     * NAV when no type attribute is given; a type outside the enum maps to UNKNOWN instead.
     */
    public ButtonType buttonType = ButtonType.NAV;
    /**
     * Stays null when neither clickurl nor href is present or both are empty.
     */
    public String clickUrl;

    public ButtonNode(TagNode node, String baseUrl) {
        super(node.getName());
        AttributeList attrList = node.getAttrList();
        if (attrList != null) {
            Iterator iter = attrList.getIterator();
            while (iter.hasNext()) {
                Attribute attr = (Attribute) iter.next();
                switch (attr.getName().toLowerCase()) {
                    // clickurl and href are aliases, so the later one wins; an empty value is
                    // ignored, and a relative one such as page2 becomes baseUrl followed by page2.
                    case "clickurl":
                    case "href":
                        String value = attr.getValue();
                        if (!value.isEmpty()) {
                            if (!httpRegex.matcher(value).matches()) {
                                value = baseUrl + value;
                            }
                            this.clickUrl = value;
                        }
                        break;
                    case "type":
                        try {
                            this.buttonType = ButtonType.valueOf(attr.getValue().toUpperCase());
                        } catch (IllegalArgumentException iae) {
                            this.buttonType = ButtonType.UNKNOWN;
                        }
                        break;
                    case "borderless":
                        // Only a case-insensitive true makes the button borderless; any other
                        // value, including yes, leaves it bordered.
                        this.borderless = attr.getValue().equalsIgnoreCase("true");
                        break;
                    case "l_icon":
                        String leftIcon = attr.getValue();
                        break;
                    case "r_icon":
                        String rightIcon = attr.getValue();
                        break;
                }
            }
        }

        // Only leaf children contribute, so text inside nested tags is left out of the label.
        TreeNode child = node.getChild();
        while(child != null) {
            if(child.isLeaf()) {
                if(child.getType() == TreeNodeType.TEXT) {
                    this.text = this.text + ((TextNode)child).getText();
                } else if(child.getType() == TreeNodeType.ENTITY_REF) {
                    this.text += ((EntityRefNode)child).getText();
                }
            }
            child = child.getSibling();
        }
    }

    public String getText() {
        return text;
    }

    public boolean isBorderless() {
        return borderless;
    }

    public ButtonType getButtonType() {
        return buttonType;
    }

    public String getClickUrl() {
        return clickUrl;
    }
}
