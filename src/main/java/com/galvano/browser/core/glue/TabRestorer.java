/*
 * Gives MainController its own names for NavigationThrottle's restore guard: canRestore, restore
 * and cancel forward their arguments and results unchanged to the inherited isPromptAllowed,
 * tryOpenTab and release.
 */
package com.galvano.browser.core.glue;

import com.galvano.browser.MainController;
import com.galvano.browser.webdata.TabsData;

/**
 * The restore guard under the names MainController uses.
 */
public class TabRestorer extends NavigationThrottle {

    public TabRestorer(MainController controller) {
        super(controller);
    }

    public static boolean canRestore(boolean hasSavedState) {
        return isPromptAllowed(hasSavedState);
    }

    public boolean restore(TabsData tabsData) {
        return tryOpenTab(tabsData);
    }

    public void cancel() {
        release();
    }
}
