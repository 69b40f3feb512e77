/*
 * Persists cache entries as files on shared storage in two directories: serialized Java objects go
 * to a data directory, and bitmaps go to an image directory as PNG. Each entry's file name is
 * HashUtils.hashBytes of the key's UTF-8 bytes, which maps any key string to a flat file name. A
 * single lazily created instance resolves the storage root, creates both directories and starts a
 * background sweep that deletes image files older than seven days. put picks the directory from
 * the value's type, while get, remove and contains pick it from the key through isDiskCacheKey. If
 * no storage root is found, the directories stay null and every operation returns null or false.
 */
package com.galvano.browser.home.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.galvano.common.io.FileChooser;
import com.galvano.browser.EngineController;
import com.galvano.browser.home.HomeDataManager.HomeDataType;
import com.galvano.browser.utils.ClipboardUtils;
import com.galvano.browser.utils.HashUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;

public class DiskCacheManager implements IKCacheManager{
    //缓存有效期为7天
    private long expireTime = 7 * 24 * 60 * 60 * 1000L;
    /**
     * Stays null when neither storage path lookup yields a path; ensureDirs then fails for every
     * call.
     */
    private File diskDir = null;
    private File imageDir = null;
    private static DiskCacheManager instance;
    private DiskCacheManager(){
        // The second storage path lookup is used only when the first returns empty.
        String cacheDir = ClipboardUtils.getStoragePath(EngineController.getAppContext());
        if(TextUtils.isEmpty(cacheDir)) {
            cacheDir = ClipboardUtils.getFallbackStoragePath(EngineController.getAppContext());
        }

        if(!TextUtils.isEmpty(cacheDir)) {
            this.diskDir = new File(cacheDir + "/XPBrowser/.data");
            this.imageDir = new File(cacheDir + "/XPBrowser/.image");
        }

        if(this.ensureDirs()) {
            if(!this.diskDir.exists()) {
                this.diskDir.mkdirs();
            }

            if(!this.imageDir.exists()) {
                this.imageDir.mkdirs();
            }
        }
    }
    /**
     * Synchronized so that concurrent first callers share one instance and start the expiry sweep
     * only once.
     */
    public synchronized static DiskCacheManager getInstance(){
        if(instance == null){
            instance = new DiskCacheManager();
            instance.cleanExpiredFiles();
        }
        return instance;
    }
    private void cleanExpiredFiles() {
        (new Thread(new Runnable() {
            public void run() {
                if(DiskCacheManager.this.imageDir != null && DiskCacheManager.this.imageDir.exists()) {
                    File[] expiredFiles = DiskCacheManager.this.imageDir.listFiles();
                    if(expiredFiles == null) {
                        return;
                    } else {
                        File[] files = expiredFiles;
                        int count = expiredFiles.length;

                        for(int i = 0; i < count; ++i) {
                            File file = files[i];
                            // A file expires when its last-modified time is more than expireTime
                            // old, which is 604,800,000 ms: a file written eight days ago is
                            // deleted, and one written six days ago is kept. Only the image
                            // directory is swept; data files are left as they are.
                            if(System.currentTimeMillis() - file.lastModified() > DiskCacheManager.this.expireTime) {
                                file.delete();
                            }
                        }
                    }
                }

            }
        }, "KFileCacheManager.checkExpired")).start();
    }

