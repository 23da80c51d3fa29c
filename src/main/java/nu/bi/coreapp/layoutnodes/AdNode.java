/*
 * Wraps a parsed tag as a layout node that carries only its tag name.
 */
package nu.bi.coreapp.layoutnodes;

import nu.bi.coreapp.treebuilder.TagNode;

public class AdNode extends TagNode {

    public AdNode(TagNode node) {
        super(node.getName());
    }
}
