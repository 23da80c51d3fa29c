package nu.bi.coreapp.styles;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nu.bi.coreapp.R;

import org.json.JSONException;
import org.json.JSONObject;

// PARSES A STYLESHEET USING JSON
public class Stylesheet {

    // a stylesheet as a JSON object
    public static JSONObject root = null;

    // some reusable regular expressions
    public static Pattern rulePattern = Pattern.compile("[.]?([\\w+.]+)\\s*([\\w+\\s]+)\\s*[{]([^}]+)[}]");
    /**
     * Used only to split a rule's selector list into individual selectors; the bare "." root
     * marker also matches as its own selector.
     */
    public static Pattern selectorPattern = Pattern.compile("([\\w+|.]+)");
    public static Pattern declarationPattern = Pattern.compile(
        "([\\w+|-]+)\\s*:\\s*([\\w+|\\-|#|,|:|.]+)[;]?".replace("+|", "|"));
    /**
     * A word is a run of word characters or hyphens, so "a.b-c" yields "a" and "b-c"; dots
     * separate path segments.
     */
    public static Pattern wordPattern = Pattern.compile("([\\w|-]+)");
    /**
     * Matches only words followed by a dot, i.e. every path segment except the last one.
     */
    public static Pattern dotPattern = Pattern.compile("([\\w|-]+)[.]");

    // cached styled objects (most reusable styled objects between views)
    public static HashMap<String, Style> styleCache = new HashMap<String, Style>();

    // usage: JSONObject obj = getJSONObject("cards.mycards.webview");
    // returns {name1:value1, name2:value2.....}
    public static JSONObject getJSONObject(String path) {

        // root is null? return null
        if (root == null) {
            return null;
        }

        // target object to be computed
        JSONObject target = root;

        // get the words (will be used as index)
        Matcher m = wordPattern.matcher(path.trim());
        // Walks one level deeper per path word; the first missing word ends the walk, so a partial
        // path returns the deepest existing object rather than null.
        while (m.find()) {

            // the current word (will be used as index)
            String word = m.group(1);

            // if we find the word, get value
            if (target != null && target.has(word)) {
                try {
                    target = target.getJSONObject(word);
                }
                catch (JSONException e) {
                    // A word naming a non-object value leaves target where it was, and the walk
                    // continues with the next word.
                    e.printStackTrace();
                }
            }

            // word not found, stop here
            else {
                break;
            }

        }

        // return the deepest object found
        return target;

    }

    // usage: String value = getString("a.b.c.d");
    // all objects will be use as indexes of any kind... this is used as an absolute
    // fetch string: finds both objects and property values
    public static String getString(String path) {
        // Resolves the whole path starting from the stylesheet root.
        return getString(path, root);
    }

    /**
     * Builds or returns the cached style for a field and theme; the cache key is "field.theme",
     * e.g. "cards.dark".
     */
    public static Style getStyle(String field, String theme, String defaultTheme) {

        // if root is null, we return
        if (root == null) {
            return null;
        }

        // try to get style from cache
        Style style = styleCache.get(field + "." + theme);
        // A null result is also cached, so an unsupported field is cached as null and rebuilt on
        // every later call.
        if (style == null) {

            // no cached style exists, we create it
            switch (field.toLowerCase()) {

                // markdown
                case "md":
                    // If the requested theme is absent from the stylesheet, the default theme is
                    // used, but the result is still cached under the requested theme's key.
                    style = new MarkdownStyle(theme);
                    if (style.styleAttrs == null) {
                        style = new MarkdownStyle(defaultTheme);
                    }
                    break;

                // cards
                case "cards":
                    style = new CardStyle(theme);
                    if (style.styleAttrs == null) {
                        style = new CardStyle(defaultTheme);
                    }
                    break;

                // list
                case "list":
                    style = new ListStyle(theme);
                    if (style.styleAttrs == null) {
                        style = new ListStyle(defaultTheme);
                    }
                    break;

                // tabs
                case "tabs":
                    style = new TabStyle(theme);
                    if (style.styleAttrs == null) {
                        style = new TabStyle(defaultTheme);
                    }
                    break;

                // item
                case "item":
                    style = new ItemStyle(theme);
                    if (style.styleAttrs == null) {
                        style = new ItemStyle(defaultTheme);
                    }
                    break;

                // webview
                case "webview":
                    style = new WebviewStyle(theme);
                    if (style.styleAttrs == null) {
                        style = new WebviewStyle(defaultTheme);
                    }
                    break;

                // unsupported or empty
                default:
            }

            // cache the computed style object
            styleCache.put(field + "." + theme, style);

        }

        // return a style
        return style;

    }

