/*
 * Element-hiding rules, made of a domain list plus a CSS selector. create takes the selector from
 * a raw ## selector or builds it from the older tag(attr) form. It then returns an exception,
 * CSS-property or plain element-hiding subclass. Both constructors set up the inherited
 * domain-option parsing for comma-separated lists with trailing dots kept.
 */
package net.obvivik.privatebrowsing.adblocker.filter;

import android.text.TextUtils;

import com.galvano.browser.log.DebugLog;

import java.nio.ByteBuffer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HideFilter extends BasicFilter {

    private static final String TAG = "d";

    public static final Pattern PROPERTIES_PATTERN = Pattern.compile("\\[\\-abp\\-properties=([\"'])([^\"']+)\\1\\]");

    /**
     * Checked against "," + domains: the first domain must not start with ~ and must contain a dot
     * followed by another character. "example.com" passes; an empty list or "~a.com" fails.
     */
    public static final Pattern DOMAIN_LIST_PATTERN = Pattern.compile(",[^~][^,.]*\\.[^,]");

    public static final Pattern EXCLUDED_DOMAIN_PATTERN = Pattern.compile(",~[^,]+");

    public static final Pattern LEADING_EXCLUDED_PATTERN = Pattern.compile("^~[^,]+,?");

    public static final Pattern ATTRIBUTE_PATTERN = Pattern.compile("\\([\\w\\-]+(?:[$^*]?=[^\\(\\)\"]*)?\\)");

    public static final Pattern EQUALS_PATTERN = Pattern.compile("=");

    protected String domainList;

    protected String selector;

    public HideFilter(String text, String domains, String selector) {
        super(text, domains);
        this.separator = ",";
        this.stripTrailingDots = false;

        if (!TextUtils.isEmpty(domains)) {
            // Strips excluded entries, leaving only included domains: "~b.com,a.com,~c.a.com"
            // loses ",~c.a.com" and then the leading "~b.com,", giving "a.com".
            domainList = EXCLUDED_DOMAIN_PATTERN.matcher(domains).replaceAll("");
            domainList = LEADING_EXCLUDED_PATTERN.matcher(domainList).replaceFirst("");
        }
        this.selector = selector;
        // Parses the options eagerly, which only works once separator has been assigned above.
        getOptionMap();
    }

    public HideFilter(ByteBuffer buffer) {
        super(buffer);
        this.separator = ",";
        this.stripTrailingDots = false;
        // Reads domainList and selector after the inherited fields. BasicFilter has already read
        // the options, and parses them lazily if only their source was stored.
        this.domainList = BinaryRuleReader.readString(buffer,this.getText());
        this.selector = BinaryRuleReader.readString(buffer,this.getText());
    }

    public static HideFilter create(String text, String domains, String exception, String tagName, String attrRules,
                                    String selector) {
        // Old syntax has no raw selector, so one is built from the tag and attribute rules.
        if (TextUtils.isEmpty(selector)) {
            StringBuilder sb;
            // A * tag means any element and adds nothing to the selector.
            if (tagName.equals("*")) tagName = "";
            String id = null;
            String attrs = "";
            if (!TextUtils.isEmpty(attrRules)) {
                Matcher m = ATTRIBUTE_PATTERN.matcher(attrRules);
                while (m.find()) {
                    String attr = m.group();
                    // strip the surrounding parentheses
                    attr = attr.substring(1, attr.length() - 1);
                    // name=value becomes [name="value"]; a bare name is taken as the id, and a
                    // second bare name rejects the rule.
                    if (attr.contains("=")) {
                        attr = EQUALS_PATTERN.matcher(attr).replaceFirst("=\"") + "\"";
                        attrs += "[" + attr + "]";
                    } else if (!TextUtils.isEmpty(id)) {
                        if (DebugLog.debugEnabled) {
                            DebugLog.log(TAG, "filter elemhide duplicate id");
                        }
                        return null;
                    } else {
                        id = attr;
                    }

                }
            }
            // The bare name may be a class or an id, so both forms are emitted: "div(ad)(title=x)"
            // becomes div.ad[title="x"],div#ad[title="x"].
            if (!TextUtils.isEmpty(id)) {
                sb = new StringBuilder();
                sb.append(tagName);
                sb.append('.');
                sb.append(id);
                sb.append(attrs);
                sb.append(',');
                sb.append(tagName);
                sb.append('#');
                sb.append(id);
                sb.append(attrs);
                selector = sb.toString();
            } else {
                // No tag, id or attribute would give an empty selector, so the rule is rejected.
                if (TextUtils.isEmpty(tagName) && TextUtils.isEmpty(attrs)) {
                    if (DebugLog.debugEnabled) {
                        DebugLog.log(TAG, "filter elemhide nocriteria");
                    }
                    return null;
                }
                selector = tagName + attrs;
            }
        }
        // The @ group marks an exception, which is returned before the properties check.
        if (!TextUtils.isEmpty(exception)) {
            return new HideExceptionFilter(text, domains, selector);
        }
        Matcher m = PROPERTIES_PATTERN.matcher(selector);
        // Property rules need an included domain. The CSS-property filter gets the quoted property
        // text and the selector parts before and after the [-abp-properties=...] marker.
        if (m.find()) {
            if (!DOMAIN_LIST_PATTERN.matcher("," + domains).lookingAt()) {

                if (DebugLog.debugEnabled) {
                    DebugLog.log(TAG, "filter cssproperty nodomain");
                }
                return null;
            }
            return new CssPropertyFilter(text, domains, selector, m.group(2), selector.substring(0, m.start()), selector.substring(m.start() + m.group(0).length()));
        } else {
            return new ElemHideFilter(text, domains, selector);
        }
    }

    public String getSelector() {
        return selector;
    }
}
