/*
 * A node of a parsed markdown tree that holds its text, a Type decoded from a numeric code, a
 * child array, a parent link and string attributes. The constructor sets only the text and type.
 * Children, parent and attributes are set separately, through the setters, addAttr or the public
 * fields.
 */
package nu.bi.binumarkdown;

import java.util.HashMap;
import java.util.Map;

public class MarkdownElement {
    public String mText;
    public Type mType;
    public MarkdownElement[] mChldn;
    public MarkdownElement mParent;
    public Map<String, String> mAttrs = new HashMap<>();

    /**
     * Inline types use codes below 64 and block types use 64 to 79. INTENT, MENU and TITLE use 128
     * to 130, and GROUP uses 192.
     */
    public enum Type {
        AUTOLINK(0),
        CODE_SPAN(1),
        DOUBLE_EMPHASIS(2),
        EMPHASIS(3),
        IMAGE(4),
        LINEBREAK(5),
        LINK(6),
        RAW_HTML_TAG(7),
        TRIPLE_EMPHASIS(8),
        TEXT(9),
        STRIKETHROUGH(10),
        BUTTON(11),
        BLOCK_CODE(64),
        BLOCK_QUOTE(65),
        BLOCK_HTML(66),
        HEADER(67),
        HRULE(HEADER.mCode + 1),
        LIST(HRULE.mCode + 1),
        LIST_ITEM(LIST.mCode + 1),
        PARAGRAPH(LIST_ITEM.mCode + 1),
        TABLE(PARAGRAPH.mCode + 1),
        TABLE_CELL(TABLE.mCode + 1),
        TABLE_ROW(TABLE_CELL.mCode + 1),
        FORM(TABLE_ROW.mCode + 1),
        NAV(FORM.mCode + 1),
        VIDEO(NAV.mCode + 1),
        HEAD(VIDEO.mCode + 1),
        WEBVIEW(HEAD.mCode + 1),
        INTENT(128),
        MENU(INTENT.mCode + 1),
        TITLE(MENU.mCode + 1),
        GROUP(192);

        /**
         * Cached once because values() builds a new array on every call.
         */
        public static final Type[] mTypes = Type.values();

        public final byte mCode;

        Type(int code) {
            // Codes above 127 wrap when cast to byte, so 192 becomes -64. For this reason forCode
            // masks both sides with 0xff, and an unknown code returns null, which leaves mType
            // null.
            mCode = (byte) code;
        }


        public static Type forCode(int code) {
            for (Type type : mTypes) {
                if ((type.mCode & 0xff) == (code & 0xff))
                    return type;
            }

            return null;
        }
    }

    public MarkdownElement(String text, int code) {
        mText = text;
        mType = Type.forCode(code);
    }

    public void addAttr(String name, String value) {
        mAttrs.put(name, value);
    }

    public String getAttr(String name) {
        return mAttrs.get(name);
    }

    public Map<String, String> getAttrs() {
        return mAttrs;
    }

    public void setChldn(MarkdownElement[] chldn) {
        mChldn = chldn;
    }

    public void setParent(MarkdownElement parent) {
        mParent = parent;
    }

    public MarkdownElement getChld(int index) {
        // Returns null when there are no children or the index is past the end.
        if (mChldn != null && index < mChldn.length)
            return mChldn[index];

        return null;
    }

    public MarkdownElement getParent() {
        return mParent;
    }

    public int noOfChldn() {
        return mChldn == null ? 0 : mChldn.length;
    }

    public String getText() {
        return mText;
    }

    public Type getType() {
        return mType;
    }

    public boolean isBlk() {
        // Tests bit 64, which is true for codes 64 to 79 and for GROUP (192 = 0xC0) but false for
        // 128 to 130.
        return (mType.mCode & 64) != 0;
    }

    public boolean isOrdLs() {
        if (mType != Type.LIST)
            return false;

        String flAttr = getAttr("flags");
        // The flags attribute is parsed as a decimal int whose lowest bit marks an ordered list,
        // so "3" is ordered and "2" is not.
        return flAttr != null && (Integer.parseInt(flAttr) & 1) != 0;
    }
}
