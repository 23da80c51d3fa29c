/*
 * Checks that TreeBuilder turns an XML page into a tree where each node links to its first child
 * and its next sibling, with tags, text, comments and entity references as separate nodes. It also
 * checks that LayoutTree, which reads a byte stream, keeps only the root app tag with its
 * attributes and throws when the root is some other tag.
 */
package nu.bi.coreapp.treebuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParserException;

@RunWith(RobolectricTestRunner.class)
public class TreeBuilderTest {

    /**
     * Holds one of each node kind, with no whitespace between tags, so every child and sibling
     * position below is fixed.
     */
    private static final String PAGE = "<app title=\"Demo\" logo=\"l.png\">"
            + "<drawer><item href=\"a\">Fish &amp; chips</item></drawer>"
            + "<!-- note --><md>*hi*</md><card/></app>";

    @Test
    public void buildsTagsAttributesTextCommentsAndEntities() throws Exception {
        TagNode app = (TagNode) new TreeBuilder().parseXML(new StringReader(PAGE));

        assertEquals(TagNode.Label.APP, app.mLabel);
        // The upper-case name still finds the title attribute, so the lookup ignores case; an
        // absent name gives null.
        assertEquals("Demo", app.findAttribute("TITLE").getValue());
        assertNull(app.findAttribute("missing"));

        TagNode drawer = (TagNode) app.getChild();
        assertSame(drawer, app.findChildTag(TagNode.Label.DRAWER));
        TagNode item = drawer.findChildTag(TagNode.Label.ITEM);
        assertEquals("a", item.findAttribute("href").getValue());
        TreeNode text = item.getChild();
        assertEquals(TreeNodeType.TEXT, text.getType());
        // The text stops at the entity: "Fish " is one node and &amp; becomes an ENTITY_REF
        // sibling rather than being merged into it.
        assertEquals("Fish ", ((TextNode) text).getText());
        assertEquals(TreeNodeType.ENTITY_REF, text.getSibling().getType());
        assertTrue(text.isLeaf());

        TreeNode comment = drawer.getSibling();
        assertEquals(TreeNodeType.COMMENT, comment.getType());
        // The comment text keeps the spaces inside the comment markers.
        assertEquals(" note ", ((TextNode) comment).getText());
        // the scan for a child tag passes over the comment
        assertSame(comment.getSibling(), app.findChildTag(TagNode.Label.MD));
        assertEquals(TagNode.Label.MD, ((TagNode) comment.getSibling()).mLabel);
        assertEquals(TagNode.Label.CARD, ((TagNode) comment.getSibling().getSibling()).mLabel);

        // A comment before the root is skipped, so the returned node is still the app tag.
        assertEquals(TagNode.Label.APP, ((TagNode) new TreeBuilder().parseXML(new StringReader("<!-- page --><app/>"))).mLabel);
        Locale locale = Locale.getDefault();
        // Under Turkish rules "item".toUpperCase() gives a dotted capital I, so this passes only
        // if tag names map to labels without the default locale.
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            assertEquals(TagNode.Label.ITEM, ((TagNode) new TreeBuilder().parseXML(new StringReader("<item/>"))).mLabel);
        } finally {
            // The default locale is process-wide, so it is restored even when the assertion fails.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void layoutTreeReadsOnlyTheAppTag() throws Exception {
        TagNode app = (TagNode) new LayoutTree().parseXML(stream(PAGE));
        assertEquals(TagNode.Label.APP, app.mLabel);
        assertEquals("l.png", app.getAttrList().toMap().get("logo"));
        // No child is built, because LayoutTree stops reading once it has the app tag.
        assertNull(app.getChild());
    }

    @Test(expected = XmlPullParserException.class)
    public void layoutTreeRejectsAPageThatIsNotAnApp() throws Exception {
        new LayoutTree().parseXML(stream("<doc title=\"x\"/>"));
    }

    /**
     * Encodes the text as UTF-8 bytes because LayoutTree reads an InputStream, not a Reader.
     */
    private static ByteArrayInputStream stream(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }
}
