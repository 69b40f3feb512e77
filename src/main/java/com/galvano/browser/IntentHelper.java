/*
 * Static checks on incoming intents: whether one carries content the browser can open, whether it
 * is a view or shortcut intent marked with a "silver" extra, and whether its data string equals
 * the URL a tab shows. The first three methods only forward to the longer-named checks below them.
 */
package com.galvano.browser;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.galvano.browser.utils.ShortcutUtils;
import com.galvano.browser.utils.UrlUtils2;

public class IntentHelper {
    public static boolean isFromExternal(Activity activity, Intent intent) {
        return canHandleIntent(activity, intent);
    }

    public static boolean isUrlVisitHelper(Intent intent) {
        return isSilverIntent(intent);
    }

    public static boolean isSameUrl(Intent intent, BrowserTab tab) {
        return matchesTabUrl(intent, tab);
    }

    /**
     * True only when UrlUtils2.parseIntent gives a non-empty result; a null activity or intent
     * gives false.
     */
    public static boolean canHandleIntent(Activity activity, Intent intent) {
        if (activity == null || intent == null) {
            return false;
        }
        return !UrlUtils2.parseIntent(activity.getContentResolver(), intent).isEmpty();
    }

    /**
     * Needs ACTION_VIEW or the shortcut action plus non-null data, then the "silver" extra must
     * equal "silver"; any exception or OutOfMemoryError while reading it yields false.
     */
    public static boolean isSilverIntent(Intent intent) {
        if (intent == null) {
            return false;
        }
        if ((Intent.ACTION_VIEW.equals(intent.getAction()) || ShortcutUtils.ACTION_SHORTCUT.equals(intent.getAction()))
                && intent.getData() != null) {
            try {
                return "silver".equals(intent.getStringExtra("silver"));
            } catch (RuntimeException e) {
                return false;
            } catch (OutOfMemoryError e) {
                return false;
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    public static boolean matchesTabUrl(Intent intent, BrowserTab tab) {
        if (intent == null || tab == null || tab.isHomeOrLastHome()) {
            return false;
        }
        String dataStr = intent.getDataString();
        if (TextUtils.isEmpty(dataStr)) {
            return false;
        }
        String tabUrl = tab.getDisplayUrl();
        if (tabUrl == null) {
            tabUrl = tab.getCurrentUrl();
        }
        return dataStr.equals(tabUrl);
    }
}
