/*
 * Base for filters restricted by a domain option list such as "a.com,~b.a.com". getOptionMap
 * parses that source text lazily into a map from domain to an include flag. An empty-string key
 * holds the default for unlisted domains. The map is cached and the source discarded. matchesHost
 * uses the map to decide whether a host, or failing that one of its parent domains, is covered.
 * Subclasses set separator, stripTrailingDots and caseSensitive before the first parse.
 */
package net.obvivik.privatebrowsing.adblocker.filter;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class BasicFilter extends Filter {

    public static final Pattern TRAILING_DOTS_PATTERN = Pattern.compile("\\.+$");

    /**
     * Raw option text; set to null once parsed so the map is built only once.
     */
    private String optionsSource;

    private Map<String, Boolean> optionMap;

    /**
     * When non-null, matchesHost accepts only element types in this list, compared in upper case.
     */
    protected List<String> requiredTypes;

    protected String separator;

    private boolean enabled = true;

    protected boolean stripTrailingDots = true;

    protected boolean caseSensitive = false;

    public BasicFilter(String text, String optionsSource) {
        super(text);
        this.optionsSource = optionsSource;
    }

    /**
     * Reads the option source, the required types and then the option map, after the superclass
     * fields; the buffer must have been written in that same order.
     */
    public BasicFilter(ByteBuffer buffer) {
        super(buffer);
        this.optionsSource = BinaryRuleReader.readString(buffer, this.getText());
        this.requiredTypes = BinaryRuleReader.readStringList(buffer, this.getText());
        this.optionMap = BinaryRuleReader.readBooleanMap(buffer,this.getText());
    }

    public Map<String, Boolean> getOptionMap() {
        if (optionMap != null) return optionMap;
        if (optionsSource != null) {
            final String[] parts = ((!caseSensitive) ? optionsSource.toLowerCase() : optionsSource).split(separator);
            Map<String, Boolean> optionsMap = null;
            // A single entry without a tilde is a one-domain include list and gets no default key,
            // so every other host falls to false in matchesHost. Example: "a.com" gives {a.com:
            // true}.
            if (parts.length == 1 && !TextUtils.isEmpty(parts[0]) && parts[0].charAt(0) != '~') {
                if (stripTrailingDots) parts[0] = TRAILING_DOTS_PATTERN.matcher(parts[0]).replaceFirst("");
                optionsMap = new ArrayMap<String, Boolean>();
                optionsMap.put(parts[0], true);
            } else {
                boolean whitelist = false;
                for (int i = 0; i < parts.length; i++) {
                    if (TextUtils.isEmpty(parts[i])) {
                        continue;
                    }
                    if (stripTrailingDots) parts[i] = TRAILING_DOTS_PATTERN.matcher(parts[i]).replaceFirst("");
                    if (TextUtils.isEmpty(parts[i])) {
                        continue;
                    }
                    boolean skip = false;
                    if (parts[i].charAt(0) == '~') {
                        skip = true;
                        parts[i] = parts[i].substring(1);
                    } else {
                        whitelist = true;
                    }
                    if (optionsMap == null) optionsMap = new ArrayMap<String, Boolean>();
                    // Tilde entries map to false (excluded), the rest to true.
                    optionsMap.put(parts[i], !skip);
                }
                if (optionsMap == null) optionsMap = new ArrayMap<String, Boolean>();
                // The default is true only when no entry was an include. So "~b.com" gives {b.com:
                // false, "": true}, while "a.com,~b.a.com" gives {a.com: true, b.a.com: false, "":
                // false}.
                optionsMap.put("", !whitelist);
            }
            optionsSource = null;
            optionMap = optionsMap;
            return optionMap;
        }
        // No option text means no domain restriction; matchesHost treats a null map as matching
        // every host.
        optionMap = null;
        return optionMap;
    }

    public boolean matchesHost(String host, String elementType) {
        if (requiredTypes != null && (elementType == null || !requiredTypes.contains(elementType.toUpperCase()))) {
            return false;
        }
        final Map<String, Boolean> optionMap = getOptionMap();
        if (optionMap == null) return true;
        // Without a host, only the default entry decides.
        if (host == null) {
            return optionMap.containsKey("") && optionMap.get("");
        }
        if (stripTrailingDots) {
            host = TRAILING_DOTS_PATTERN.matcher(host).replaceFirst("");
        }
        if (caseSensitive) {
            host = host.toUpperCase();
        } else {
            host = host.toLowerCase();
        }
        // Tries the host, then each parent domain by dropping the leftmost label, until an entry
        // is found. With {a.com: true, b.a.com: false, "": false}, "x.b.a.com" hits b.a.com and
        // returns false, and "c.a.com" hits a.com and returns true. "d.org" reaches "org" and then
        // falls to the default, false.
        while (true) {
            Boolean include = optionMap.get(host);
            if (include != null) {
                return include;
            }
            int pos = host.indexOf(".");
            if (pos < 0) return optionMap.containsKey("") && optionMap.get("");
            host = host.substring(pos + 1);
        }
    }

    @Override
    public int getType() {
        return 0;
    }

    @Override
    public boolean matchesRule(String url, String host, String elementType, Boolean isThirdParty, String docDomain) {
        return false;
    }
}
