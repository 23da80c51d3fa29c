/*
 * Builds a filter control model from a filter tag: its id, prompt and hide flag, plus its OPTION
 * children wrapped as OptionNodes. Each option is added in source order unless an equal one is
 * already present. getDefaultOptionPosition chooses the initial selection, and removeSelected
 * drops placeholder options.
 */
package nu.bi.coreapp.layoutnodes;

import java.util.ArrayList;
import java.util.Iterator;

import nu.bi.coreapp.treebuilder.Attribute;
import nu.bi.coreapp.treebuilder.AttributeList;
import nu.bi.coreapp.treebuilder.TagNode;
import nu.bi.coreapp.treebuilder.TreeNode;
import nu.bi.coreapp.treebuilder.TreeNodeType;

public class FilterNode extends TagNode {

    public String id;
    public String prompt;
    public ArrayList<OptionNode> options;
    /**
     * True only when the hide attribute equals "true", ignoring case.
     */
    public boolean hide = false;

    public FilterNode(TagNode source) {
        super(source.getName());
        options = new ArrayList<>();
        AttributeList attributeList = source.getAttrList();
        if (attributeList != null) {
            Iterator iterator = attributeList.getIterator();
            while (iterator.hasNext()) {
                Attribute attr = (Attribute) iterator.next();
                switch (attr.getName().toLowerCase()) {
                    case "id":
                        id = attr.getValue();
                        break;
                    case "prompt":
                        prompt = attr.getValue();
                        break;
                    case "hide":
                        hide = attr.getValue().equalsIgnoreCase("true");
                        break;
                    default:
                        break;
                }
            }
        }
        TreeNode current =source.getChild();
        while (current != null) {
            if (current.getType() != TreeNodeType.TAG) {
                current = current.getSibling();
                continue;
            }
            TagNode child = (TagNode)current;

            if (child.mLabel == TagNode.Label.OPTION) {
                OptionNode optionNode = new OptionNode(child);
                // Duplicates are detected through OptionNode's equals, and the first occurrence
                // keeps its place.
                if (!options.contains(optionNode))
                    options.add(optionNode);
            }
            current = current.getSibling();
        }
    }

    /**
     * Returns -1 for an empty list, otherwise the index of the first default option, or 0 when
     * none is marked. For example, three options with the second marked default give 1; with none
     * marked they give 0.
     */
    public int getDefaultOptionPosition() {
        if (options==null || options.isEmpty()) return -1;
        for (OptionNode option : options) {
            if (option.isDefault()) return options.indexOf(option);
        }
        return 0;
    }

    public String getId() {
        return id;
    }

    public int getOptionCount() {
        return options.size();
    }

    public ArrayList<OptionNode> getOptions() {
        return options;
    }

    public String getPrompt() {
        return prompt;
    }

    public boolean hideFilter() {
        return hide;
    }

    /**
     * Valid with a non-empty id or at least one option; an empty or null id with no options fails.
     */
    public boolean isValid() {
        return (id != null && !id.isEmpty()) || getOptionCount() > 0;
    }

    /**
     * Removes every option whose value is "#SELECTED", ignoring case, through the iterator so the
     * list can change during the walk without ConcurrentModificationException.
     */
    public void removeSelected() {
        Iterator<OptionNode> iterator = options.iterator();
        while (iterator.hasNext()) {
            OptionNode node = iterator.next();
            if (node.getValue().equalsIgnoreCase("#SELECTED")) {
                iterator.remove();
            }
        }
    }
}