    // initialize a stylesheet
    public static void init(Context context) {

        // make a empty stylesheet object
        root = null;

        // empty cache
        styleCache.clear();

        // parse the stylesheet file
        parseStyleSheet(context, R.raw.stylesheet);

    }

    /**
     * Reads a raw resource as text in the platform default charset and merges its rules into root.
     */
    public static void parseStyleSheet(Context context, int resource) {

        // the input stream
        InputStream stream = context.getResources().openRawResource(resource);

        // try to read and parse the stream
        try {

            // allocate some heap space and read the style sheet
            byte[] buffer = new byte[stream.available()];
            // Assumes available() covers the whole resource and that one read fills the buffer.
            stream.read(buffer);

            // create a String from the buffer bytes
            String data = new String(buffer);
            parseStyleSheet(data.trim());

        }

        // io error
        catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            try { stream.close(); } catch (IOException ignored) {}
        }

    }

    /**
     * Returns the value of the last word in path, preferring the deepest dotted object that holds
     * it; e.g. "a.b.color" yields a.b.color if present, else a.color, else color at target's top
     * level.
     */
    public static String getString(String path, JSONObject target) {

        // final String to be returned
        String tobeReturned = null;

        // target is null? return null
        if (target == null) {
            return null;
        }

        // get the words (will be used as index)
        String word = null;
        // Only the final word is kept; it is the property name looked up at each level.
        Matcher m = wordPattern.matcher(path.trim());
        while (m.find()) {
            word = m.group(1);
        }

        // if we find the word, get value
        if (target.has(word)) {
            try {
                tobeReturned = target.getString(word);
            }
            catch (JSONException ignored) {}
        }

        // get the dot words (will be used to get subobjects)
        String dotWord;
        Matcher dotm = dotPattern.matcher(path.trim());
        // The descent stops at the first dotted segment that is missing, keeping the best value
        // found so far.
        while (dotm.find()) {

            // the current dot word (will be used to get subobjects)
            dotWord = dotm.group(1);

            // if we find the word, get value
            if (target != null && target.has(dotWord)) {
                try {

                    // go into subobject
                    target = target.getJSONObject(dotWord);

                    // does the subobject contain a value? update the returned string finally
                    if (target.has(word)) {
                        tobeReturned = target.getString(word);
                    }

                }
                catch (JSONException ignored) {}
            }

            // word not found, stop here
            else {
                break;
            }

        }

        // return the tobereturned string
        return tobeReturned;

    }

    /**
     * Merges rules into the existing root rather than replacing it; later declarations for the
     * same element overwrite earlier ones.
     */
    public static void parseStyleSheet(String style) {

        // can't add attributes to a null root
        if (root == null) {
            root = new JSONObject();
        }

        // add elements to the root
        Matcher rules = rulePattern.matcher(style.trim());
        // Group 1 is the element path, group 2 the selector list and group 3 the declaration block
        // between braces.
        while (rules.find()) {

            // extract the selector and if it is empty, we get the root name
            String selector = rules.group(2).trim();
            if (selector.equalsIgnoreCase("")) {
                // An empty selector becomes ".", which stands for the element itself.
                selector = ".";
            }

            // if the selector is the root, we get the root name or we get the selector
            Matcher selectors = selectorPattern.matcher(selector);
            while (selectors.find()) {

                String element = rules.group(1);
                // This compares references, not contents, so the selector is appended even when it
                // is "."; the extra dot adds no path words.
                if (selectors.group(1) != ".") {
                    element = element + "." + selectors.group(1);
                }
                // Splits the combined path, e.g. "cards.dark", into words used as nested object
                // keys.
                Matcher elementWords = wordPattern.matcher(element);

                JSONObject current = root;
                String word;
                while (elementWords.find()) {

                    word = elementWords.group(1);

                    // Walks existing objects and creates empty ones for missing segments, so every
                    // rule path ends at an object.
                    if (current != null && current.has(word)) {
                        try {
                            current = current.getJSONObject(word);
                        }
                        catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    else {
                        try {
                            current.put(word, new JSONObject());
                            current = current.getJSONObject(word);
                        }
                        catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                }

                // add the declarations to the set element
                Matcher declarations = declarationPattern.matcher(rules.group(3).trim());
                while (declarations.find()) {
                    String attrName = declarations.group(1);
                    // Removes then re-puts the attribute so the last declaration wins.
                    if (current.has(attrName)) {
                        current.remove(attrName);
                    }
                    try {
                        current.put(attrName, declarations.group(2));
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }

        }

    }

}
