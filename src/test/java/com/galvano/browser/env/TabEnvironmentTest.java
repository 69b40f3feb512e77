/*
 * Checks how TabEnvironment.init classifies a launch from the version code kept in the
 * "tab_environment" preferences. The application's own start counts as the first launch, a repeat
 * init with an unchanged code counts as neither, and a stored code that differs counts as an
 * upgrade.
 */
package com.galvano.browser.env;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The first launch and an upgrade are told from the version code the last launch stored. */
@RunWith(RobolectricTestRunner.class)
public class TabEnvironmentTest {

    @Test
    public void firstLaunchOnceThenUpgradeOnlyAfterAVersionChange() {
        Context context = RuntimeEnvironment.getApplication();
        // KApplication.onCreate ran the first init of this install.
        assertTrue(TabEnvironment.isFirstLaunch());
        assertFalse(TabEnvironment.isUpgrade());
        assertTrue(BrowserEnv.isFirstRun());

        TabEnvironment.init(context);
        assertFalse(TabEnvironment.isFirstLaunch());
        assertFalse(TabEnvironment.isUpgrade());

        // Overwrites the stored code with -1 so it no longer matches on the next init. commit
        // writes synchronously, so the value is in place before init reads it.
        context.getSharedPreferences("tab_environment", Context.MODE_PRIVATE).edit()
                .putInt("version_code", -1).commit();
        // Marks the first run done so that BrowserEnv no longer reports a first run after the
        // upgrade init.
        BrowserEnv.setFirstRunDone(true);
        TabEnvironment.init(context);
        assertFalse(TabEnvironment.isFirstLaunch());
        assertTrue(TabEnvironment.isUpgrade());
        assertFalse(BrowserEnv.isFirstRun());
    }
}
