package nu.bi.coreapp.treebuilder;

import java.util.Iterator;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * An element node; its label comes from its name, matched without regard to case.
 */
public class TagNode extends NamedEntity {

    // regex patterns
    public static final Pattern httpRegex = Pattern.compile("http[s]*://.+");

    // enum for all widgets
    public enum Label {
        UNKNOWN, APP, MD, LIST, CARDS, CARD, WEBVIEW, TABS, IMG, MENU, DOC, DOCS, DRAWER, ITEM, MENUITEM, SHARE, ADVIEW, STYLE, ANALYSIS, BOTTOM_NAV, BOTTOM_NAVS, DIALOG, BUTTON, FILTER, OPTION, BOOKMARK
    }

    // tag's label. This is mapped from the uppercase of this tag's name
    public  Label mLabel;

    // list of attributes of this tag
    public AttributeList attrList = null;

    // Constructors
    public TagNode(String name) { super(TreeNodeType.TAG, name); try { mLabel = Label.valueOf(this.getName().toUpperCase(Locale.ROOT)); } catch (IllegalArgumentException argException) { mLabel = Label.UNKNOWN; }}
    public TagNode(Label mLabel) { super(TreeNodeType.TAG, mLabel.toString()); this.mLabel = mLabel; }
    /**
     * Leaves both the name and the label null.
     */
    public TagNode() { super(TreeNodeType.TAG); };
    public TagNode(String name, String prefix, String namespace) { super(TreeNodeType.TAG, name, prefix, namespace); try { mLabel = Label.valueOf(this.getName().toUpperCase(Locale.ROOT)); } catch (IllegalArgumentException argException) { mLabel = Label.UNKNOWN; }}

    // Accessors for attributes
    public AttributeList getAttrList() { return attrList; }
    public void setAttrList(AttributeList al) { attrList = al; }

    // find the first direct child tag with the given label
    public TagNode findChildTag(Label label) {

        // try to find child label
        TreeNode child = getChild();
        // Children that are not tags, such as text or comments, are passed over.
        while (child != null) {
            TagNode childTag = child.getType() == TreeNodeType.TAG ? (TagNode)child : null;
            if (childTag != null && childTag.mLabel == label) {
                return childTag;
            }
            child = child.getSibling();
        }

        // not found
        return null;

    }

    // return the first instance of a certain attribute in a list
    public Attribute findAttribute(String name) {

        // a tag without attributes has no list
        if (getAttrList() == null) {
            return null;
        }

        // try to find attribtue
        Iterator attributes = getAttrList().getIterator();
        Attribute attribute;
        while (attributes.hasNext()) {
            attribute = (Attribute) attributes.next();
            // The name comparison ignores case, and the first match wins.
            if (attribute.getName().equalsIgnoreCase(name)) {
                return attribute;
            }
        }

        // not found
        return null;

    }

}
