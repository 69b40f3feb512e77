/*
 * Keeps records that could not be sent, one file each, in a folder per topic until a batch uploads
 * them. write asks getTopicDir for the folder, creating it when missing, and names each file by
 * the current time plus a counter so that two records written in the same millisecond get
 * different names. countFiles uses the same folder lookup.
 */
package com.dralelix.support;

import android.content.Context;

import com.galvano.browser.utils.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Records kept for the batch: one file a record, in files/<cache dir>/<topic>/, named by the time
 * it was written ("<ms>_<n>").
 */
public class ReportFiles {

    public static boolean DEBUG = false;

    /**
     * Bumped on every write, so names go on as <ms>_7, <ms>_8 even when the clock has not moved.
     */
    private static final AtomicInteger sequence = new AtomicInteger();

    public static int countFiles(Context context, int topic, String cacheDirName) {
        File directory = getTopicDir(context, topic, cacheDirName);
        // A folder that cannot be made or listed counts as zero files.
        String[] names = directory == null ? null : directory.list();
        return names == null ? 0 : names.length;
    }

    /**
     * Made when missing; null when it cannot be made.
     */
    public static File getTopicDir(Context context, int topic, String cacheDirName) {
        File directory = new File(new File(context.getFilesDir(), cacheDirName), String.valueOf(topic));
        // The isDirectory check comes first because mkdirs returns false for a folder that already
        // exists.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            return null;
        }
        return directory;
    }

    static boolean write(Context context, int topic, String cacheDirName, String record) {
        File directory = getTopicDir(context, topic, cacheDirName);
        if (directory == null) {
            return false;
        }
        File file = new File(directory, System.currentTimeMillis() + "_" + sequence.incrementAndGet());
        try {
            FileUtil.writeToFile(record, file.getPath(), false);
            return true;
        } catch (IOException e) {
            ReportUploader.log("cannot keep record: " + e);
            // Removes a partly written file so that the batch does not pick it up.
            file.delete();
            return false;
        }
    }
}
