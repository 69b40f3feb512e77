/*
 * Snapshots WebView browsing data and later rolls it back, on one background thread. A prepare
 * request zips the WebView "Local Storage" directory and records a value read from the cookie
 * table. A cleanup request unpacks that zip over the directory and deletes cookie rows whose
 * creation column exceeds the recorded value. scheduleOperation queues these requests to a
 * HandlerThread, so they run one at a time in the order sent, and the two helper objects keep
 * their snapshot state in fields between a prepare and the next cleanup. The manager is a
 * singleton built by the first getInstance call with a non-null context.
 */
package com.galvano.browser.core.kandroidwebview;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.galvano.browser.log.DebugLog;
import com.galvano.browser.model.impl.ExportPaths;
import com.galvano.browser.utils.CursorUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Cookie数据管理器，负责备份与恢复WebView的Cookie数据库记录及Local Storage目录
 *
 */
public class CookieDbManager {
    /**
     * Message codes for OperationHandler: CLEANUP restores storage and deletes cookies, PREPARE
     * backs up and records; any other code is ignored.
     */
    private final int MSG_CLEANUP = 1;
    private final int MSG_PREPARE = 2;
    
    // 操作Cookie数据库及数据处理
    private CookieDatabase cookieDatabase;
    // 处理Local Storage数据
    private LocalStorageBackup storageBackup;
    private Context context = null;
    private static CookieDbManager instance;
    private Handler handler = null;

    /**
     * 在工作线程中执行备份（记录时间戳）及恢复（删除新增Cookie、恢复Local Storage）操作
     *
     */
    private final class OperationHandler extends Handler {
        
        OperationHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(final Message msg) {
            // Each case runs the storage step before the cookie step; both helpers return at once
            // from the cleanup calls until a prepare has set their state.
            switch (msg.what) {
                case MSG_CLEANUP:
                    // 恢复Local Storage
                    storageBackup.restoreStorage();
                    // 删除记录时间戳之后生成的Cookie
                    cookieDatabase.deleteCookiesAfterTimestamp();
                    break;
                case MSG_PREPARE:
                    // 备份Local Storage
                    storageBackup.backupStorage();
                    // 记录下时间戳
                    cookieDatabase.loadCookieTimestamp();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 将Cookie及Local Storage操作发送到工作线程，按顺序执行
     * 
     * @param toExam true时进行备份，false时进行清理及恢复
     */
    public void scheduleOperation(boolean toExam) {
        // 不支持则不添加
        if (!isSupported()) {
            return;
        }

        // Only enqueues a message and returns; the work runs later on the worker thread, in call
        // order.
        if (toExam) {// 备份Cookie时间戳及Local Storage
            handler.sendEmptyMessage(MSG_PREPARE);
        } else {// Cookie清理及恢复Local Storage
            handler.sendEmptyMessage(MSG_CLEANUP);
        }
    }

  
	/**
	 * Holds at most one snapshot: mRestoreTimeStamp is -1 when none exists, backupStorage fills
	 * the path fields and restoreStorage clears them.
	 */
	private class LocalStorageBackup {
	    
		private String mStoragePath = null;
		private String mStorageZipFile = null;
		private long mRestoreTimeStamp = -1;

		/**
		 * Recurses into directories and writes one entry per regular file, named by its absolute
		 * path; directories get no entry of their own. An IOException on one file is printed and
		 * the walk continues with the next.
		 */
		private void zipFile(ZipOutputStream zos, File f) {
			if (f.isDirectory()) {
				File[] files = f.listFiles();
				for (int idx = 0; idx < files.length; ++idx) {
					zipFile(zos, files[idx].getAbsoluteFile());
				}
			} else {
				ZipEntry zipEntry = new ZipEntry(f.getAbsolutePath());
				try {
					zos.putNextEntry(zipEntry);
					BufferedInputStream bis = new BufferedInputStream(
							new FileInputStream(f.getAbsolutePath()));
					int bufLen = 1024;
					byte buf[] = new byte[bufLen];
					int pos = 0;
					while ((pos = bis.read(buf, 0, buf.length)) != -1) {
						zos.write(buf, 0, pos);
					}

					bis.close();
					zos.closeEntry();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		/**
		 * Creates or overwrites zipFile from inputDir; if the file cannot be opened the error is
		 * printed and nothing is written. Closing the ZipOutputStream in finally writes the
		 * archive's central directory, which a reader needs.
		 */
		private void zipDirectory(String inputDir, String zipFile) {
			BufferedOutputStream bos = null;
			ZipOutputStream zos = null;

			try {
				bos = new BufferedOutputStream(
						new FileOutputStream(zipFile));
				zos = new ZipOutputStream(bos);
				zipFile(zos, new File(inputDir));

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} finally {
				if (null != zos) {
					try {
						zos.flush();
						zos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (null != bos) {
					try {
						bos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}

	    /**
	     * Writes each entry to the path held in its name, which zipFile set to the absolute source
	     * path, so files return to where they were zipped from. Extraction stops at the first
	     * entry that resolves outside the root from ExportPaths.getUnzipRootPath, and an empty
	     * root skips this check. Any IOException ends extraction quietly and keeps the files
	     * already written.
	     */
	    private void unzipDirectory(String zipFile, String unzipDir) {
	        
	        ZipInputStream zipInputStream = null;
	        BufferedInputStream bis = null;
	        
	        try {
	            bis = new BufferedInputStream(new FileInputStream(zipFile));
	            zipInputStream = new ZipInputStream(bis);
	            ZipEntry entry = null;
	            int bufLen = 1024;
	            byte buf[] = new byte[bufLen];
	            String unzipFolderRoot = ExportPaths.getUnzipRootPath(zipFile);
	            // 只允许解压文件在zipFile压缩包目录下（即该压缩包的解压路径不能跳出zipFile目录）
	            while ((entry = zipInputStream.getNextEntry()) != null && (unzipFolderRoot.isEmpty() 
	                    || new File(zipFile, entry.getName()).getCanonicalPath().startsWith(unzipFolderRoot))) {
	                String unzipFile = entry.getName();
	                BufferedOutputStream bos = new BufferedOutputStream(
	                        new FileOutputStream(unzipFile));
	                while ((bufLen = zipInputStream.read(buf)) != -1) {
	                    bos.write(buf, 0, bufLen);
	                }
	                bos.flush();
	                bos.close();
	            }
	        } catch (IOException e) {
	            // 解压失败时忽略
	        } finally {
	            if (null != zipInputStream) {
	                try {
	                    zipInputStream.close();
	                } catch (IOException e) {
	                    e.printStackTrace();
	                }
	            }
	            if (null != bis) {
	                try {
	                    bis.close();
	                } catch (IOException e) {
	                    e.printStackTrace();
	                }
	            }
	        }
		}

		/**
		 * Returns the absolute path of "Local Storage" in the app's webview directory, or null if
		 * it does not exist, in which case callers skip the file steps.
		 */
		private String getStoragePath() {
			String path = context.getDir("webview", 0)
					+ "/Local Storage";
			File file = new File(path);
			if (!file.exists()) {
				return null;
			}
			DebugLog.logShow("KAndroidWebViewOperateCookieDB", "getStoragePath: " + file.getAbsolutePath());
			return file.getAbsolutePath();
		}

		/**
		 * Returns at once while a snapshot is pending, so the first one is kept. The timestamp is
		 * set even when no storage directory exists, so a later restore still runs and resets.
		 */
		public void backupStorage() {
			if (-1 != mRestoreTimeStamp) {
				return;
			}

			mRestoreTimeStamp = System.currentTimeMillis();
			DebugLog.logShow("KAndroidWebViewOperateCookieDB", "mRestoreTimeStamp:" + mRestoreTimeStamp);

			mStoragePath = getStoragePath();

			if (null != mStoragePath) {
				mStorageZipFile = mStoragePath + ".zip";

				File zipFile = new File(mStorageZipFile);
				if (zipFile.exists()) {
					zipFile.delete();
				}

				zipDirectory(mStoragePath, mStorageZipFile);
			}
		}

		public void restoreStorage() {
			// 没有备份则返回
			if (-1 == mRestoreTimeStamp) {
				return;
			}

			// storage 目录如果不存在的话，通过api 获取目录
			if (null == mStoragePath) {
				// The path is null here if the directory was missing at backup time; it is looked
				// up again in case WebView has created it since.
				mStoragePath = getStoragePath();
			}

			// 删除storage 目录的文件
			if (null != mStoragePath) {
				File storageFile = new File(mStoragePath);

				if (storageFile.isDirectory()) {
					File[] files = storageFile.listFiles();
					if (null != files) {
						for (int i = 0; i < files.length; i++) {
							files[i].delete();
						}
					}
				}
			}

			// 解压备份文件
			if (null != mStorageZipFile) {
				File zipFile = new File(mStorageZipFile);
				if (zipFile.exists()) {
					unzipDirectory(mStorageZipFile, mStoragePath);
				}

				// The archive is deleted whether or not it was found, so a snapshot is restored at
				// most once.
				zipFile.delete();
			}

			// 重置备份标志
			mRestoreTimeStamp = -1;
			mStoragePath = null;
			mStorageZipFile = null;
		}
	}

    /**
     * 操作Cookie数据库及数据处理
     *
     */
    private class CookieDatabase {
       /**
        * Candidate cookie database locations, probed in this order; the matching index also picks
        * the creation column at the same position in CREATION_COLUMNS.
        */
       private  final String[] COOKIE_PATHS = { "/Cookies", "webviewCookiesChromium.db", "webview.db" };
      private   final String[] CREATION_COLUMNS = { "creation_utc", "creation_utc", "_id" };
      private   final String CREATION_TABLE_NAME = "cookies";

      /**
       * Cached database path and the probe index it was found at; the index is -1 when no location
       * exists.
       */
      private  String mCookieDb = null;
      private  int mCreationIndex = -1;
      private  long mRestoreTimeStamp = -1;

        /**
         * Reuses the cached path while that file exists, else probes again: index 0 is
         * webview/Cookies in the app directory, and indexes 1 and 2 are in the databases
         * directory. Example: with only webview.db present the index is 2, so deletes filter on
         * _id.
         */
        private String getCookiesDbFileName() {
            if (mCookieDb != null) {
                // Reuse the cached database if it still exists, otherwise
                // recheck dir locations.
                File db = new File(mCookieDb);
                if (db.exists()) {
                    return mCookieDb;
                }
                mCookieDb = null;
            }
            mCreationIndex = 0;
            File db = new File(context.getDir("webview", 0) +
                    COOKIE_PATHS[mCreationIndex]);
            if (!db.exists()) {
                mCreationIndex = 1;
                db = context.getDatabasePath(COOKIE_PATHS[mCreationIndex]);
                if (!db.exists()) {
                    mCreationIndex = 2;
                    db = context.getDatabasePath(COOKIE_PATHS[mCreationIndex]);
                }
            }
            if (db.exists()) {
                mCookieDb = db.getAbsolutePath();
            } else {
                mCreationIndex = -1;
            }
            DebugLog.logShow("KAndroidWebViewOperateCookieDB", "getCookiesDbFileName: " + mCookieDb);
            return mCookieDb;
        }

        /**
         * Returns null if no database exists or opening fails; the caller must close a returned
         * handle.
         */
        private SQLiteDatabase openDatabase(int flag) {
            String filename = getCookiesDbFileName();
            if (filename == null) {
                return null;
            }
            SQLiteDatabase db = null;
            try {
                db = SQLiteDatabase.openDatabase(filename, null, flag);
            } catch (SQLiteException e) {
                DebugLog.logException("KAndroidWebViewOperateCookieDB","Error opening database", e);
            }
            return db;
        }

        /**
         * Returns column 0 of the last row of an unfiltered query on the cookies table, or 0 when
         * the database cannot be opened, the table is empty or the query fails.
         */
        private long getMaxCookieTimestamp() {
            SQLiteDatabase db = openDatabase(SQLiteDatabase.OPEN_READONLY);
            if (null == db) {
                return 0;
            }

            long maxCreation = 0;
            Cursor maxCreationTimestamp = null;
            try {
                db.execSQL("PRAGMA read_uncommitted = true;");
                maxCreationTimestamp = db.query(CREATION_TABLE_NAME,
                        null, null, null, null, null, null);
                if (maxCreationTimestamp != null && maxCreationTimestamp.getCount() > 0) {
                   maxCreationTimestamp.moveToLast();
                   maxCreation = maxCreationTimestamp.getLong(0);
                }
            } catch (CursorIndexOutOfBoundsException e) {
                e.printStackTrace();
            } catch (SQLiteException e) {
                DebugLog.logException("KAndroidWebViewOperateCookieDB", "getMaxCookieRecordTimeStamp Error "
                + " cookie: ", e);
            } finally {
                CursorUtils.closeQuietly(maxCreationTimestamp);
                db.close();
            }
            return maxCreation;
        }

        /**
         * Deletes rows whose creation column, picked by mCreationIndex from the last probe, is
         * greater than the saved value; a saved 1000 with index 0 becomes creation_utc>? with
         * argument "1000". Both exits clear the saved value and the cached path, so the next run
         * probes again.
         */
        public void deleteCookiesAfterTimestamp() {
            if (-1 == mRestoreTimeStamp) {
                return;
            }
            
            SQLiteDatabase db = openDatabase(SQLiteDatabase.OPEN_READWRITE);
            
            if (null == db) {
                mRestoreTimeStamp = -1;
                mCookieDb = null;
                return;
            }
            
            try {
                db.delete(CREATION_TABLE_NAME,
                        CREATION_COLUMNS[mCreationIndex] + ">?",
                        new String[] { String.valueOf(mRestoreTimeStamp) });
            } catch (SQLiteException e) {
                DebugLog.logException("KAndroidWebViewOperateCookieDB", "deleteInterval Error deleting cookie: ", e);
            } finally {
                db.close();
            }
            
            DebugLog.logShow("KAndroidWebViewOperateCookieDB", "restoreCookie: "
                + CREATION_COLUMNS[mCreationIndex] +  ">" + mRestoreTimeStamp);
            
            mRestoreTimeStamp = -1;
            mCookieDb = null;
        }

        /**
         * Replaces any earlier value; with no database it becomes 0, so a later cleanup deletes
         * every row whose creation column is above 0.
         */
        public void loadCookieTimestamp() {
            mRestoreTimeStamp = getMaxCookieTimestamp();
            DebugLog.logShow("KAndroidWebViewOperateCookieDB", "restoreCookie: " + mRestoreTimeStamp);
        }
    }

    /**
     * 创建管理器并启动执行Cookie及Local Storage操作的工作线程
     * 
     * @param context context上下文
     */
    private CookieDbManager(Context context) {
        this.context = context;

        // 初始化执行Cookie及Local Storage操作的线程
        HandlerThread thread = new HandlerThread("OperateCookieDB");
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();

        handler = new OperationHandler(thread.getLooper());

        // Local Storage数据保存
        storageBackup = new LocalStorageBackup();
        // Cookie数据库操作
        cookieDatabase = new CookieDatabase();
    }


    /**
     * Cookie数据库操作暂时只有部分手机适用
     * 
     * @return 当前系统是否支持
     */
    public static boolean isSupported() {
        // 只有版本不低于4.3的手机才支持
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    /**
     * 获取Cookie数据库管理类
     * 
     * @param context context
     * @return Cookie数据库管理类实例，context为null时返回null
     */
    public static CookieDbManager getInstance(Context context) {
        if (null == context) {
            return null;
        }

        // The context from the first successful call is kept in the static instance; contexts
        // passed later are ignored.
        if (null == instance) {
            instance = new CookieDbManager(context);
        }
        return instance;
    }
}
