package kk.cc.antivirus.privatebrowsing.customadblock;

import android.text.TextUtils;

/**
 * One row of the custom rules: the rules a user added for a site (its top domain), comma-joined,
 * and how many elements they have hidden.
 */
public class AdBlockRule {

    private final String topDomain;
    private final String rule;
    private final int blockedCount;

    public AdBlockRule(String topDomain, String rule, int blockedCount) {
        this.topDomain = topDomain;
        this.rule = rule;
        this.blockedCount = blockedCount;
    }

    public String getTopDomain() {
        return topDomain;
    }

    public String getRuleText() {
        return rule;
    }

    public int getBlockCount() {
        return blockedCount;
    }

    /**
     * The number of rules in the row.
     */
    public int getMatchCount() {
        return TextUtils.isEmpty(rule) ? 0 : rule.split(",").length;
    }
}