    public Object get(String key) {
        if(!TextUtils.isEmpty(key) && this.ensureDirs()) {
            String md5Key = null;

            try {
                // Hashing the UTF-8 bytes gives the same file name for the same key on every call,
                // which is how get finds what put wrote.
                md5Key = HashUtils.hashBytes(key.getBytes("utf-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return null;
            }

            File file;
            // Tab and home-data keys are read back as serialized objects; every other key is
            // treated as a bitmap file.
            if(this.isDiskCacheKey(key)) {
                file = new File(this.diskDir, md5Key);
                return FileChooser.readObject(file);
            } else {
                try {
                    file = new File(this.imageDir, md5Key);
                    if(file.exists()) {
                        return BitmapFactory.decodeFile(file.getAbsolutePath());
                    }
                } catch (OutOfMemoryError e) {
                    // Decoding a large bitmap can run out of memory; dropping the in-memory cache
                    // frees space before null is returned.
                    MemoryCacheManager.getInstance().clear();
                }

                return null;
            }
        } else {
            return null;
        }
    }

    public boolean put(String key, Object value) {
        // Image files expire by age in the startup sweep rather than per entry.
        return this.put(key, value, -1L);
    }

    public boolean put(String key, Object value, long expireTime) {
        if(!TextUtils.isEmpty(key) && value != null) {
            if(this.ensureDirs()) {
                String md5Key = null;

                try {
                    md5Key = HashUtils.hashBytes(key.getBytes("utf-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    return false;
                }

                // Serializable values are checked first and always land in the data directory,
                // whatever the key.
                if(value instanceof Serializable) {
                    return FileChooser.writeObject((Serializable)value, new File(this.diskDir, md5Key));
                } else if(value instanceof Bitmap && !((Bitmap)value).isRecycled()) {
                    FileOutputStream os = null;

                    boolean success;
                    try {
                        File e = new File(this.imageDir, md5Key);
                        os = new FileOutputStream(e);
                        // PNG is lossless, so the quality of 100 does not change the output; the
                        // result reports whether compress wrote the image.
                        success = ((Bitmap)value).compress(Bitmap.CompressFormat.PNG, 100, os);
                        return success;
                    } catch (FileNotFoundException e) {
                        success = false;
                    } catch (IllegalStateException e) {
                        success = false;
                        return success;
                    } finally {
                        // The stream is closed on every path, and a failing close does not change
                        // the returned result.
                        if(os != null) {
                            try {
                                os.close();
                            } catch (IOException e) {
                                ;
                            }
                        }

                    }

                    return success;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    public boolean remove(String key) {
        if(!TextUtils.isEmpty(key) && this.ensureDirs()) {
            String md5Key = null;

            try {
                md5Key = HashUtils.hashBytes(key.getBytes("utf-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return false;
            }

            // delete returns false when no file exists for the key, so removing a missing entry
            // reports false.
            return this.isDiskCacheKey(key)?(new File(this.diskDir, md5Key)).delete():(new File(this.imageDir, md5Key)).delete();
        } else {
            return false;
        }
    }

    public boolean contains(String key) {
        if(TextUtils.isEmpty(key)) {
            return false;
        } else if(!this.ensureDirs()) {
            return false;
        } else {
            String md5Key = null;

            try {
                md5Key = HashUtils.hashBytes(key.getBytes("utf-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return false;
            }

            File file = this.isDiskCacheKey(key)?new File(this.diskDir, md5Key):new File(this.imageDir, md5Key);
            return file.exists();
        }
    }

    private boolean isDiskCacheKey(String key) {
        // This key and the names of the HomeDataType constants are treated as object entries;
        // matching is exact and case-sensitive.
        if("disk_cache_for_tabs".equals(key)) {
            return true;
        } else {
            HomeDataType[] types = HomeDataType.values();
            int count = types.length;

            for(int i = 0; i < count; ++i) {
                HomeDataType type = types[i];
                if(type.name().equals(key)) {
                    return true;
                }
            }

            return false;
        }
    }

    private boolean ensureDirs() {
        // Each directory counts as ready if it exists or can be created and is a directory, and
        // both must be ready. Because this runs before every operation, directories deleted since
        // startup are created again.
        boolean result = (this.diskDir != null && (this.diskDir.exists() || this.diskDir.mkdirs()) && this.diskDir.isDirectory()) && (this.imageDir != null && (this.imageDir.exists() || this.imageDir.mkdirs()) && this.imageDir.isDirectory());
        return result;
    }

    /**
     * Deletes every cached file, data and images.
     */
    public boolean clear() {
        if (!this.ensureDirs()) {
            return false;
        }
        boolean cleared = true;
        File[][] dirs = new File[][] {this.diskDir.listFiles(), this.imageDir.listFiles()};
        for (File[] files : dirs) {
            if (files != null) {
                for (File file : files) {
                    // Deletion continues after a failure; &= makes the result false if any single
                    // file could not be removed. Only files directly inside the two directories
                    // are listed, and null listings are skipped.
                    cleared &= file.delete();
                }
            }
        }
        return cleared;
    }

    public void release() {

    }
}
