/*
 * Loads ad-block rule archives for each registered rule type and passes them to a
 * DownloadCallback, either from the bundled asset or from a URL named in the application's
 * meta-data. The constructor starts a MessageThread that creates the handler and then calls
 * markReady, so requestUpdate and download first block in waitUntilReady until that handler
 * exists. requestUpdate posts message 1, which reloads the TYPE_LOCAL asset when its stored
 * version is older or its file is missing. download posts message 2 for each pending type, which
 * runs handleDownload on the worker thread. Per-type versions are cached in typeVersions and
 * persisted in the "adblock" preferences, and they advance only when the callback reports success.
 */
package kk.cc.antivirus.privatebrowsing.adblocker.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.copper.security.util.Singleton;
import com.extreme.privacy.fast.xpbrowser.R;
import com.galvano.browser.KApplication;
import com.galvano.browser.RemoteConfigHelper;
import com.galvano.browser.log.DebugLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import antivirus.privatebrowsing.adblocker.AdBlockerHelper;
import antivirus.privatebrowsing.adblocker.AdBlockerHelper.RuleType;
import kk.cc.antivirus.util.io.FileUtils;

/**
 * download ad block rule list from cloud.
 */
public final class AdblockFileDownloader {

  private static final String TAG = AdblockFileDownloader.class.getSimpleName();
  private static int defaultVersion = 0;

  private static int UNSET_VERSION = -1;
  /**
   * Connect timeout in milliseconds passed to downloadFile; a value of zero or less makes
   * downloadFile report error code 1 without connecting.
   */
  static int connectTimeout = 5000;
  /**
   * Set once by markReady on the worker thread after handler is assigned, and read or written only
   * under this object's monitor.
   */
  private boolean ready = false;
  /**
   * Rule types registered through addRuleType, kept without duplicates; download posts one message
   * per entry in insertion order.
   */
  private List<RuleType> pendingTypes = new ArrayList<RuleType>();
  /**
   * In-memory copy of the versions written by setRuleVersion; getRuleVersion falls back to
   * preferences for types not yet set in this process.
   */
  private HashMap<RuleType, Integer> typeVersions = new HashMap<RuleType, Integer>();
  private boolean updateRequested = false;
  /**
   * Assigned on the worker thread inside MessageThread.run and null until then, which is why
   * callers wait in waitUntilReady first.
   */
  public Handler handler;
  /**
   * Must be set through setCallback before any message is handled, because updateLocalRules,
   * onDownloaded and onError call it directly.
   */
  DownloadCallback callback;

  private final Context appContext;
  private MessageThread workerThread;

  /**
   * Lazily builds the single shared downloader, and with it the worker thread, the first time
   * getInstance is called.
   */
  private static Singleton<AdblockFileDownloader> instance = new Singleton<AdblockFileDownloader>() {
    @Override
    protected AdblockFileDownloader create() {
      return new AdblockFileDownloader();
    }

  };

  public static AdblockFileDownloader getInstance() {
    return instance.get();
  }

  /**
   * The worker creates handler asynchronously. Until then requestUpdate and download block in
   * waitUntilReady.
   */
  public AdblockFileDownloader() {
    appContext = KApplication.getInstance().getApplicationContext();
    workerThread = new MessageThread();
    workerThread.start();
  }

  /**
   * Requests the downloader.
   * Pass off the control to handler thread.
   */
  public void requestUpdate() {
    // Blocks the caller until the worker thread has created handler.
    waitUntilReady();

    // The local update is posted at most once per instance.
    if (!updateRequested && handler != null) {
      // Message 1 reaches startLocalUpdate on the worker thread.
      handler.sendEmptyMessage(1);
      updateRequested = true;
    }
  }

  void startLocalUpdate() {
    updateLocalRules();
  }

  private static int initialFlag = 1;

