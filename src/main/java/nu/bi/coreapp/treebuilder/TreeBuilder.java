/*
 * Builds a node tree from XML by recursive descent over a pull parser. parseNode reads tokens
 * until it has one whole node, and for a start tag it calls itself for each child until an EndTag
 * comes back. Children are stored as a first-child pointer plus a sibling chain. Namespace
 * declarations seen when the root closes go to the front of the root's attributes. The parseXML
 * overloads differ only in input source, and one of them must run first so the parser field is
 * set.
 */
package nu.bi.coreapp.treebuilder;

import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class TreeBuilder {

    public XmlPullParser parser = null;
    public TreeNode root = null;
    /**
     * Returns one node per call: a tag with its whole subtree, a text, comment, CDATA or entity
     * node, or an EndTag for a closing tag or the end of the document.
     */
    public final TreeNode parseNode() throws XmlPullParserException,IOException {
        TreeNode tag = null;
        boolean finished = false;
        TreeNode firstChild = null, last = null;
        while (! finished) {
            int attrCount = 0;
            // nextToken is used rather than next so that comments, CDATA sections and entity
            // references come through as their own tokens.
            int token = parser.nextToken();
            switch (token) {
                case XmlPullParser.START_TAG: {
                    String name = parser.getName();
                    String prefix = parser.getPrefix();
                    String namespace = parser.getNamespace();
                    tag = new TagNode(name, prefix, namespace);
                    if ((attrCount = parser.getAttributeCount()) >= 1) {
                        AttributeList al = new AttributeList();
                        for (int i=0; i<attrCount; i++) {
                            Attribute attr = new Attribute(parser.getAttributeName(i));
                            attr.setAttrType(parser.getAttributeType(i));
                            attr.setValue(parser.getAttributeValue(i));
                            al.append(attr);
                        }
                        ((TagNode) tag).setAttrList(al);
                    }
                    // we found the root element, save it as root
                    if (parser.getDepth() == 1) {
                        this.root = tag;
                    }
                    firstChild = null;
                    last = null;
                    // For example <a>x<b/></a> gives text x, then tag b, then EndTag a, so a's
                    // child is x, x's sibling is b, and the EndTag itself is dropped.
                    TreeNode child = parseNode();
                    while (!(child instanceof EndTag)) {
                        if (firstChild == null)
                            firstChild = child;
                        else
                            last.setSibling(child);
                        last = child;
                        child = parseNode();
                    }
                    tag.setChild(firstChild);
                }
                // finished is set after the block, so a start tag ends this call only once its
                // subtree is complete.
                finished = true;
                break;
                case XmlPullParser.COMMENT:
                    tag = new TextNode(TreeNodeType.COMMENT, parser.getText());
                    finished = true;
                    break;
                case XmlPullParser.TEXT:
                    // Whitespace-only text leaves finished false, so the loop reads the next token
                    // instead.
                    if (!parser.isWhitespace()) {
                        tag = new TextNode(parser.getText());
                        finished = true;
                    }
                    break;
                case XmlPullParser.CDSECT:
                    tag = new TextNode(parser.getText());
                    finished = true;
                    break;
                case XmlPullParser.ENTITY_REF:
                    tag = new EntityRefNode(parser.getText());
                    finished = true;
                    break;
                case XmlPullParser.END_TAG:
                    tag = new EndTag(parser.getName());
                    // if new namespace found, add it to the root
                    int depth = parser.getDepth();
                    if (depth == 1) {
                        AttributeList attrList = ((TagNode)this.root).getAttrList();
                        int startNS = parser.getNamespaceCount(depth -1);
                        int endNS = parser.getNamespaceCount(depth);
                        for (int i = endNS - 1; i >= startNS; i--) {
                            String prefix = parser.getNamespacePrefix(i);
                            String uri = parser.getNamespaceUri(i);
                            Attribute ns = new Attribute(prefix, "xmlns", uri);
                            ns.setValue(uri);
                            attrList.insert(ns);
                        }
                    }
                    finished = true;
                    break;
                case XmlPullParser.END_DOCUMENT:
                    // End of document also yields an EndTag, so a pending child loop stops there.
                    tag = new EndTag("END DOCUMENT");
                    finished = true;
                    break;
                default:
            }
        }
        return tag;
    }

    public final XmlPullParser createParser() throws XmlPullParserException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(false);
        factory.setValidating(false);
        return factory.newPullParser();
    }

    public TreeNode parseXML(FileReader inputReader) throws XmlPullParserException,IOException {
        parser = createParser();
        TreeNode rootNode = null;
        // Each call replaces the parser field; root keeps any earlier value until a new depth-1
        // start tag is read.
        if (parser != null) {
            parser.setInput(inputReader);
            // Leading comments are passed over, so the root element is returned.
            do {
                rootNode = parseNode();
            } while (rootNode.getType() == TreeNodeType.COMMENT);
        }
        return rootNode;
    }

    public TreeNode parseXML(StringReader inputReader) throws XmlPullParserException,IOException {
        parser = createParser();
        TreeNode rootNode = null;
        if (parser != null) {
            parser.setInput(inputReader);
            do {
                rootNode = parseNode();
            } while (rootNode.getType() == TreeNodeType.COMMENT);
        }
        return rootNode;
    }

    public TreeNode parseXML(InputStream stream) throws XmlPullParserException,IOException {
        parser = createParser();
        TreeNode rootNode = null;
        if (parser != null) {
            // A null encoding lets the parser work out the encoding from the stream.
            parser.setInput(stream, null);
            do {
                rootNode = parseNode();
            } while (rootNode.getType() == TreeNodeType.COMMENT);
        }
        return rootNode;
    }
}
