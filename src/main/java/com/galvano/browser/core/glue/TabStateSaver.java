package com.galvano.browser.core.glue;

import com.galvano.browser.KTabController;
import com.galvano.browser.env.TabEnvironment;
import com.galvano.browser.home.cache.DiskCacheManager;
import com.galvano.browser.task.TaskExecutor;
import com.galvano.browser.webdata.TabsData;

/**
 * Writes the open tabs to the disk cache under "disk_cache_for_tabs", where the next start reads
 * them back.
 */
public class TabStateSaver {
    private final KTabController tabController;
    private boolean foreground = true;

    public TabStateSaver(KTabController tabController) {
        this.tabController = tabController;
    }

    /**
     * The tabs are read at once, on the calling (UI) thread. With background set the file is
     * written on a background queue. event tells why: 1 the app left the foreground, 2 the
     * activity saves its state, 3 exit.
     */
    public void save(int event, boolean background) {
        final TabsData tabsData = new TabsData();
        tabController.saveTabs(tabsData);
        tabController.clearDirty();
        TabEnvironment.setOpenCount(tabsData.getTabCount());
        Runnable write = new Runnable() {
            @Override
            public void run() {
                DiskCacheManager.getInstance().put("disk_cache_for_tabs", tabsData);
            }
        };
        if (background) {
            TaskExecutor.execute(write);
        } else {
            write.run();
        }
    }

    /**
     * Leaving the foreground saves the tabs when they changed since the last save.
     */
    public void setForeground(boolean foreground) {
        if (this.foreground && !foreground && tabController.isDirty()) {
            save(1, true);
        }
        this.foreground = foreground;
    }
}
