/*
 * Decides when to trigger a cloud rule download and passes rule registration, callbacks and file
 * deletion to the shared AdblockFileDownloader. start posts the local asset update first and then
 * calls checkUpdate. checkUpdate downloads when the seconds since the stored "update_last_time"
 * reach the interval for the current network and mode, and then records the new time. With no
 * network connection neither branch passes, so nothing is downloaded.
 */
package kk.cc.antivirus.privatebrowsing.adblocker.task;

import android.content.Context;

import com.dralelix.support.NetworkUtils;
import com.copper.security.util.Singleton;
import com.galvano.browser.KApplication;
import com.galvano.browser.log.DebugLog;

import antivirus.privatebrowsing.adblocker.AdBlockerHelper.RuleType;

/**
 * update ad block rule file.
 */
public class AdblockFileUpdateTask {

  private static Singleton<AdblockFileUpdateTask> singleton = new Singleton<AdblockFileUpdateTask>() {
    @Override
    protected AdblockFileUpdateTask create() {
      return new AdblockFileUpdateTask();
    }

  };

  public static AdblockFileUpdateTask getInstance() {
    return singleton.get();
  }

  public enum UpdateMode {
    UPDATE_MODE_EMERGECY,
    UPDATE_MODE_NORMAL,
  }

  /**
   * Indexed by UpdateMode ordinal, so entries must follow the enum order. Every entry is 0, so a
   * connected check passes whenever the stored time is not in the future.
   */
  private static final long wifiIntervalSeconds[] = new long[]{0,      /*UPDATE_MODE_EMERGECY*/
      0};    /*UPDATE_MODE_NORMAL*/
  private static final long mobileIntervalSeconds[] = new long[]{0,     /*UPDATE_MODE_EMERGECY*/
      0};  /*UPDATE_MODE_NORMAL*/

  Context context;

  private UpdateMode updateMode = UpdateMode.UPDATE_MODE_NORMAL;

  AdblockFileDownloader downloader;

  public AdblockFileUpdateTask() {
    downloader = AdblockFileDownloader.getInstance();
    context = KApplication.getInstance().getApplicationContext();
    // Only a missing entry yields -1, so the current time is stored just once, on the first
    // construction.
    if (context.getSharedPreferences("adblock", Context.MODE_PRIVATE).getLong("update_last_time", -1) == -1) {
      recordUpdateTime();
    }
  }

  public void addRuleType(RuleType ruleType) {
    downloader.addRuleType(ruleType);
  }

  private void recordUpdateTime() {
    Long t = new Long(System.currentTimeMillis());
    context.getSharedPreferences("adblock", Context.MODE_PRIVATE).edit().putLong("update_last_time", t.longValue()).commit();
  }

  private long getLastUpdateTime() {
    return context.getSharedPreferences("adblock", Context.MODE_PRIVATE).getLong("update_last_time", 0);
  }

  /**
   * Wi-Fi is tested first; any other connection uses the mobile interval.
   */
  private boolean shouldUpdate(UpdateMode mode) {
    boolean shouldUpdate = false;

    long now = System.currentTimeMillis();
    long lastUpdateTime = getLastUpdateTime();

    //transmit millisecond to second
    long diff = (now - lastUpdateTime) / 1000;

    if (NetworkUtils.isWifiConnected(context)) {
      if (diff >= wifiIntervalSeconds[mode.ordinal()]) {
        shouldUpdate = true;
      }
    } else if (NetworkUtils.isNetworkConnected(context)) {
      if (diff >= mobileIntervalSeconds[mode.ordinal()]) {
        shouldUpdate = true;
      }
    }

    return shouldUpdate;
  }

  public void checkUpdate(UpdateMode mode) {
    DebugLog.logShow("AdblockFileUpdateTask", "check update mode:" + mode);
    // Keeps the interval check, the download request and the time record together, so concurrent
    // callers cannot both pass before the time is written.
    synchronized (this) {
      if (shouldUpdate(mode)) {
        // Only posts messages to the worker thread, so the time is recorded when downloads are
        // requested, not when they finish.
        downloader.download();
        recordUpdateTime();
      }
    }
  }

  public void start(UpdateMode mode) {
    DebugLog.logShow("AdblockFileUpdateTask", "start mode:" + mode);
    updateMode = mode;
    downloader.requestUpdate();
    this.checkUpdate(updateMode);
  }

  public void setCallback(AdblockFileDownloader.DownloadCallback callback) {
    downloader.setCallback(callback);
  }

  public void deleteRuleFile(RuleType ruleType) {
    DebugLog.logShow("AdblockFileUpdateTask", "deleteRuleFile");
    downloader.deleteRuleFile(ruleType);
  }
}
