/*
 * Tests feed markdown text to BinuMarkdown.parseMarkdownString and compare the element tree it
 * returns with an expected string built by dump. A separate test checks getAbsoluteUrl against one
 * base URL that has a query and a fragment. dump walks children recursively through mChldn. On the
 * way it asserts that each element's parent is the element it was reached from, with null for the
 * top level, so tree shape and parent links are checked together.
 */
package nu.bi.binumarkdown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J4's parsing side: the native library's tree and URL resolution. */
@RunWith(RobolectricTestRunner.class)
public class BinuMarkdownTest {

    /** The tree as TYPE"text"{attrs}(children), checking each child's parent on the way. */
    private static String dump(MarkdownElement[] elems, MarkdownElement parent) {
        // Each element prints as its type, then its quoted text, then its attrs only when they are
        // non-empty, then its children in parentheses. Siblings are separated by a space, and trim
        // removes the last one, so a leaf with empty text prints like HRULE"".
        StringBuilder sb = new StringBuilder();
        for (MarkdownElement e : elems) {
            // assertSame checks identity, so a parent that is only equal to the expected element,
            // but a different object, fails here.
            assertSame(parent, e.getParent());
            sb.append(e.getType()).append('"').append(e.getText()).append('"');
            if (!e.getAttrs().isEmpty())
                sb.append(e.getAttrs());
            if (e.noOfChldn() > 0)
                sb.append('(').append(dump(e.mChldn, e)).append(')');
            sb.append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    public void parsesTableAndNestedLists() {
        MarkdownElement[] top = BinuMarkdown.parseMarkdownString("http://h.com/",
                "| a | b |\n|---|---|\n| 1 | *2* |\n\n- x\n  1. y\n  2. z\n- w\n");
        // The outer bullet list carries flags=0 and the nested numbered list carries flags=1; the
        // isOrdLs assertions below read the same difference through the accessor.
        assertEquals("TABLE\"\"(TABLE_ROW\"\"(TABLE_CELL\"\"(TEXT\"a\") TABLE_CELL\"\"(TEXT\"b\")) "
                + "TABLE_ROW\"\"(TABLE_CELL\"\"(TEXT\"1\") TABLE_CELL\"\"(EMPHASIS\"\"(TEXT\"2\")))) "
                + "LIST\"\"{flags=0}(LIST_ITEM\"\"(TEXT\"x\" LIST\"\"{flags=1}("
                + "LIST_ITEM\"\"(TEXT\"y\") LIST_ITEM\"\"(TEXT\"z\"))) LIST_ITEM\"\"(TEXT\"w\"))", dump(top, null));
        // top[1] is the bullet list that follows the table. Its first item's child at index 1,
        // after TEXT"x", is the nested numbered list.
        MarkdownElement outer = top[1], inner = outer.getChld(0).getChld(1);
        assertEquals(false, outer.isOrdLs());
        assertEquals(true, inner.isOrdLs());
    }

    @Test
    public void parsesInlinesWithAbsoluteLinks() {
        MarkdownElement[] top = BinuMarkdown.parseMarkdownString("http://h.com/dir/page?q=1",
                "## Title *em*\n\nSome **bold** [link](x.html) ![alt](/i.png)\n~~s~~ `c` http://a.com/  \n<b>x</b>\n\n"
                        + "```\ncode\n```\n\n---\n\n> q\n");
        // The two spaces before a newline produce LINEBREAK, while the plain newline after the
        // image stays as TEXT"\n". Inline HTML tags become separate RAW_HTML_TAG nodes around
        // their text, and the fenced block keeps its trailing newline.
        assertEquals("HEADER\"\"{level=2}(TEXT\"Title \" EMPHASIS\"\"(TEXT\"em\")) "
                + "PARAGRAPH\"\"(TEXT\"Some \" DOUBLE_EMPHASIS\"\"(TEXT\"bold\") TEXT\" \" "
                + "LINK\"\"{link=http://h.com/dir/x.html}(TEXT\"link\") TEXT\" \" IMAGE\"\"{link=http://h.com/i.png} "
                + "TEXT\"\n\" STRIKETHROUGH\"\"(TEXT\"s\") TEXT\" \" CODE_SPAN\"c\" TEXT\" \" "
                + "AUTOLINK\"\"{link=http://a.com/} LINEBREAK\"\" RAW_HTML_TAG\"<b>\" TEXT\"x\" RAW_HTML_TAG\"</b>\") "
                + "BLOCK_CODE\"\"(TEXT\"code\n\") HRULE\"\" BLOCK_QUOTE\"\"(PARAGRAPH\"\"(TEXT\"q\"))", dump(top, null));
    }

    @Test
    public void resolvesUrls() {
        // Path-relative references drop the base's last segment, query and fragment. "?y=2" keeps
        // the path but replaces both query and fragment. "#g" keeps the query and swaps only the
        // fragment.
        String base = "https://h.com/a/b/page.html?x=1#f";
        assertEquals("https://h.com/a/b/c.png", BinuMarkdown.getAbsoluteUrl(base, "c.png"));
        assertEquals("https://h.com/a/c.png", BinuMarkdown.getAbsoluteUrl(base, "../c.png"));
        assertEquals("http://o.org/x", BinuMarkdown.getAbsoluteUrl(base, "http://o.org/x"));
        assertEquals("https://h.com/x", BinuMarkdown.getAbsoluteUrl(base, "/x"));
        // A scheme-relative reference keeps the base's https scheme and takes its own host.
        assertEquals("https://o.org/y", BinuMarkdown.getAbsoluteUrl(base, "//o.org/y"));
        assertEquals("https://h.com/a/b/page.html?y=2", BinuMarkdown.getAbsoluteUrl(base, "?y=2"));
        assertEquals("https://h.com/a/b/page.html?x=1#g", BinuMarkdown.getAbsoluteUrl(base, "#g"));
        // A base with no path resolves "c" as if its path were "/".
        assertEquals("http://h.com/c", BinuMarkdown.getAbsoluteUrl("http://h.com", "c"));
    }
}
