/*
 * Carries text content as a tree node; the tree builder reuses it for comments by passing a
 * comment node type.
 */
package nu.bi.coreapp.treebuilder;

public class TextNode extends TreeNode {

    public String mText = null;

    // Constructors
    public TextNode(String mText) { super(TreeNodeType.TEXT); this.mText = mText; }
    public TextNode(TreeNodeType type, String mText) { super(type); this.mText = mText; }

    // Accessors for data fields
    public String getText() { return mText; }
    public String toString() { return mText; }

} // .TextNode class
