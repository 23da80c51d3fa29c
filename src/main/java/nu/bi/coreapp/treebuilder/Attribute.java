/*
 * Holds one XML attribute as a tree node, keeping its name in the named-entity base and adding a
 * string value and the type the parser reports. Attributes chain to each other through the sibling
 * link.
 */
package nu.bi.coreapp.treebuilder;

public class Attribute extends NamedEntity {

    public String value = null;
    public String attrType = null;

    // Constructors
    public Attribute(String name) { super(TreeNodeType.ATTRIBUTE, name); }
    public Attribute(String name, String prefix, String namespace) { super(TreeNodeType.ATTRIBUTE, name, prefix, namespace); }

    // Accessors for object hierarchy
    public Attribute getNext() { return (Attribute) getSibling(); }
    /**
     * Attributes act as leaves: setChild discards its argument and getChild returns null.
     */
    public void setChild(TreeNode child) { };
    public TreeNode getChild() { return (null); }
    public void setNext(Attribute next) { setSibling(next); }

    // Accessors for object data
    public void setValue(String value) { this.value = value; }
    public String getValue() { return value; }

    // Accessors for attribute type
    public void setAttrType(String type) { attrType = type; }
    public String getAttrType() { return attrType; }

} // .Attribute class
