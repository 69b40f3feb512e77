/*
 * Registers a fake IDataEvent of type 6 that counts merges, and records version 9 under
 * night_mode. Each mergeStored call saves a stored update and dispatches merging on task thread 2,
 * then settles the result. Only "10" is merged, once; a repeat of "10", a lower "9" and an empty
 * version are each skipped, and the recorded version stays "10".
 */
package com.galvano.browser.data_manage.manager;

import static org.junit.Assert.assertEquals;

import com.galvano.browser.data_manage.DataManager;
import com.galvano.browser.data_manage.manager.update.UpdateStore;
import com.galvano.browser.screen.Screen;
import com.galvano.browser.task.TaskExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A stored update is merged only when its version is numerically newer than the recorded one. */
@RunWith(RobolectricTestRunner.class)
public class EventManagerTest {
    /**
     * Counts the calls to the fake event's merge.
     */
    private int merges;
    /**
     * The value merge returns, which reports whether the merge succeeded.
     */
    private boolean live = true;

    /** Merges and records what the data thread does for one stored update of type 6. */
    private void mergeStored(final String version) {
        TaskExecutor.post(2, () -> {
            UpdateStore.getInstance().saveUpdate(6, version, "{}");
            // Dispatches on the same data thread right after saving, so the stored update is there
            // to merge.
            EventManager.getInstance().dispatchMerge();
        });
        Screen.settle();
    }

    @Test
    public void onlyANumericallyNewerVersionIsMerged() {
        Screen.settle();
        final IDataEvent event = new IDataEvent() {
            public int getType() { return 6; }
            public boolean isRemote() { return false; }
            public void load() { }
            public boolean merge(String path) { merges++; return live; }
            public void download(String path, IDataUpdateComplete complete) { }
            public void onNoUpdate() { }
        };
        TaskExecutor.post(2, () -> {
            EventManager.getInstance().addEvent(event);
            // Type 6 is recorded under the night_mode key, the same pairing AppSettingsUpdateTest
            // relies on.
            DataManager.getInstance().getVerManager().addVersion("night_mode", "9");
        });
        Screen.settle();

        mergeStored("10");
        // 10 > 9 as numbers even though "10" sorts before "9" as a string.
        assertEquals(1, merges);
        assertEquals("10", DataManager.getInstance().getVerManager().getVersion("night_mode"));
        mergeStored("10");
        mergeStored("9");
        mergeStored("");
        assertEquals(1, merges);
        assertEquals("10", DataManager.getInstance().getVerManager().getVersion("night_mode"));
        // After this, any later merge of the still-registered event reports failure.
        live = false;
    }
}
