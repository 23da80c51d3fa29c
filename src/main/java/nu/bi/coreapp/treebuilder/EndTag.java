/*
 * Marks a closing tag; the tree builder stops gathering children when it sees one.
 */
package nu.bi.coreapp.treebuilder;

public class EndTag extends NamedEntity {

    // Constructor
    public EndTag(String name) {
        super(TreeNodeType.END_TAG, name);
    }

} // .EndTag class