  /**
   * Load local rule list from asset folder.
   */
  private void updateLocalRules() {

    // Only runs when TYPE_LOCAL has been registered through addRuleType.
    if (pendingTypes.contains(RuleType.TYPE_LOCAL)) {
      // The bundled version comes from a string resource; an unparsable value keeps 0. Example:
      // resource "3" with stored version 2 reloads the asset, while with version 0 and nothing
      // stored, only a missing file triggers a reload.
      String v = KApplication.getInstance().getTopContext().getString(R.string.adblock_local_rule_version);

      int version = 0;
      if (v != null) {
        try {
          version = Integer.parseInt(v);
        } catch (Exception e) {
        }
      }

      int localVersion = getRuleVersion(RuleType.TYPE_LOCAL);
      String filePathName = getRuleFilePath(RuleType.TYPE_LOCAL);

      // The check looks at the same path downloadFile writes to; the asset stream itself goes
      // straight to the callback and is not copied to that file.
      File file = new File(filePathName);

      if (localVersion < version || !file.exists()) {
        DebugLog.logShow(TAG, "Need update local rule file from asset");
        Context context = KApplication.getInstance().getTopContext();

        InputStream inputStream = null;

        try {
          inputStream = context.getAssets().open("adblocklist.zip");
          // A false result leaves the stored version unchanged, so the asset is offered again on a
          // later local update.
          boolean updated = callback.onRuleLoaded(RuleType.TYPE_LOCAL, true, inputStream);
          if (updated) {
            setRuleVersion(RuleType.TYPE_LOCAL, version);
          }

          inputStream.close();
        } catch (Exception e) {
          if (inputStream != null) {
            try {
              inputStream.close();
            } catch (Exception e2) {
              e2.printStackTrace();
            }
          }
        }
      }
    }
  }

  /**
   * Registration order decides the order of the download messages posted by download.
   */
  public void addRuleType(RuleType ruleType) {
    if (!pendingTypes.contains(ruleType)) {
      pendingTypes.add(ruleType);
    }
  }

  /**
   * Called by the worker once handler is assigned; notifyAll wakes every thread waiting in
   * waitUntilReady.
   */
  private void markReady() {
    synchronized (this) {
      ready = true;
      notifyAll();
    }
  }

