/*
 * Collects the fields of one tracking event, set through chained setters that each return this
 * instance. It also keeps an ordered list of custom dimensions, whose first four entries come from
 * the current proxy settings and session. toString renders every set field and all dimensions as
 * one line of text.
 */
package nu.bi.binuproxy;

import java.util.ArrayList;

import nu.bi.binuproxy.session.SessionManager;

public class TrackAttributes {

    public String action;
    public String category;
    public String name;
    public String url;
    public String title;
    public String value;
    public ArrayList<String> dimensions = new ArrayList<>();

    /**
     * Needs BinuProxy.getSettings() to return settings, or this throws. Indexes are fixed as 0
     * referral, 1 build ID, 2 channel and 3 HNI, and a missing extras key stores null rather than
     * shifting the later entries.
     */
    public TrackAttributes() {
        ProxySettings settings = BinuProxy.getSettings();
        dimensions.add(0, settings.mExtras.get(ProxySettings.BINU_KEY_REFERRAL));
        dimensions.add(1, settings.mExtras.get(ProxySettings.BINU_KEY_BUILD_ID));
        dimensions.add(2, settings.mExtras.get(ProxySettings.BINU_KEY_CHANNEL));
        dimensions.add(3, SessionManager.getHNI());
    }

    /**
     * Appends at the end, so the first dimension added by a caller lands at index 4.
     */
    public TrackAttributes addDimension(String value) {
        int size = dimensions.size();
        dimensions.add(size, value);
        return this;
    }

    public TrackAttributes setAction(String value) {
        action = value;
        return this;
    }

    public TrackAttributes setCategoty(String value) {
        category = value;
        return this;
    }

    public TrackAttributes setName(String value) {
        name = value;
        return this;
    }

    public TrackAttributes setTitle(String value) {
        title = value;
        return this;
    }

    public TrackAttributes setUrl(String value) {
        url = value;
        return this;
    }

    public TrackAttributes setValue(String value) {
        this.value = value;
        return this;
    }

    @Override
    public String toString() {
        // Only non-null fields appear, each followed by a space; with only url "a" set and
        // dimensions [r,b,c,h] the result is "attributes=[url=(a) dimensions=[r,b,c,h]]", and a
        // null dimension prints as "null".
        String result = "attributes=[";
        // attributes=[url=(xxx) title=(xxx) category=(xxx) action=(xxx) name=(xxx) value=(xxx) dimensions=[xxx,xxx]]
        if (url != null) {
            result = result + "url=(" + url + ") ";
        }
        if (title != null) {
            result = result + "title=(" + title + ") ";
        }
        if (category != null) {
            result = result + "category=(" + category + ") ";
        }
        if (action != null) {
            result = result + "action=(" + action + ") ";
        }
        if (name != null) {
            result = result + "name=(" + name + ") ";
        }
        if (value != null) {
            result = result + "value=(" + value + ") ";
        }
        result = result + "dimensions=[";
        for (int i = 0; i < dimensions.size(); i++) {
            // A comma goes before every entry except the first, so no trailing comma has to be
            // trimmed.
            result = new StringBuilder(result).append(i > 0 ? "," : "").append(dimensions.get(i)).toString();
        }
        result = result + "]]";
        return result;
    }
}
