/*
 * Reads analytics settings from a parsed tag's attributes into public fields: the target platform,
 * tracking URL, site id, a navigation-tracking flag, a caption and event-tracking fields. All
 * parsing happens in the constructor, which matches attribute names case-insensitively, so the
 * getters only return what was stored there. Setting navigate also writes to the shared
 * configuration in Constants, which makes one tag's choice visible app-wide.
 */
package nu.bi.coreapp.layoutnodes;

import android.content.Context;

import java.util.Iterator;

import nu.bi.coreapp.Constants;
import nu.bi.coreapp.treebuilder.Attribute;
import nu.bi.coreapp.treebuilder.AttributeList;
import nu.bi.coreapp.treebuilder.TagNode;

public class AnalysisNode extends TagNode {

    public String url;

    /**
     * Integer codes for each supported platform; NONE is the fallback for absent or unrecognised
     * platform names.
     */
    public enum AnalyticPlatform {
        PIWIK(1),
        GOOGLE(2),
        NONE(0);

        public int code;
        AnalyticPlatform(int code) {
            this.code = code;
        }

        public int value () { return code; }
    }

    // Common
    public AnalyticPlatform platform = AnalyticPlatform.NONE;
    public String siteId;
    public boolean navigate = true;

    public String caption;

    // Event Tracking
    public String category;
    public String action;
    public String eventName;
    public String eventValue;

    public AnalysisNode(TagNode node, String baseUrl) {
        super(node.getName());

        AttributeList attrList = node.getAttrList();

        // Get values
        if(attrList != null) {
            Iterator iter = attrList.getIterator();
            while(iter.hasNext()) {
                Attribute attr = (Attribute) iter.next();

                switch(attr.getName().toLowerCase()) {
                    // The value is upper-cased before lookup, so platform="piwik" selects PIWIK;
                    // any name outside the enum falls back to NONE instead of throwing.
                    case "platform":
                        try {
                            platform = AnalyticPlatform.valueOf(attr.getValue().toUpperCase());
                        } catch (IllegalArgumentException iae) {
                            platform = AnalyticPlatform.NONE;
                        }
                        break;

                    // Both src and url feed the same field, so whichever appears later wins; a
                    // value that httpRegex does not match is treated as relative and prefixed with
                    // baseUrl.
                    case "src":
                    case "url":
                        url = attr.getValue();
                        if(!TagNode.httpRegex.matcher(url).matches()) {
                            url = baseUrl + url;
                        }
                        break;

                    case "siteid":
                        siteId = attr.getValue();
                        break;

                    // Anything other than a case-insensitive "true" disables navigation tracking.
                    // The shared mDisablePiwik flag is OR-ed, so once any node sets
                    // navigate="false" it stays true even if a later node says "true".
                    case "navigate":
                        navigate = attr.getValue().equalsIgnoreCase("true");
                        if (Constants.mConfig != null){
                            Constants.mConfig.mDisablePiwik = Constants.mConfig.mDisablePiwik || !navigate;
                        }
                        break;

                    case "alttext":
                        caption = attr.getValue();
                        break;

                    case "category":
                        category = attr.getValue();
                        break;

                    case "action":
                        action = attr.getValue();
                        break;

                    case "name":
                        eventName = attr.getValue();
                        break;

                    case "value":
                        eventValue = attr.getValue();
                        break;
                }
            }
        }
    }

    public String getUrl() {
        return url;
    }

    public AnalyticPlatform getPlatform() { return platform; }

    public String getId() {
        return siteId;
    }

    public String getCaption() { return caption; }

    public String getCategory() { return category; }

    public String getAction() { return action; }

    public String getEventName() { return eventName; }

    public String getEventValue() { return eventValue; }

    /**
     * Event tracking needs both category and action; name and value are optional.
     */
    public boolean isEventTracking() {
        return category != null && action != null;
    }

    public boolean trackNavigation() {
        return navigate;
    }

    public void sendRequest(Context context, String baseUrl) {
    }
}
