/*
 * Loads the native "markdown" library when the class initializes. Static wrappers expose its two
 * native calls: parsing markdown into element arrays, and resolving a URL against a base.
 */
package nu.bi.binumarkdown;

public class BinuMarkdown {
    static {
        System.loadLibrary("markdown");
    }

    public static MarkdownElement[] parseMarkdownString(String baseUrl, String markdown) {
        return parseMarkdown(baseUrl, markdown);
    }

    public static String getAbsoluteUrl(String base, String href) {
        return getAbsUrl(base, href);
    }

    public static native MarkdownElement[] parseMarkdown(String baseUrl, String markdown);

    public static native String getAbsUrl(String baseUrl, String href);
}
