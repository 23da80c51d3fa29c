/*
 * Represents a saved bookmark, built either from a parsed tag or from a stored set of key=value
 * tokens together with its click URL. The tag constructor reads the id, validity days, thumbnail
 * and title attributes and joins the tag's text into a description; the token constructor restores
 * title, thumbnail and validity only. toItemNode turns either form into a list-row ItemNode of a
 * thumbnail image and a markdown title.
 */
package nu.bi.coreapp.layoutnodes;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import nu.bi.coreapp.Util;
import nu.bi.coreapp.treebuilder.Attribute;
import nu.bi.coreapp.treebuilder.AttributeList;
import nu.bi.coreapp.treebuilder.EntityRefNode;
import nu.bi.coreapp.treebuilder.TagNode;
import nu.bi.coreapp.treebuilder.TextNode;
import nu.bi.coreapp.treebuilder.TreeNode;
import nu.bi.coreapp.treebuilder.TreeNodeType;

public class BookmarkNode extends TagNode {
    public static final String TAG = "BookmarkNode";
    /**
     * Separates key from value in the serialized tokens read by the first constructor.
     */
    public static final String TOKEN_DELIMITER = "=";

    public static final String ATTR_TITLE = "title";
    /**
     * Mixed case, so it matches serialized token keys exactly but would never equal a lower-cased
     * tag attribute name; the tag constructor uses the literal thumburl instead.
     */
    public static final String ATTR_THUMBNAIL_URL = "thumbUrl";
    public static final String ATTR_DAYS_VALID = "days";

    public String id;
    public String title;
    public String description;
    public String thumbUrl;
    public String clickUrl;
    public int validDays = 2;

    /**
     * Token keys are compared case-sensitively and unknown keys are skipped; id and description
     * stay null in this form.
     */
    public BookmarkNode(String source, Set<String> deserialized) {
        super(TagNode.Label.BOOKMARK);

        clickUrl = source;

        for(String value : deserialized) {
            // Split at the first "=" only, so "title=a=b" yields title "a=b".
            String[] parts = value.split(TOKEN_DELIMITER, 2);
            switch (parts[0]) {
                case ATTR_TITLE:
                    title = parts[1];
                    break;
                case ATTR_THUMBNAIL_URL:
                    thumbUrl = parts[1];
                    break;
                case ATTR_DAYS_VALID:
                    validDays = Util.getIntValue(parts[1], 2);
                    break;
            }
        }
    }

    public BookmarkNode(TagNode node, String clickUrl, String baseUrl) {
        super(node.getName());

        this.clickUrl = clickUrl;

        AttributeList attrList = node.getAttrList();

        String idBase = null;

        if(attrList != null) {
            Iterator iter = attrList.getIterator();

            while (iter.hasNext()) {
                Attribute attr = (Attribute) iter.next();
                // Names are lower-cased first, so ID and Days match too; the title and days
                // constants being lower case is what lets them serve as case labels here.
                switch(attr.getName().toLowerCase()) {
                    case "id":
                        idBase = attr.getValue();
                        break;
                    case ATTR_DAYS_VALID:
                        this.validDays = Util.getIntValue(attr.getValue(), 2);
                        break;
                    case "thumburl":
                        String thumbUrl = attr.getValue();
                        // An empty thumburl leaves thumbUrl null instead of pointing at the bare
                        // baseUrl.
                        if(!thumbUrl.isEmpty()) {
                            if (!TagNode.httpRegex.matcher(thumbUrl).matches()) {
                                this.thumbUrl = baseUrl + thumbUrl;
                            } else {
                                this.thumbUrl = thumbUrl;
                            }
                        }
                        break;
                    case ATTR_TITLE:
                        this.title = attr.getValue();
                        break;
                }
            }
        }

        // Without an id attribute the prefix f is used, so in this constructor the id is the
        // prefix followed by Util.generateId().
        id = (idBase != null ? idBase : "f") + Util.generateId();

        // Text and entity-reference children are appended in order, so text split around an entity
        // reference reassembles into one string; nested tags are skipped, and description stays
        // null when there is no text.
        TreeNode child = node.getChild();
        while(child != null) {
            if(child.isLeaf()) {
                if(child.getType() == TreeNodeType.TEXT) {
                    description = (description == null ? "" : description) + ((TextNode) child).getText();
                } else if(child.getType() == TreeNodeType.ENTITY_REF) {
                    description = (description == null ? "" : description) + ((EntityRefNode) child).getText();
                }
            }
            child = child.getSibling();
        }
    }

    public String getDescription() {
        return description;
    }

    public String getThumbURL() {
        return thumbUrl;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getClickUrl() {
        return clickUrl;
    }

    public int getValidDays() {
        return validDays;
    }

    /**
     * Pairs the thumbnail image with the title markdown, setting the title's weight to 66, and
     * wraps both in an ItemNode that carries clickUrl.
     */
    public ItemNode toItemNode() {
        ArrayList<TagNode> children = new ArrayList<>();
        children.add(new ImageNode(thumbUrl, 33, null));
        MarkdownNode markdownNode = new MarkdownNode(title, "bookmark_listmd");
        markdownNode.setWeight(66);
        children.add(markdownNode);

        return new ItemNode(children, clickUrl, "fav_r", null, null, false);
    }
}
