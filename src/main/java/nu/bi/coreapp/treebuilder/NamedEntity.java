/*
 * Base for tree nodes that carry an XML name with an optional prefix and namespace, shared by
 * tags, end tags and attributes. toString joins the prefix and name with a colon when a prefix is
 * set.
 */
package nu.bi.coreapp.treebuilder;

public class NamedEntity extends TreeNode {

    public String namespace = null;
    public String prefix = null;
    public String name = null;

    // Constructors
    public NamedEntity(TreeNodeType type) { super(type); };
    public NamedEntity(TreeNodeType type, String name) { super(type); this.name = name; };
    public NamedEntity(TreeNodeType type, String name, String prefix, String namespace) { super(type); this.name = name; this.prefix = prefix; this.namespace =  namespace; };

    // Accessor method for data fields
    public void setName(String name) { this.name = name; }
    public void setNamespace(String namespace) { this.namespace =  namespace; }
    public void setPrefix(String prefix) { this.prefix = prefix; }
    public String getName() { return name; }
    public String getNamespace() { return namespace; }
    public String getPrefix() { return prefix; }

    // For displaying the name
    public String toString() {
        // For example name href with prefix xlink displays as xlink:href, and with no prefix just
        // as href.
        String returnVal = name;
        if (prefix != null) {
            returnVal = prefix + ":" + returnVal;
        }
        return returnVal;
    }

} //. NamedEntity class
