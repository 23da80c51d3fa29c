/*
 * Reads only the opening element of an XML layout stream and turns it into a tag node with its
 * attributes, without going into its children. The parser stays in a public field, positioned at
 * that start tag, and the tag is also stored as rootNode.
 */
package nu.bi.coreapp.treebuilder;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class LayoutTree {

    public XmlPullParser parser;
    public TreeNode rootNode;

    public TreeNode parseXML(InputStream stream) throws XmlPullParserException,IOException {

        TagNode tag = null;
        int attrCount = 0;

        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(false);
        factory.setValidating(false);

        parser = factory.newPullParser();
        // If the factory gives no parser, null is returned and rootNode keeps its old value.
        if (parser != null) {

            // get the parser
            parser.setInput(stream, null);
            // nextTag skips leading whitespace to reach the first tag, and require then throws
            // XmlPullParserException unless it is a start tag named app.
            parser.nextTag();

            // reject if no app tag present
            parser.require(XmlPullParser.START_TAG, null, "app");

            // get the tag and its attributes
            tag = new TagNode(parser.getName());

            // set the attributes in the tag
            if ((attrCount = parser.getAttributeCount()) >= 1) {
                // Attributes are appended in parser order; a tag with none keeps a null list
                // rather than an empty one.
                AttributeList attrList = new AttributeList();
                for (int i=0; i<attrCount; i++) {
                    Attribute attr = new Attribute(parser.getAttributeName(i));
                    attr.setAttrType(parser.getAttributeType(i));
                    attr.setValue(parser.getAttributeValue(i));
                    attrList.append(attr);
                }
                tag.setAttrList(attrList);
            }

            // set new root
            rootNode = tag;

        }

        // return parsed tag
        return tag;

    }

}
