/*
 * Models an image element: its source, click target, caption, weight, display mode and an image
 * option string. The tag constructor resolves relative source and click values against baseUrl,
 * while the other constructor takes its values directly and leaves the click target unset.
 * mModeMap links the lowercase mode names to the Mode enum.
 */
package nu.bi.coreapp.layoutnodes;

import android.support.annotation.Nullable;

import java.util.HashMap;
import java.util.Iterator;

import nu.bi.coreapp.Util;
import nu.bi.coreapp.treebuilder.Attribute;
import nu.bi.coreapp.treebuilder.AttributeList;
import nu.bi.coreapp.treebuilder.TagNode;

public class ImageNode extends TagNode {
    public enum Mode {
        IMMEDIATE,
        ONCLICK
    }

    public String url;
    public String caption;
    public String clickUrl;
    /**
     * Stays -1 when no weight is given; the attribute parser is also given -1 as its fallback.
     */
    public int weight = -1;
    /**
     * Kept as raw text; mModeMap lists "immediate" and "onclick" as the recognised names.
     */
    public String mode = "immediate";

    public static final HashMap<String,Mode> mModeMap = new HashMap<>();
    static {
        mModeMap.put("immediate",Mode.IMMEDIATE);
        mModeMap.put("onclick",Mode.ONCLICK);
    }
    public String binuImgOpt = "c_fit";

    public ImageNode(TagNode source, String baseUrl) {
        super(source.getName());
        AttributeList attributeList = source.getAttrList();
        if (attributeList != null) {
            Iterator iterator = attributeList.getIterator();
            while (iterator.hasNext()) {
                Attribute attr = (Attribute) iterator.next();
                switch (attr.getName().toLowerCase()) {
                    case "href":
                    // href and clickurl are synonyms, as are src and url; when both of a pair
                    // appear, the later attribute wins.
                    case "clickurl":
                        String value = attr.getValue();
                        // An empty click value leaves clickUrl null, so no click target is set.
                        if (!value.isEmpty()) {
                            clickUrl = TagNode.httpRegex.matcher(value).matches() ? value : baseUrl + value;
                        }
                        break;
                    case "src":
                    case "url":
                        value = attr.getValue();
                        // Values matching httpRegex are kept as they are; others get baseUrl
                        // prepended, so "img/a.png" becomes baseUrl followed by "img/a.png". An
                        // empty src is not skipped and yields baseUrl itself.
                        url = TagNode.httpRegex.matcher(value).matches() ? value : baseUrl + value;
                        break;
                    case "alttext":
                        caption = attr.getValue();
                        break;
                    case "weight":
                        weight = Util.getIntValue(attr.getValue(),-1);
                        break;
                    case "binuimgopt":
                        binuImgOpt = attr.getValue();
                        break;
                    case "mode":
                        mode = attr.getValue();
                        break;
                }
            }
        }
    }
    /**
     * mode and binuImgOpt keep their field defaults, and clickUrl stays null.
     */
    public ImageNode(String url, int weight, @Nullable String alt) {
        super(Label.IMG);
        this.url = url;
        this.weight = weight;
        this.caption = alt;
    }

    public String getBinuImgOpt() {
        return binuImgOpt;
    }

    public String getCaption() {
        return caption;
    }

    public String getClickUrl() {
        return clickUrl;
    }

    public String getMode() {
        return mode;
    }

    public String getUrl() {
        return url;
    }

    public int getWeight() {
        return weight;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }
}
