/*
 * Sends one menu event per reportMenu call, adding the current page, a fixed version and two
 * one-shot values. setShareSource stores a value that only the next reportMenu sends, after which
 * it and isFrom are reset. A share source must therefore be set just before the report it belongs
 * to.
 */
package com.galvano.browser.stats;

import com.galvano.browser.MainController;
import com.galvano.browser.StatsReporter;
import com.galvano.browser.screen.BrowserActivity;

import java.util.HashMap;

public class MenuStats {
    private static String shareSource = "";
    private static int isFrom = -1;

    public static void setShareSource(String source) {
        MenuStats.shareSource = source;
    }


    /**
     * @param action action codes
     */
    public static void reportMenu(int action) {
        HashMap<String, String> params = new HashMap<>();
        params.put("action", String.valueOf(action));
        params.put("page", String.valueOf(isOnHomePage() ? 1 : 2));
        params.put("version", String.valueOf(3));
        params.put("share_app", shareSource);
        // isfrom carries the stored value only for action 1; every other action sends 0.
        params.put("isfrom", String.valueOf(action == 1 ? isFrom : 0));
        StatsReporter.report("xpbrowser_menu", params);
        shareSource = "";
        isFrom = -1;
    }

    /**
     * @return whether showing on homepage
     */
    private static boolean isOnHomePage() {
        // With no activity or no controller, the menu counts as opened on the homepage, giving
        // page 1.
        if (BrowserActivity.getInstance() != null) {
            MainController controller = BrowserActivity.getInstance().getController();
            if (controller != null) {
                return controller.isHomePage();
            }
        }
        return true;
    }
}