  /**
   * Returns at once when ready; otherwise waits once on this monitor for markReady's notifyAll,
   * and also returns after printing an interrupt.
   */
  private void waitUntilReady() {
    synchronized (this) {
      if (ready)
        return;

      // Wait until the MessageThread notifies us
      try {
        wait();
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Resetting the version to 0 means any positive cloud version counts as newer on the next
   * handleDownload, and the deleted file makes the next local update reload the asset.
   */
  public void deleteRuleFile(RuleType ruleType) {

    synchronized (this) {
      DebugLog.logShow(TAG, "deleteRuleFile");

      this.setRuleVersion(ruleType, 0);

      File file = new File(getRuleFilePath(ruleType));
      if (file.exists()) {
        file.delete();
      }
    }
  }

  /**
   * @param callback Called after files downloaded or error occurred.
   */
  public void setCallback(DownloadCallback callback) {
    this.callback = callback;
  }

  /**
   * Returns the cached value when present, else the persisted value under "adblock_rule_version_"
   * plus the type name, with 0 when neither exists.
   */
  public int getRuleVersion(RuleType ruleType) {
    Integer v = typeVersions.get(ruleType);
    if (v != null) {
      return v;
    }

    SharedPreferences pref = appContext.getSharedPreferences("adblock", Context.MODE_PRIVATE);
    v = pref.getInt("adblock_rule_version_" + AdBlockerHelper.ruleTypeName(ruleType), 0);

    return v;
  }

  /**
   * Updates the cache and commits to preferences synchronously, so the stored version survives a
   * restart.
   */
  public void setRuleVersion(RuleType ruleType, int version) {
    DebugLog.logShow(TAG, "set version " + version + " for rule:" + AdBlockerHelper.ruleTypeName(ruleType));
    typeVersions.put(ruleType, version);

    KApplication.getInstance().getApplicationContext()
        .getSharedPreferences("adblock", Context.MODE_PRIVATE).edit()
        .putInt("adblock_rule_version_" + AdBlockerHelper.ruleTypeName(ruleType), version).commit();
  }

  /**
   * Builds "<files dir>/adblock_rule_<type name>.zip.download"; downloadFile writes this path,
   * while onDownloaded and deleteRuleFile read or remove it.
   */
  private String getRuleFilePath(RuleType ruleType) {
    return appContext.getFilesDir() + "/" + "adblock_rule_" + AdBlockerHelper.ruleTypeName(ruleType) + ".zip" + ".download";
  }

  /**
   * Streams the rule file for the type from disk into the callback and stores cloudRuleInfo's
   * version only on a true result. Any exception, including a missing file, reports error code 4.
   */
  private void onDownloaded(RuleType ruleType, boolean updated, CloudRuleInfo cloudRuleInfo) {
    DebugLog.logShow(TAG, "onSuccess updated:" + updated);

    File file = null;

    InputStream inputStream = null;
    try {
      file = new File(getRuleFilePath(ruleType));
      inputStream = new FileInputStream(file);

      boolean result = callback.onRuleLoaded(ruleType, updated, inputStream);

      if (result) {
        setRuleVersion(ruleType, cloudRuleInfo.getVersion());
      }

      inputStream.close();
    } catch (Exception e) {

      try {
        inputStream.close();
      } catch (Exception e2) {
        DebugLog.log(TAG, "Error" + e2);
      }

      e.printStackTrace();
      callback.onError(ruleType, 4);
    }
  }

  /**
   * Logs the code and forwards it to the callback unchanged.
   */
  private void onError(RuleType ruleType, int errorCode) {
    DebugLog.log(TAG, "onError errorCode:" + errorCode);
    callback.onError(ruleType, errorCode);
  }

  /**
   * Starts the download rule process.
   */
  public void download() {
    DebugLog.logShow(TAG, "download");
    waitUntilReady();

    for (int i = 0; i < pendingTypes.size(); i++) {
      RuleType ruleType = pendingTypes.get(i);
      // arg1 carries the RuleType ordinal, which the worker turns back into the enum through
      // values().
      handler.obtainMessage(2, ruleType.ordinal(), 0).sendToTarget();
    }
  }

  /**
   * Example: cloud version 5 with stored version 3 downloads from the URL, while cloud version 3
   * or lower reloads the existing file with updated false and keeps version 3 stored.
   */
  private void handleDownload(RuleType ruleType) {
    DebugLog.logShow(TAG, "handleDownload rule:" + AdBlockerHelper.ruleTypeName(ruleType));

    Bundle settings = cloudRuleSettings();
    // Keys missing from the meta-data fall back to the remote config defaults.
    int networkVersion = settings.getInt("adblock_rule_version", RemoteConfigHelper.getInstance().getDefaultMinusOne());
    String url = settings.getString("adblock_rule_url", RemoteConfigHelper.getInstance().getDefaultTextF());

    DebugLog.logShow(TAG, "handleDownload cloud version: " + networkVersion);
    DebugLog.logShow(TAG, "handleDownload cloud url: " + url);

    int localVersion = 0;
    // Every rule type is compared with its own stored version. When the cloud is not newer,
    // the existing file is reloaded under the type's own stored version.
    localVersion = getRuleVersion(ruleType);

    CloudRuleInfo cloudRuleInfo = new CloudRuleInfo();
    cloudRuleInfo.setVersion(networkVersion);
    cloudRuleInfo.setUrl(url);

    if (networkVersion <= localVersion) {
      cloudRuleInfo.setVersion(getRuleVersion(ruleType));
      onDownloaded(ruleType, false, cloudRuleInfo);
      return;
    }

    // A blank URL reports error 3, but only after the version check, so a cloud version that is
    // not newer never needs a URL.
    if (url.trim().equals("")) {
      onError(ruleType, 3);
      return;
    }

    downloadFile(ruleType, url, connectTimeout, cloudRuleInfo);
  }

  /**
   * The cloud rule list's version and URL are set by the application's meta-data
   * adblock_rule_version and adblock_rule_url; the remote config defaults stand in for a missing
   * entry.
   */
  private Bundle cloudRuleSettings() {
    try {
      Bundle metaData = appContext.getPackageManager().getApplicationInfo(appContext.getPackageName(),
          PackageManager.GET_META_DATA).metaData;
      if (metaData != null) {
        return metaData;
      }
    } catch (PackageManager.NameNotFoundException e) {
      DebugLog.log(TAG, "No application info: " + e);
    }
    // An empty Bundle makes both lookups in handleDownload return their defaults.
    return new Bundle();
  }

  /**
   * download rule file from http.
   * @param ruleType Rule type {@link RuleType}
   * @param url The rule download url
   * @param connectionTimeout Connection time out time.
   * @param cloudRuleInfo Cloud version recorded after the download.
   */
  private void downloadFile(RuleType ruleType, String url, int connectionTimeout, CloudRuleInfo cloudRuleInfo) {
    // Error code 1 covers a null URL or a non-positive timeout.
    if (url == null || connectionTimeout <= 0) {
      onError(ruleType, 1);
      return;
    }

    String saveFilePath = getRuleFilePath(ruleType);

    FileOutputStream fos = null;
    InputStream inputStream = null;
    HttpURLConnection conn = null;
    try {
      DebugLog.logShow(TAG, "download file  url:" + url);
      URL u = new URL(url);
      int statusCode = 0;
      conn = (HttpURLConnection) u.openConnection();
      conn.setConnectTimeout(connectionTimeout);
      conn.setRequestMethod("GET");
      conn.setRequestProperty("Charset", "utf8");
      conn.setUseCaches(false);
      conn.setDoInput(true);
      conn.setDoOutput(false);
      conn.connect();

      statusCode = conn.getResponseCode();
      //http code is < 200 or > 207
      if (statusCode < 200 || statusCode > 207) {
        // Statuses outside 200–207 report error 4 before any file is opened, so an earlier
        // download for the type stays in place.
        onError(ruleType, 4);
      } else {//normal
        // Opening the stream truncates any earlier download for this type.
        fos = new FileOutputStream(new File(saveFilePath));

        //read data from the connection
        int len = -1;
        byte[] buf = new byte[1024];
        inputStream = conn.getInputStream();

        // read returns -1 at end of stream, and zero-length reads are skipped.
        while ((len = inputStream.read(buf)) >= 0) {
          if (len > 0) {
            fos.write(buf, 0, len);
          }
        }

        // close file stream
        try {
          fos.close();
        } catch (Exception e) {
          e.printStackTrace();
        }

        // close input stream
        try {
          inputStream.close();
        } catch (Exception e) {
          e.printStackTrace();
        }

        //call onDownloaded
        onDownloaded(ruleType, true, cloudRuleInfo);
      }
    } catch (Exception e) {
      e.printStackTrace();
      onError(ruleType, 4);
    } finally {
      // Closes whatever the try block left open after an exception; streams it already closed are
      // closed again quietly.
      FileUtils.closeQuietly(fos);
      FileUtils.closeQuietly(inputStream);
      // close connection
      try {
        if (conn != null) {
          conn.disconnect();
        }
      } catch (Exception e) {
      }
    }
  }

  /**
   * Runs the worker's Looper. The handler is created after Looper.prepare so it binds to this
   * thread's queue, and markReady runs before Looper.loop, which does not return.
   */
  class MessageThread extends Thread {

    @Override
    public void run() {
      Looper.prepare();

      handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
          // what 1 is the local asset update posted by requestUpdate; what 2 is a per-type
          // download posted by download, with arg1 holding the RuleType ordinal.
          switch (msg.what) {
            case 1:
              startLocalUpdate();
              break;
            case 2:
              handleDownload(RuleType.values()[msg.arg1]);
            default:
          }
        }
      };

      markReady();

      Looper.loop();
    }
  }

  /**
   * Receives loaded rule files and download errors.
   */
  public interface DownloadCallback {

    /**
     * A true result alone decides whether the new version is stored. updated is false when an
     * existing file is reloaded because the cloud version is not newer, and true for the asset and
     * fresh downloads.
     */
    public boolean onRuleLoaded(RuleType ruleType, boolean updated, InputStream inputStream);

    /**
     * Codes sent here are 1 for a null URL or bad timeout, 3 for a blank URL, and 4 for an HTTP,
     * network or file failure.
     */
    public void onError(RuleType ruleType, int errorcode);
  }

}
