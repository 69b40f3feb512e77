/*
 * Decides whether saved tabs may be restored, using repeat counters held in TabEnvironment to
 * refuse after repeated attempts. tryOpenTab restores through the controller's tab controller when
 * the check passes; release drops the controller so later calls return false.
 */
package com.galvano.browser.core.glue;

import com.galvano.browser.KTabController;
import com.galvano.browser.MainController;
import com.galvano.browser.env.TabEnvironment;
import com.galvano.browser.model.impl.BrowserSettingsModel;
import com.galvano.browser.webdata.TabState;

public class NavigationThrottle {
    private MainController controller;// 依赖的browser类
     
    public NavigationThrottle(MainController controller) {
        this.controller = controller;
    }
    
    public synchronized void release() {
        this.controller = null;
    }

    /**
     * 处理恢复标签页
     * 
     * @param tabState 要恢复的标签页
     * @return 如果成功处理，则返回true，如果失败，返回false.
     */
    public synchronized boolean tryOpenTab(TabState tabState) {
        // The throttle state is zeroed on every call, before any check.
        TabEnvironment.setThrottleState(0);
        if (tabState != null  && isThrottled(TabEnvironment.getThrottleStart())) {// 必须为真，不然直接返回false
            if (controller != null) {
                KTabController tabController = controller.getTabController();
                if (tabController != null) {
                    boolean isSuccess = tabController.restoreTabs(tabState);
                    if (isSuccess) {
                        if (!controller.isHomePage()) {
                            controller.showCurrentWebPage();
                        }
                    }
                    return isSuccess;
                }
            }
            // 否则直接返回false
            return false;
        } else {
            // A start time of 0 makes the next isThrottled see a gap far over a minute, so only
            // the over-3 rule can refuse.
            TabEnvironment.setThrottleStart(0l);
        }
        return false;
    } 
 
    public static boolean isPromptAllowed(boolean isLauncherIntent) { 
        if (!TabEnvironment.isThrottleEnabled() || TabEnvironment.getOpenCount() <= 0 
                || !isThrottled(TabEnvironment.getThrottleStart())) {
             return false;
        } 
        int mode = TabEnvironment.getBlockMode();
        // A non-launcher intent with block mode 2 or 4 and restore-on-start off clears the mode
        // and refuses.
        if (!isLauncherIntent && (mode == 2 || mode == 4)
                && !BrowserSettingsModel.getInstance().isRestoreTabOnStart()) {
            TabEnvironment.setBlockMode(0);
            return false;
        } else
            return true;
    }

    // 在一分钟内重复次数超过2次，或重复次数超过3次时，重置计数并返回false
    public static boolean isThrottled(long last) {
        long now = System.currentTimeMillis();
        int repeatCount = TabEnvironment.getRepeatCount();
        // && binds first: refuse when the count exceeds 2 within a minute, or exceeds 3 at any
        // time. Count 3 with last 30 s ago gives false and resets the count; count 3 two minutes
        // ago gives true, which lets the restore proceed.
        if ((now - last) <= 60 * 1000l && repeatCount > 2 || repeatCount > 3) {
            TabEnvironment.setRepeatCount(0);
            return false;
        }
        return true;
    }

}
