/*
 * Holds an entity reference's text as a tree node; the second constructor lets the caller choose
 * another node type.
 */
package nu.bi.coreapp.treebuilder;

public class EntityRefNode extends TreeNode {

    public String text = null;

    // Constructors
    public EntityRefNode(String text) { super(TreeNodeType.ENTITY_REF); this.text = text; }
    public EntityRefNode(TreeNodeType type, String text) { super(type); this.text = text; }

    // Accessors for data fields
    public String getText() { return text; }
    public String toString() { return text; }

} // .EntityRefNode class
