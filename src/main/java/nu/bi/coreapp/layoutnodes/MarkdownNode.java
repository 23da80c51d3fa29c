/*
 * Holds markdown text read from a tag, with a title, click URL, action string, context value,
 * weight, style and an optional share intent. The tag constructor first reads attributes, setting
 * aside share_ prefixed ones. It then builds the share intent, either from a SHARE child or from
 * those attributes. Finally it concatenates the direct text and entity children into text.
 * ItemNode builds one node per MD child and copies its text.
 */
package nu.bi.coreapp.layoutnodes;

import app.util.net.url.UrlUtil;

import android.support.annotation.Nullable;

import java.util.Iterator;

import nu.bi.coreapp.Util;
import nu.bi.coreapp.styles.MarkdownStyle;
import nu.bi.coreapp.styles.Stylesheet;
import nu.bi.coreapp.treebuilder.Attribute;
import nu.bi.coreapp.treebuilder.AttributeList;
import nu.bi.coreapp.treebuilder.EntityRefNode;
import nu.bi.coreapp.treebuilder.TagNode;
import nu.bi.coreapp.treebuilder.TextNode;
import nu.bi.coreapp.treebuilder.TreeNode;
import nu.bi.coreapp.treebuilder.TreeNodeType;

public class MarkdownNode extends TagNode {
    public String text;
    public String title;
    public String clickUrl;
    public String action;
    public String binuContext;
    public ShareIntentNode shareIntent;
    public int weight;
    public MarkdownStyle style;

    public MarkdownNode(String text, @Nullable String styleName) {
        super(Label.MD.toString());
        // Title and text start empty and weight at -1. The style stays null unless a non-empty
        // name is given, and getStyle then supplies the default.
        title = "";
        this.text = "";
        weight = -1;
        this.text = text;
        if (styleName != null && !styleName.isEmpty())
            style = (MarkdownStyle) Stylesheet.getStyle("md", styleName, null);
    }

    public MarkdownNode(TagNode node, String baseUrl) {
        super(node.getName());
        title = "";
        text = "";
        weight = -1;
        AttributeList shareAttrs = new AttributeList();
        AttributeList attrList = node.getAttrList();
        if (attrList != null) {
            for (Iterator<Attribute> it = attrList.getIterator(); it.hasNext(); ) {
                Attribute attr = it.next();
                // The lowercased name is used for both the share prefix check and the switch, so
                // matching is case-insensitive.
                String attrName = attr.getName().toLowerCase();
                // "share_" attributes are collected for the share intent
                if (attrName.startsWith("share_")) {
                    // The prefix is removed, so share_text becomes a text attribute for
                    // ShareIntentNode.
                    Attribute theAttr = new Attribute(attrName.replace("share_", ""));
                    theAttr.setValue(attr.getValue());
                    shareAttrs.insert(theAttr);
                    continue;
                }
                switch (attrName.toLowerCase()) {
                    case "action":
                        action = attr.getValue();
                        break;
                    case "title":
                        title = attr.getValue();
                        break;
                    case "clickurl":
                        String url = attr.getValue();
                        // A URL failing httpRegex is treated as relative and joined onto baseUrl.
                        if (!httpRegex.matcher(url).matches())
                            url = UrlUtil.concat(baseUrl, url);
                        clickUrl = url;
                        break;
                    case "style":
                        style = (MarkdownStyle) Stylesheet.getStyle("md", attr.getValue(), null);
                        break;
                    case "weight":
                        // -1 is passed as the fallback value, matching the constructor's default.
                        weight = Util.getIntValue(attr.getValue(), -1);
                        break;
                    case "binucontext":
                        binuContext = attr.getValue();
                        break;
                    case "linkify":
                        attr.getValue();
                        break;
                    case "scrollable":
                        boolean isScrollable = attr.getValue().equalsIgnoreCase("true");
                        break;
                }
            }
        }
        // A SHARE child tag takes precedence. The collected share_ attributes are used only when
        // no such child exists, with "Share" passed as the second argument.
        TagNode shareNode = node.findChildTag(Label.SHARE);
        if (shareNode != null) {
            shareIntent = new ShareIntentNode(shareNode);
        } else if (shareAttrs.hasAttributes()) {
            shareIntent = new ShareIntentNode(shareAttrs, "Share");
        }
        // Only direct leaf children are read, in order, and nested tags contribute nothing. Text
        // and entity references are appended, so "a", an entity and "b" join into one string.
        for (TreeNode child = node.getChild(); child != null; child = child.getSibling()) {
            if (child.isLeaf()) {
                if (child.getType() == TreeNodeType.TEXT) {
                    text += ((TextNode) child).getText();
                } else if (child.getType() == TreeNodeType.ENTITY_REF) {
                    text += ((EntityRefNode) child).getText();
                }
            }
        }
    }

    public String getAction() {
        return action;
    }

    public String getBinuContext() {
        return binuContext;
    }

    public String getClickUrl() {
        return clickUrl;
    }

    public ShareIntentNode getShareIntent() {
        return shareIntent;
    }

    public MarkdownStyle getStyle() {
        if (style == null) {
            style = (MarkdownStyle) Stylesheet.getStyle("md", "default", null);
        }
        return style;
    }

    public String getText() {
        return text;
    }

    public String getTitle() {
        return title;
    }

    public int getWeight() {
        return weight;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }
}
