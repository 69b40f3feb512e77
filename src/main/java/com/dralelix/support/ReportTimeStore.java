/*
 * Persists the time of the last batch report as a long in a SharedPreferences instance handed in
 * through setPrefs. Until non-null preferences are set, reads return 0 and writes return false
 * without storing anything. Writes go through EditorCompat, which applies or commits depending on
 * the platform level.
 */
package com.dralelix.support;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

@SuppressLint("CommitPrefEdits")
public class ReportTimeStore {

    private SharedPreferences prefs = null;

    public boolean setPrefs(SharedPreferences prefs) {
        this.prefs = prefs;
        return true;
    }

    public long getLastBatchReportTime() {
        // 0 means either no preferences are set or no time was ever stored.
        return readLong("last_batch_report_time", 0);
    }

    public boolean setLastBatchReportTime(long timeStamp) {
        return writeLong("last_batch_report_time", timeStamp);
    }

    private long readLong(String key, long defValue) {
        if (this.prefs != null) {
            return this.prefs.getLong(key, defValue);
        } else {
            return defValue;
        }
    }

    private boolean writeLong(String key, long value) {
        if (this.prefs != null) {
            SharedPreferences.Editor editor = this.prefs.edit();
            editor.putLong(key, value);
            com.dralelix.support.ReportTimeStore.EditorCompat.applyOrCommit(editor);
            return true;
        } else {
            return false;
        }
    }

    @SuppressLint("NewApi")

    public static class EditorCompat {
        private static boolean debugLog = false;

        public static void applyOrCommit(SharedPreferences.Editor editor) {
            if (debugLog) {

                Log.d("show", "SDK_INT  = " + Build.VERSION.SDK_INT);
            }
            // 如果SDK_INT>=9,则使用apply保存数据
            if (Build.VERSION.SDK_INT >= 9) {
                // apply updates the in-memory preferences at once and writes to disk in the
                // background, so a true from writeLong does not mean the value has reached disk.
                editor.apply();
            } else {
                editor.commit();
            }
        }

    }
}
