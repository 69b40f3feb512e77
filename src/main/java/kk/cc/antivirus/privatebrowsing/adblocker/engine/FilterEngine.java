/*
 * Holds the parsed ad-block rules for one rule set and answers which element-hiding selectors
 * apply to a domain. One engine exists for each of the fake, local and full types, and
 * setCurrentType chooses which one getInstance returns; the type switch and instance lookup both
 * lock on the full instance. addFilter files exception filters under the selector they cancel and
 * every other filter under a random unique ID, ignoring repeated rule text. findMatchingRules
 * walks the ID-keyed filters, keeps those whose domain options match, and drops any that a stored
 * exception cancels.
 */
package kk.cc.antivirus.privatebrowsing.adblocker.engine;

import android.support.v4.util.ArrayMap;
import android.util.Log;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Map;

import com.galvano.browser.log.DebugLog;
import antivirus.privatebrowsing.adblocker.AdBlockerHelper;
import antivirus.privatebrowsing.adblocker.AdBlockerHelper.RuleType;
import net.obvivik.privatebrowsing.adblocker.filter.Filter;
import net.obvivik.privatebrowsing.adblocker.filter.HideExceptionFilter;
import net.obvivik.privatebrowsing.adblocker.filter.HideFilter;

public class FilterEngine {

    private static class EngineHolder {
        private final static FilterEngine FAKE_INSTANCE = new FilterEngine();
        private final static FilterEngine LOCAL_INSTANCE = new FilterEngine();
        private final static FilterEngine FULL_INSTANCE = new FilterEngine();
        /**
         * Starts as TYPE_FULL until setCurrentType changes it.
         */
        private static RuleType currentType = RuleType.TYPE_FULL;
    }

    ;

    public static void setCurrentType(RuleType rt) {
        synchronized (EngineHolder.FULL_INSTANCE) {
            EngineHolder.currentType = rt;
        }
    }

    ;

    public static FilterEngine getInstance() {
        return getInstanceFor(EngineHolder.currentType);
    }

    /**
     * Any type other than the three with an instance, including TYPE_MCC, TYPE_BASE, TYPE_TEST and
     * null, throws.
     */
    public static FilterEngine getInstanceFor(RuleType rt) {
        synchronized (EngineHolder.FULL_INSTANCE) {
            if (RuleType.TYPE_FAKE == rt) {
                return EngineHolder.FAKE_INSTANCE;
            } else if (RuleType.TYPE_LOCAL == rt) {
                return EngineHolder.LOCAL_INSTANCE;
            } else if (RuleType.TYPE_FULL == rt) {
                return EngineHolder.FULL_INSTANCE;
            }
            throw new InvalidParameterException("No instance for rule type:" + rt);
        }
    }

    /**
     * Non-exception filters keyed by a random 12-digit ID; idByText maps rule text back to that ID
     * and is what blocks duplicates.
     */
    private final ArrayMap<String, Filter> filtersById = new ArrayMap<String, Filter>();

    private final ArrayMap<String, String> idByText = new ArrayMap<String, String>();

    /**
     * Rule texts of exception filters already added, used only to drop duplicates.
     */
    private final ArrayMap<String, Boolean> hideRuleKeys = new ArrayMap<String, Boolean>();

    /**
     * Exception filters grouped by the selector they cancel, kept in insertion order.
     */
    private final ArrayMap<String, ArrayList<Filter>> hideFiltersByDomain = new ArrayMap<String, ArrayList<Filter>>();

    private FilterEngine() {
    }

    public void addFilter(Filter filter) {
        String id;
        // type 4 filters are hiding exceptions, grouped by their selector
        if (filter.getType() == 4) {
            if (hideRuleKeys.containsKey(filter.getText())) return;
            String domainKey = ((HideExceptionFilter) filter).getSelector();
            if (!hideFiltersByDomain.containsKey(domainKey)) {
                hideFiltersByDomain.put(domainKey, new ArrayList<Filter>());
            }
            hideFiltersByDomain.get(domainKey).add(filter);
            hideRuleKeys.put(filter.getText(), true);
        } else {
            if (idByText.containsKey(filter.getText())) return;
            // Draws 12-digit IDs until one is unused; with 10^12 possible IDs a collision is rare,
            // so the loop almost always runs once.
            do {
                id = AdBlockerHelper.randomDigits(12);
            } while (filtersById.containsKey(id));
            filtersById.put(id, filter);
            idByText.put(filter.getText(), id);
        }
    }

    ;

    /**
     * All four maps are emptied together; clearing only some would leave idByText or hideRuleKeys
     * rejecting rules that are no longer stored.
     */
    public void clear() {
        filtersById.clear();
        idByText.clear();
        hideRuleKeys.clear();
        hideFiltersByDomain.clear();
    }

    /**
     * Looks up the exceptions stored under this filter's selector and checks the newest first,
     * returning the first whose domain options match url; the filter must be a HideFilter. Returns
     * null when the filter is null, no exception exists for that selector, or none matches.
     */
    public HideExceptionFilter findMatchingHideFilter(Filter filter, String url) {
        if (filter != null) {
            ArrayList<Filter> list = hideFiltersByDomain.get(((HideFilter) filter).getSelector());
            if (list != null) {
                for (int i = list.size() - 1; i >= 0; --i) {
                    HideExceptionFilter exception = (HideExceptionFilter) list.get(i);
                    if (exception.matchesHost(url, null)) return exception;
                }
            }
        }
        return null;
    }

    public ArrayList<String> findMatchingRules(String domain, boolean applyFiltersFilter) {
        ArrayList<String> result = null;
        for (Map.Entry<String, Filter> entry : filtersById.entrySet()) {
            // Every stored non-exception filter is cast to HideFilter, so only hiding filters may
            // go through addFilter's ID branch.
            HideFilter filter = (HideFilter) entry.getValue();
            Map<String, Boolean> optionMap = filter.getOptionMap();
            // With applyFiltersFilter, generic rules are skipped: those with no domain options,
            // and those whose empty-key default is true and so apply to unlisted domains. Options
            // {a.com: true, "": false} pass; {b.com: false, "": true} is skipped.
            if (applyFiltersFilter && (optionMap == null || (optionMap.containsKey("") && optionMap.get("")))) {
                continue;
            }
            if (!filter.matchesHost(domain, null)) continue;
            if (null != findMatchingHideFilter(filter, domain)) continue;
            if (null == result) result = new ArrayList<String>();
            if (DebugLog.debugEnabled) {
                Log.d("adblock-rulf", filter + "");
            }
            result.add(filter.getSelector());
        }
        // Stays null rather than empty when no rule matches, so callers must check for null.
        return result;
    }

}
