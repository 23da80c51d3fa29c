/*
 * Models one menu entry with its text, title, icon and click URLs, message, navigation ids, action
 * and group id. An entry can be built from a parsed tag, from an ItemNode, from plain strings or
 * from a DocNode. Only the tag constructor resolves relative URLs against a base URL and derives a
 * title from the text or action. MenuNode builds entries with the tag constructor and drops those
 * whose action is UNKNOWN.
 */
package nu.bi.coreapp.layoutnodes;

import app.util.net.url.UrlUtil;

import java.util.Iterator;

import nu.bi.coreapp.MenuAction;
import nu.bi.coreapp.treebuilder.Attribute;
import nu.bi.coreapp.treebuilder.AttributeList;
import nu.bi.coreapp.treebuilder.EntityRefNode;
import nu.bi.coreapp.treebuilder.TagNode;
import nu.bi.coreapp.treebuilder.TextNode;
import nu.bi.coreapp.treebuilder.TreeNode;
import nu.bi.coreapp.treebuilder.TreeNodeType;

public class MenuItemNode extends TagNode {
    public String clickUrl;
    public String text;
    public String message;
    public String title;
    public String iconUrl;
    public String bottomNavId;
    public String segmentId;
    public MenuAction action;
    public int groupId;
    public boolean defaultItem;

    public MenuItemNode(TagNode node, String baseUrl) {
        super(node.getName());
        defaultItem = false;
        text = "";
        message = "";
        title = "";
        groupId = 0;
        AttributeList attrList = node.getAttrList();
        if (attrList != null) {
            for (Iterator<Attribute> it = attrList.getIterator(); it.hasNext(); ) {
                Attribute attr = it.next();
                String url;
                // Names are lowercased, so matching is case-insensitive. icon and img are aliases,
                // as are href and clickurl, and the later attribute wins.
                switch (attr.getName().toLowerCase()) {
                    case "icon":
                    case "img":
                        url = attr.getValue();
                        // A URL failing httpRegex is joined onto baseUrl as a relative path.
                        if (!httpRegex.matcher(url).matches())
                            url = UrlUtil.concat(baseUrl, url);
                        iconUrl = url;
                        break;
                    case "bnid":
                        bottomNavId = attr.getValue();
                        break;
                    case "title":
                        title = attr.getValue();
                        break;
                    case "href":
                    case "clickurl":
                        url = attr.getValue();
                        if (!httpRegex.matcher(url).matches())
                            url = UrlUtil.concat(baseUrl, url);
                        clickUrl = url;
                        break;
                    case "action":
                        try {
                            // An action attribute that comes after groupid replaces that group id
                            // with MenuAction.GROUP_ID. A groupid attribute that comes after the
                            // action replaces GROUP_ID in turn, so attribute order decides the
                            // result.
                            action = MenuAction.valueOf(attr.getValue().toUpperCase());
                            // items with a known action get their own group id
                            groupId = MenuAction.GROUP_ID;
                        } catch (IllegalArgumentException ex) {
                            // An unknown name becomes UNKNOWN and leaves groupId unchanged, and
                            // MenuNode then drops the item.
                            action = MenuAction.UNKNOWN;
                        }
                        break;
                    case "segmentid":
                        segmentId = attr.getValue();
                        break;
                    case "msg":
                        message = attr.getValue();
                        break;
                    case "style":
                        String style = attr.getValue();
                        break;
                    case "default":
                        defaultItem = attr.getValue().equalsIgnoreCase("true");
                        break;
                    case "groupid":
                        try {
                            // A non-numeric value falls back to group zero.
                            groupId = Integer.parseInt(attr.getValue());
                        } catch (NumberFormatException e) {
                            groupId = 0;
                        }
                        break;
                }
            }
        }
        // Direct leaf text and entity children are concatenated in order, then the result is
        // trimmed once.
        for (TreeNode child = node.getChild(); child != null; child = child.getSibling()) {
            if (child.isLeaf()) {
                if (child.getType() == TreeNodeType.TEXT) {
                    text += ((TextNode) child).getText();
                } else if (child.getType() == TreeNodeType.ENTITY_REF) {
                    text += ((EntityRefNode) child).getText();
                }
            }
        }
        text = text.trim();
        // Without a title attribute, the title is the text. The exception is empty text with a
        // known action, where the action's own title is used. With no action attribute, the empty
        // text is kept as the title.
        if (title.isEmpty())
            title = (!text.isEmpty() || action == null || action == MenuAction.UNKNOWN) ? text : action.getTitle();
    }

    /**
     * Takes the item's click URL, the icon URL from an ImageNode element and the text from a
     * MarkdownNode element. When there are several of either, the last one wins. Action stays null
     * and groupId stays zero.
     */
    public MenuItemNode(ItemNode node) {
        super(Label.MENUITEM);
        defaultItem = false;
        text = "";
        message = "";
        title = "";
        groupId = 0;
        clickUrl = node.getClickUrl();
        for (TagNode child : node.getElements()) {
            if (child instanceof ImageNode) {
                iconUrl = ((ImageNode) child).getUrl();
                continue;
            }
            if (child instanceof MarkdownNode) {
                text = ((MarkdownNode) child).getText();
                continue;
            }
        }
    }

    /**
     * An action name not found in MenuAction becomes UNKNOWN. The text is stored untrimmed, and
     * getText trims it on read.
     */
    public MenuItemNode(String text, String iconUrl, String action, boolean isDefault) {
        super(Label.MENUITEM);
        defaultItem = false;
        this.text = "";
        message = "";
        title = "";
        groupId = 0;
        this.text = text;
        this.iconUrl = iconUrl;
        try {
            this.action = MenuAction.valueOf(action.toUpperCase());
        } catch (IllegalArgumentException ex) {
            this.action = MenuAction.UNKNOWN;
        }
        defaultItem = isDefault;
    }

    /**
     * Uses the document's reference URL as the click URL and its title as the text, leaving the
     * title field empty.
     */
    public MenuItemNode(DocNode node) {
        super(Label.MENUITEM);
        defaultItem = false;
        text = "";
        message = "";
        title = "";
        groupId = 0;
        clickUrl = node.getRefUrl();
        text = node.getTitle();
    }

    public MenuAction getAction() {
        return action;
    }

    public String getBottomNavId() {
        // A missing bottom navigation id is reported as "default".
        return bottomNavId == null ? "default" : bottomNavId;
    }

    public String getBottomNavSegmentId() {
        return segmentId;
    }

    public String getClickUrl() {
        return clickUrl;
    }

    public int getGroupId() {
        return groupId;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getMessage() {
        return message;
    }

    public String getText() {
        // Trims on every call, because only the tag constructor trims the text when building.
        return text.trim();
    }

    public String getTitle() {
        return title;
    }

    public boolean isDefault() {
        return defaultItem;
    }

    public void setIsDefault(boolean isDefault) {
        defaultItem = isDefault;
    }
}
