/*
 * Builds the model of a document page from a doc tag, turning each recognised child tag into its
 * layout node in source order and dropping non-tag or unknown children. Webview, list and tabs
 * exclude one another: whichever comes first is kept, the exclusive flag records it, and any later
 * one of these kinds is skipped. Only the first share and the first bookmark are kept, and their
 * positions in elements are stored so getShareIntent and getBookmark can fetch them by index. The
 * other constructors wrap plain markdown, a single tab node or a single list.
 */
package nu.bi.coreapp.layoutnodes;

import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Iterator;

import nu.bi.coreapp.Util;
import nu.bi.coreapp.treebuilder.Attribute;
import nu.bi.coreapp.treebuilder.AttributeList;
import nu.bi.coreapp.treebuilder.TagNode;
import nu.bi.coreapp.treebuilder.TreeNode;
import nu.bi.coreapp.treebuilder.TreeNodeType;

public class DocNode extends TagNode  {

    public ArrayList<TagNode> elements;
    public String title;
    public boolean exclusive = false;
    public String refUrl;
    public String segmentId;
    /**
     * -1 means there is none; otherwise the value is an index into elements, and it stays valid
     * because this class only appends to that list.
     */
    public int bookmarkIndex = -1;
    public int shareIntentIndex = -1;
    public boolean isList = false;

    // Constructor for wrapping pure markdown
    public DocNode(String md, String baseUrl) {
        super(TagNode.Label.DOC.toString());
        MarkdownNode markdownNode = new MarkdownNode(md,null);
        elements = new ArrayList<>();
        elements.add(markdownNode);
    }

    /**
     * A tabs page is exclusive from the start and takes its title from the first tab.
     */
    public DocNode(TabNode firstTab) {
        super(TagNode.Label.DOC.toString());
        exclusive = true;
        elements = new ArrayList<>();
        elements.add(firstTab);
        title = firstTab.getTitle();
    }

    /**
     * Sets isList, which makes hasBookmark return false for this page.
     */
    public DocNode(ListNode list) {
        super(TagNode.Label.DOC);
        exclusive = true;
        isList = true;
        elements = new ArrayList<>();
        elements.add(list);
        title =  list.getTitle();
    }

    public DocNode(TagNode source, String srcUrl) {
        super(source.getName());
        AttributeList attributeList = source.getAttrList();
        if (attributeList != null) {
            Iterator iterator = attributeList.getIterator();
            while (iterator.hasNext()) {
                Attribute attr = (Attribute) iterator.next();
                switch (attr.getName().toLowerCase()) {
                    case "url":
                        refUrl = attr.getValue();
                        break;
                    case "title":
                        title = attr.getValue();
                        break;
                    case "segmentid":
                        segmentId = attr.getValue();
                        break;
                }
            }
        }
        // Relative child URLs are resolved against the base derived from the page's own URL.
        String baseUrl = Util.getBaseUrl(srcUrl);
        elements = new ArrayList<>();
        TreeNode current = source.getChild();
        while (current != null) {
            if (current.getType() != TreeNodeType.TAG) {
                current = current.getSibling();
                continue;
            }
            TagNode child = (TagNode)current;
            // Example: children LIST, MD, WEBVIEW, SHARE, SHARE give [ListNode, MarkdownNode,
            // ShareIntentNode] with isList true and shareIntentIndex 2, while the webview and the
            // second share are dropped.
            switch (child.mLabel) {
                case MD: {
                    elements.add(new MarkdownNode(child,baseUrl));
                    break;
                }
                case WEBVIEW: {
                    if (!exclusive) {
                        elements.add(new WebviewNode(child));
                        exclusive = true;
                    }
                    break;
                }
                case LIST:
                    if (!exclusive) {
                        elements.add(new ListNode(child,baseUrl));
                        exclusive = true;
                        isList=true;
                    }
                    break;
                case CARD: {
                    elements.add(new CardNode(child,baseUrl));
                    break;
                }
                case TABS: {
                    if (!exclusive) {
                        elements.add(new TabNode(child,baseUrl));
                        exclusive = true;
                    }
                    break;
                }
                case ANALYSIS: {
                    elements.add(new AnalysisNode(child,baseUrl));
                    break;
                }
                case IMG:
                    elements.add(new ImageNode(child,baseUrl));
                    break;
                case ADVIEW: {
                    elements.add(new AdNode(child));
                    break;
                }
                case SHARE:
                    if (shareIntentIndex < 0) {
                        elements.add(new ShareIntentNode(child));
                        shareIntentIndex = elements.size()-1;
                    }
                    break;
                case BUTTON: {
                    elements.add(new ButtonNode(child,baseUrl));
                    break;
                }
                case BOOKMARK: {
                    if (bookmarkIndex<0) {
                        // The bookmark keeps the page URL, made absolute by prefixing baseUrl when
                        // it does not match httpRegex.
                        String url = TagNode.httpRegex.matcher(srcUrl).matches() ? srcUrl : baseUrl + srcUrl;
                        elements.add(new BookmarkNode(child,url,baseUrl));
                        bookmarkIndex=elements.size()-1;
                    }
                    break;
                }
                default:
            }
            current = current.getSibling();
        }
    }

    public BookmarkNode getBookmark() {
        return hasBookmark() ? (BookmarkNode)elements.get(bookmarkIndex) : null;
    }

    /**
     * Scans elements in source order and returns the first one with the given label, or null when
     * none has it.
     */
    @Nullable
    public TagNode getElement(Label label) {
        for (TagNode element : elements) {
            if (element.mLabel == label) return element;
        }
        return null;
    }

    /**
     * Returns null for an empty list; otherwise pos must lie within range, because ArrayList.get
     * throws for any other value.
     */
    @Nullable
    public TagNode getElementAt(int pos) {
        if (elements == null || elements.isEmpty()) return null;
        return elements.get(pos);
    }

    @Nullable
    public ArrayList<TagNode> getElements() {
        return elements;
    }

    @Nullable
    public String getRefUrl() {
        return refUrl;
    }

    public String getSegmentId() {
        return segmentId;
    }

    public ShareIntentNode getShareIntent() {
        return hasShareIntent() ? (ShareIntentNode)elements.get(shareIntentIndex) : null;
    }

    public String getTitle() {
        return title;
    }

    /**
     * A list page never reports a bookmark, even when one was parsed.
     */
    public boolean hasBookmark() {
        return !isList && bookmarkIndex > -1;
    }

    public boolean hasExclusive() {
        return exclusive;
    }

    public boolean hasShareIntent() {
        return shareIntentIndex > -1;
    }

    public void setRefUrl(String refUrl) {
        this.refUrl = refUrl;
    }

    public void setTitle(String title) {
        this.title = title;
    }

}
