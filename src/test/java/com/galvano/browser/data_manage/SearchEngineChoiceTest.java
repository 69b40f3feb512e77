/*
 * Chooses a different engine name through the settings, clears the engine's list and settles. It
 * then checks that the chosen engine comes first from the provider, is current in HomeData and is
 * the stored name. The original choice is restored at the end.
 */
package com.galvano.browser.data_manage;

import static org.junit.Assert.assertEquals;

import com.galvano.browser.EngineController;
import com.galvano.browser.model.impl.BrowserSettingsModel;
import com.galvano.browser.screen.Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The engine chosen in the chooser becomes the stored default and the engine's current one. */
@RunWith(RobolectricTestRunner.class)
public class SearchEngineChoiceTest {

    @Test
    public void chosenEngineIsStoredAndSentToTheEngine() {
        Screen.settle();
        String before = BrowserSettingsModel.getInstance().getSearchEngineName();
        // Picks a name that differs from the current one, so the change can be seen.
        String chosen = "Bing".equals(before) ? "Baidu" : "Bing";

        // As ChoiceSearchEngineController's item listener sets it.
        BrowserSettingsModel.getInstance().setSearchEngineName(chosen);
        // Cleared so that the current engine checked below comes from a fresh delivery.
        EngineController.getInstance().getHomeData().setSearchEngines(null);
        Screen.settle();

        assertEquals(chosen, DataManager.getInstance().getSearchProvider().loadItems().get(0).getName());
        assertEquals(chosen, EngineController.getInstance().getHomeData().getSearchEngine().getName());
        assertEquals(chosen, BrowserSettingsModel.getInstance().getSearchEngineName());

        // The singletons outlive the test, so the previous choice is put back for other tests.
        BrowserSettingsModel.getInstance().setSearchEngineName(before);
        Screen.settle();
    }
}
