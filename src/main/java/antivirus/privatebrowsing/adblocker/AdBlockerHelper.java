/*
 * Decides which ad-block rule set is active and supplies small helpers for the filter engine.
 * getRuleType resolves the rule type once and caches it in a static field. When debug logging is
 * on it reads a debug system property; otherwise it uses the remote-config ad-block value.
 * ruleTypeName and parseRuleType convert between the enum and short lowercase names. fillRuleNames
 * reads bits of the same remote-config value to pick rule file names, and getMcc caches the mobile
 * country code on its first call.
 */
package antivirus.privatebrowsing.adblocker;

import android.content.Context;
import android.text.TextUtils;

import com.dralelix.support.NetworkUtils;
import com.galvano.browser.log.DebugLog;
import com.galvano.browser.RemoteConfigHelper;

import java.util.Random;

import kk.cc.antivirus.privatebrowsing.adblocker.task.LoadAdFilterTask;

public class AdBlockerHelper {
    /**
     * Rule-set variants; FilterEngine and FilterParser keep instances only for TYPE_FAKE,
     * TYPE_LOCAL and TYPE_FULL.
     */
    public static enum RuleType {
        TYPE_TEST, TYPE_FAKE, TYPE_LOCAL, TYPE_MCC, TYPE_BASE, TYPE_FULL,
    };

    public static final String ruleTypeName(RuleType type) {
        if (RuleType.TYPE_TEST == type) {
            return "test";
        } else if (RuleType.TYPE_FAKE == type) {
            return "fake";
        } else if (RuleType.TYPE_LOCAL == type) {
            return "local";
        } else if (RuleType.TYPE_MCC == type) {
            return "mcc";
        } else if (RuleType.TYPE_BASE == type) {
            return "base";
        } else if (RuleType.TYPE_FULL == type) {
            return "full";
        } else {
            return "invalid";
        }
    }

    ;


    /**
     * Only test, fake, local, mcc and full are recognised; any other string, null included, yields
     * null, which callers must handle.
     */
    public static final RuleType parseRuleType(String name) {
        if ("test".equals(name)) {
            return RuleType.TYPE_TEST;
        } else if ("fake".equals(name)) {
            return RuleType.TYPE_FAKE;
        } else if ("local".equals(name)) {
            return RuleType.TYPE_LOCAL;
        } else if ("mcc".equals(name)) {
            return RuleType.TYPE_MCC;
        } else if ("full".equals(name)) {
            return RuleType.TYPE_FULL;
        } else {
            return null;
        }
    }

    ;

    /**
     * Builds c random decimal digits, each 0-9, so the result may start with zeros; c of zero or
     * less gives an empty string. FilterEngine uses this for 12-digit filter IDs.
     */
    public static final String randomDigits(int c) {
        Random rand = new Random();
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < c; ++i) {
            builder.append(rand.nextInt(10));
        }
        return builder.toString();
    }

    ;

    private static String mcc;

    /**
     * The value is cached in a static field after the first call, so later changes to the property
     * or the network are not picked up.
     */
    public final static String getMcc(Context c) {
        if (mcc != null) {
            return mcc;
        }
        if (DebugLog.debugEnabled) {
            mcc = android.os.SystemProperties.get("debug.armorfly.mcc", "");
        }
        if (mcc != null && mcc != "") {
            DebugLog.logShow("Utils", "Got test mcc value :" + mcc);
            return mcc;
        }
        mcc = "" + NetworkUtils.getMcc(c);
        return mcc;
    }

    private static RuleType ruleTypeCache = null;

    public final static RuleType getRuleType() {
        if (null != ruleTypeCache) return ruleTypeCache;
        RuleType type;
        String testName = null;
        if (DebugLog.debugEnabled) {
            testName = android.os.SystemProperties.get("debug.armorfly.active_rule", "");
        }
        // No override name was given, so the remote-config value decides.
        if (null == testName || testName.isEmpty()) {
            type = resolveRuleType(testName);
            ruleTypeCache = type;
        } else {
            type = parseRuleType(testName);
            // An unrecognised override name falls back to the local rule set instead of caching
            // null.
            if (null == type) type = RuleType.TYPE_LOCAL;
            ruleTypeCache = type;
        }
        return type;
    }

    ;

    /**
     * Maps the remote ad-block value: 0 gives TYPE_FAKE, 1 gives TYPE_LOCAL, 2 or more gives
     * TYPE_FULL, and a negative value keeps TYPE_LOCAL. A non-empty name is parsed instead and may
     * return null.
     */
    private static RuleType resolveRuleType(final String name) {
        RuleType type = RuleType.TYPE_LOCAL;
        if (TextUtils.isEmpty(name)) {
            final int adblockValue = RemoteConfigHelper.getInstance().getAdBlockValue();
            if (adblockValue >= 0) {
                type = ((0 == adblockValue) ? RuleType.TYPE_FAKE : (adblockValue == 1) ? RuleType.TYPE_LOCAL : RuleType.TYPE_FULL);
            }
        } else {
            type = parseRuleType(name);
        }
        return type;
    }

    /**
     * Reads the remote ad-block value as bit flags: bit 0 fills names[0] with the local file, bit
     * 1 fills names[1] with base and bit 2 fills names[2] with mcc. For example, 5 (binary 101)
     * sets names[0] and names[2] and leaves names[1] untouched. The array needs at least three
     * slots whenever bit 2 is set.
     */
    public static void fillRuleNames(final String[] names) {
        final int adblockValue = RemoteConfigHelper.getInstance().getAdBlockValue();
        if ((adblockValue & 1) > 0) names[0] = LoadAdFilterTask.fileNameOf(RuleType.TYPE_LOCAL);
        if (((adblockValue >> 1) & 1) > 0) names[1] = LoadAdFilterTask.fileNameOf(RuleType.TYPE_BASE);
        if (((adblockValue >> 2) & 1) > 0) names[2] = LoadAdFilterTask.fileNameOf(RuleType.TYPE_MCC);
    }

}
