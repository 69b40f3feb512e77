/*
 * Loads ad-block filter rules from zip files in app storage into per-rule-type URL matchers and
 * element-hiding engines, and stores newly downloaded rule files before asking for a reload. One
 * shared instance starts a LoadThread whose Looper-backed handler processes load, reset and
 * update-start messages one at a time; callers go through startLoad, which blocks until that
 * handler exists. A load compares each file's four-byte version header with the versions recorded
 * in loadedVersions and clears and reparses the type's rules only when something differs. Each
 * file's content is parsed either as text lines or as a Base64-decoded, memory-mapped binary list.
 * Downloads arrive through downloadCallback, are written under the instance lock, and end with a
 * load request for the currently selected rule type.
 */
package kk.cc.antivirus.privatebrowsing.adblocker.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.copper.security.util.Singleton;
import com.copper.security.util.Validate;
import com.galvano.browser.log.DebugLog;
import com.galvano.browser.KApplication;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.security.InvalidParameterException;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import antivirus.privatebrowsing.adblocker.AdBlockerHelper;
import kk.cc.antivirus.privatebrowsing.adblocker.engine.FilterEngine;
import net.obvivik.privatebrowsing.adblocker.filter.BinaryRuleReader;
import net.obvivik.privatebrowsing.adblocker.filter.Filter;
import net.obvivik.privatebrowsing.adblocker.filter.FilterParser;
import net.obvivik.privatebrowsing.adblocker.filter.HideFilter;
import net.obvivik.privatebrowsing.adblocker.filter.UrlFilter;
import net.obvivik.privatebrowsing.adblocker.matcher.MatcherFactory;
import kk.cc.antivirus.process.ContentWriter;

/**
 * The constructor is public and starts a loader thread itself, so each extra instance made with
 * new runs its own thread and handler.
 */
public final class LoadAdFilterTask {
    private static final String TAG = "LoadAdFilterTask";
    /**
     * Inside the anonymous holder, the unqualified getInstance call resolves to the holder's own
     * method, not the outer static one, so create builds a new task instead of calling back into
     * instanceHolder.get().
     */
    private static Singleton<LoadAdFilterTask> instanceHolder = new Singleton<LoadAdFilterTask>() {
        @Override
        protected LoadAdFilterTask create() {
            return getInstance();
        }
        protected LoadAdFilterTask getInstance() {
            return new LoadAdFilterTask();
        }
    };

    /**
     * The first call runs the constructor, which starts the loader thread and registers the
     * download callback.
     */
    public static LoadAdFilterTask getInstance() {
        return instanceHolder.get();
    }

    private Context context;
    /**
     * Read once at construction. checkMccChanged compares it with the stored preference, and
     * updateRuleFile saves it after the MCC rule file is written.
     */
    private String mccCode;
    /* test rule */
    public static final String[] TEST_RULE_FILES = { "adblock_rule_test.zip" };
    /* fake rule */
    public static final String[] FAKE_RULE_FILES = { "" };
    /* local rule */
    public static final String[] LOCAL_RULE_FILES = { "adblock_rule_local.zip" };
    /* MCC rule */
    public static final String[] MCC_RULE_FILES = { "adblock_rule_mcc.zip" };
    /* base rule */
    public static final String[] BASE_RULE_FILES = { "adblock_rule_base.zip" };
    /* full rule, names filled by AdBlockerHelper */
    public static String[] FULL_RULE_FILES = new String[3];

    /**
     * Maps a single rule file name back to its type and returns null for any other name, including
     * FULL names. The empty name maps to TYPE_FAKE.
     */
    private AdBlockerHelper.RuleType typeOfFileName(String fileName) {
        if ("adblock_rule_test.zip".equals(fileName)) {
            return AdBlockerHelper.RuleType.TYPE_TEST;
        } else if ("".equals(fileName)) {
            return AdBlockerHelper.RuleType.TYPE_FAKE;
        } else if ("adblock_rule_local.zip".equals(fileName)) {
            return AdBlockerHelper.RuleType.TYPE_LOCAL;
        } else if ("adblock_rule_mcc.zip".equals(fileName)) {
            return AdBlockerHelper.RuleType.TYPE_MCC;
        } else if ("adblock_rule_base.zip".equals(fileName)) {
            return AdBlockerHelper.RuleType.TYPE_BASE;
        }
        return null;
    }

    /**
     * ruleType-to-ruleName mapping
     *
     * @param type rule type
     * @return  the corresponding rule name for the given type
     */
    public static String fileNameOf(AdBlockerHelper.RuleType type) {
        if (AdBlockerHelper.RuleType.TYPE_TEST == type) {
            return "adblock_rule_test.zip";
        } else if (AdBlockerHelper.RuleType.TYPE_FAKE == type) {
            return "";
        } else if (AdBlockerHelper.RuleType.TYPE_LOCAL == type) {
            return "adblock_rule_local.zip";
        } else if (AdBlockerHelper.RuleType.TYPE_MCC == type) {
            return "adblock_rule_mcc.zip";
        } else if (AdBlockerHelper.RuleType.TYPE_BASE == type) {
            return "adblock_rule_base.zip";
        }
        // TYPE_FULL, null and any other type fall through to the empty name, which updateRuleFile
        // treats as a type whose file is never written.
        return "";
    }

    /**
     * Returns the shared static arrays themselves, not copies. The result is null for types
     * without a list, and loadRules turns that into InvalidParameterException.
     */
    private String[] filesOf(AdBlockerHelper.RuleType type) {
        if (AdBlockerHelper.RuleType.TYPE_TEST == type) {
            return TEST_RULE_FILES;
        } else if (AdBlockerHelper.RuleType.TYPE_FAKE == type) {
            return FAKE_RULE_FILES;
        } else if (AdBlockerHelper.RuleType.TYPE_LOCAL == type) {
            return LOCAL_RULE_FILES;
        } else if (AdBlockerHelper.RuleType.TYPE_MCC == type) {
            return MCC_RULE_FILES;
        } else if (AdBlockerHelper.RuleType.TYPE_BASE == type) {
            return BASE_RULE_FILES;
        } else if (AdBlockerHelper.RuleType.TYPE_FULL == type) {
            return FULL_RULE_FILES;
        }
        return null;
    }

    /* loaded rule file versions per rule type */
    private HashMap<AdBlockerHelper.RuleType, HashMap<String, String>> loadedVersions;

    private AdblockFileUpdateTask ruleUpdater;
    /**
     * Set to true only by signalReady, after the loader thread has assigned handler. It is read
     * and written under this instance's monitor.
     */
    private boolean ready;
    /**
     * The external listener set by startLoad. The per-request callbacks built in requestLoad
     * forward to it only for the currently selected rule type.
     */
    private LoadCallback callback;

    public LoadAdFilterTask() {
        // The MCC code, the updater's callback and the FULL names are all set before the loader
        // thread starts. handler stays null until that thread runs, which is why startLoad waits
        // in awaitReady before posting.
        context = KApplication.getInstance().getApplicationContext();
        mccCode = AdBlockerHelper.getMcc(context);
        ready = false;
        callback = null;
        loadedVersions = new HashMap<AdBlockerHelper.RuleType, HashMap<String, String>>();
        ruleUpdater = AdblockFileUpdateTask.getInstance();
        ruleUpdater.setCallback(downloadCallback);
        AdBlockerHelper.fillRuleNames(FULL_RULE_FILES);

        new LoadThread().start();
    }

    /**
     * Stores a fresh one-entry map for the type, replacing any versions recorded for it earlier.
     */
    private void putVersion(AdBlockerHelper.RuleType type, String fileName, String version) {
        HashMap<String, String> fileToVersions;
        fileToVersions = new HashMap<>();
        fileToVersions.put(fileName, version);
        loadedVersions.put(type, fileToVersions);
    }

    /**
     * A null result means this file was not recorded as loaded for the type, either never loaded
     * or dropped by unloadRules.
     */
    private String getVersion(AdBlockerHelper.RuleType type, String fileName) {
        HashMap<String, String> fileToVersions = loadedVersions.get(type);
        if (fileToVersions == null) {
            return null;
        }
        return fileToVersions.get(fileName);
    }

    /**
     * Clears the type's URL matcher and hide-filter engine and forgets its versions. After this,
     * any rule file still present counts as changed on the next loadRules.
     */
    private void unloadRules(AdBlockerHelper.RuleType type) {
        MatcherFactory.getInstanceFor(type).getMatcher().clear();
        FilterEngine.getInstanceFor(type).clear();
        loadedVersions.remove(type);
    }

    /**
     * Points the static current type of the parser, the matcher factory and the filter engine at
     * type. A failure in setDefaultType is only logged, so the engine is still switched.
     */
    private void prepareRules(AdBlockerHelper.RuleType type) {
        FilterParser.setCurrentType(type);
        try {
            MatcherFactory.setDefaultType(type);
        } catch (Exception e) {
            DebugLog.log(TAG, e.toString());
        }
        FilterEngine.setCurrentType(type);
    }

    /**
     * Wakes every thread blocked in awaitReady.
     */
    private void signalReady() {
        synchronized (this) {
            ready = true;
            this.notifyAll();
        }
    }

    /**
     * Returns at once once the handler exists; otherwise it waits on this instance's monitor. An
     * interrupt is printed and swallowed.
     */
    private void awaitReady() {
        synchronized (this) {
            if (ready) {
                return;
            }
            try {
                this.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * prepare for already download && latest ruleType for loading
     */
    private void handleLoad(LoadCallback callback, AdBlockerHelper.RuleType type) {
        // Runs on the loader thread. LOCAL loads with the components set to FAKE, and FULL loads
        // with them set to LOCAL. Any other type throws before the try block, so neither callback
        // runs.
        DebugLog.logShow(TAG, "handle load type:" + type);
        /* type the filter components are set to while loading */
        AdBlockerHelper.RuleType loadType;
        if (AdBlockerHelper.RuleType.TYPE_LOCAL == type) {
            loadType = AdBlockerHelper.RuleType.TYPE_FAKE;
        } else if (AdBlockerHelper.RuleType.TYPE_FULL == type) {
            loadType = AdBlockerHelper.RuleType.TYPE_LOCAL;
        } else {
            throw new InvalidParameterException("try to load a invalid rule type");
        }
        boolean isFailed = false;
        try {
            prepareRules(loadType);
            loadRules(type);
        } catch (Exception e) {
            isFailed = true;
            Log.d(TAG, "Load ad filter list fail, exception= ", e);
            DebugLog.log(TAG, "Load ad filter list fail, exception= " + e);
        } finally {
            // Restores the components to the selected rule type whether loading succeeded or
            // failed, then reports. Exceptions from loadRules become onLoadFailed; quiet returns
            // inside it become onLoaded.
            prepareRules(AdBlockerHelper.getRuleType());
            if (callback != null) {
                if (isFailed) {
                    callback.onLoadFailed(type, "Load ad filter list fail");
                } else {
                    callback.onLoaded(type);
                }
            }
        }
        DebugLog.logShow(TAG, "handle load end for type:" + type);
    }

    /**
     * A stored value that differs from the current MCC posts a reset of the MCC rule files to the
     * loader thread. This includes a missing preference read as empty while mccCode is non-empty,
     * and a null mccCode.
     */
    private void checkMccChanged() {
        SharedPreferences prefs;
        prefs = context.getSharedPreferences("adblock", Context.MODE_PRIVATE);
        if (!prefs.getString("adblock_rule_mcc", "").equals(mccCode)) {
            handler.obtainMessage(MSG_RESET_RULES, AdBlockerHelper.RuleType.TYPE_MCC.ordinal(), 0).sendToTarget();
        }
    }

    private void saveMccPref(String newMcc) {
        SharedPreferences prefs;
        prefs = context.getSharedPreferences("adblock", Context.MODE_PRIVATE);
        // commit writes synchronously. resetRuleFiles stores the empty string so the next check
        // sees a mismatch.
        prefs.edit().putString("adblock_rule_mcc", newMcc).commit();
    }

    /**
     * Parses one rule per line. UrlFilter results go to the type's matcher, HideFilter results go
     * to its engine, and anything else, including null, is dropped.
     */
    private void loadTextRules(AdBlockerHelper.RuleType type, InputStream input) throws IOException, InterruptedException {
        BufferedReader reader = null;
        Filter filter;
        String line;
        boolean isInterrupted = false;
        try {
            reader = new BufferedReader(new InputStreamReader(input));
            while (true) {
                // The interrupt flag is checked before each line. The loop exits with the flag
                // saved so the reader is closed before InterruptedException is thrown.
                isInterrupted = Thread.currentThread().isInterrupted();
                if (isInterrupted)
                    break;
                line = reader.readLine();
                if (line == null)
                    break;
                filter = FilterParser.getInstanceFor(type).parse(line);
                if (filter instanceof UrlFilter) {
                    MatcherFactory.getInstanceFor(type).getMatcher().add(filter);
                } else if (filter instanceof HideFilter) {
                    FilterEngine.getInstanceFor(type).addFilter(filter);
                }
            }
        } finally {
            ContentWriter.closeQuietly(reader);
        }
        if (isInterrupted) {
            throw new InterruptedException();
        }
    }

    /**
     * The caller must already have positioned in on an entry with getNextEntry. Only out is closed
     * here; the zip stream stays open for the caller.
     */
    private void unzip(File out, ZipInputStream in) {
        FileOutputStream fout = null;
        byte[] buff = null;
        long timeStart, timeCost;

        timeStart = System.currentTimeMillis();
        try {
            int readSize;
            fout = new FileOutputStream(out);
            buff = new byte[BUFFER_SIZE];
            // Copies the current zip entry only; read returns -1 at the entry's end. An I/O error
            // leaves a partial file and is rethrown unchecked.
            readSize = in.read(buff, 0, buff.length);
            while (readSize != -1) {
                fout.write(buff, 0 ,readSize);
                readSize = in.read(buff, 0, buff.length);
            }

        } catch (FileNotFoundException excepts) {
            excepts.printStackTrace();
            throw new RuntimeException(excepts);
        } catch (IOException excepts) {
            excepts.printStackTrace();
            throw new RuntimeException(excepts);
        } finally {
            ContentWriter.closeQuietly(fout);
        }
        timeCost = (System.currentTimeMillis() - timeStart);
        DebugLog.logShow(TAG, "unzip spent: " + timeCost + " ms");
    }

    /**
     * Chunk size used by unzip.
     */
    private static final int BUFFER_SIZE = 8192;
    /**
     * Copies in to out, passing the first 16 bytes through unchanged and Base64-decoding the rest
     * one read chunk at a time with default flags. Any exception closes both files and is rethrown
     * unchecked.
     */
    private void decodeCopy(File in, File out) {
        FileInputStream fin = null;
        FileOutputStream fout = null;
        try {
            fin = new FileInputStream(in);
            fout = new FileOutputStream(out);
            byte[] buff = new byte[1024];

            // A header shorter than 16 bytes is copied as far as it goes, and decoding starts
            // right after it.
            int readSize = fin.read(buff, 0 , 16);
            if (readSize > 0) {
                fout.write(buff, 0, readSize);
            }
            readSize = fin.read(buff);
            while (readSize > 0) {
                byte[] decoded = Base64.decode(buff, 0, readSize, 0);
                // Only the bytes read are decoded, so a full 1024-byte chunk
                // writes 768 bytes.
                fout.write(decoded, 0, decoded.length);
                readSize = fin.read(buff);
            }

        } catch (Exception excepts){
            excepts.printStackTrace();
            throw new RuntimeException(excepts);
        } finally {
            ContentWriter.closeQuietly(fin);
            ContentWriter.closeQuietly(fout);
        }
    }

    /**
     * Pipeline: unzip the current entry to adblock_binary_enc.cache, decode it to
     * adblock_binary.cache, map that file read-only, check the magic and version, then deserialize
     * filters until the buffer is used up. A null or non-zip stream, such as a zip without file
     * entries, logs and returns with no rules added.
     */
    private void loadBinaryRules(AdBlockerHelper.RuleType type, InputStream input) throws InterruptedException {
        MappedByteBuffer buffer;
        Filter filter;
        FileChannel channel = null;
        String version;
        File cacheFile;
        File decodedFile;
        int magic;
        boolean interrupted = false;
        Closeable closeable = null;
        try {
            // Both cache files sit under the app cache dir at fixed names, so each load overwrites
            // the files from the previous one.
            cacheFile = new File(context.getCacheDir(), "adblock_binary_enc.cache");
            if (input instanceof ZipInputStream) {
                unzip(cacheFile, (ZipInputStream)input);
            } else {
                DebugLog.log(TAG, "not zip file, load fails");
                return;
            }

            decodedFile = new File(context.getCacheDir(), "adblock_binary.cache");
            decodeCopy(cacheFile, decodedFile);
            channel = new FileInputStream(decodedFile).getChannel();
            // Only the channel is closed in finally; closeable stays null if a step before this
            // one fails.
            closeable = channel;
            buffer = channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size());
            magic = BinaryRuleReader.readMagic(buffer);
            // expected header magic of the binary rule list
            if (magic != 1633968690) {
                DebugLog.log(TAG, "magic error " + magic);
                return;
            }
            // This version is only logged. The version recorded in loadedVersions comes from the
            // rule file's own four-byte header in loadRules.
            version = BinaryRuleReader.readVersion(buffer);
            DebugLog.logShow(TAG, "rule list version " + version);
            // The interrupt flag is saved in the loop condition and thrown only after the channel
            // is closed; other exceptions are printed and rethrown.
            while (!(interrupted = Thread.currentThread().isInterrupted()) && buffer.remaining() > 0) {
                filter = FilterParser.getInstanceFor(type).deserialize(buffer);
                if (filter instanceof UrlFilter) {
                    MatcherFactory.getInstanceFor(type).getMatcher().add(filter);
                } else if (filter instanceof HideFilter) {
                    FilterEngine.getInstanceFor(type).addFilter(filter);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }finally {
            ContentWriter.closeQuietly(closeable);
        }
        if (interrupted) {
            throw new InterruptedException();
        }
    }

    /**
     * load rules for type from file storage
     */
    private void loadRules(AdBlockerHelper.RuleType type) throws IOException, InterruptedException {
        DebugLog.logShow(TAG, "load rules for type:" + type);
        long timeBegin = System.currentTimeMillis();

        // Works in two passes: the first pass only decides whether anything changed, and the
        // second clears the type and reparses every listed file.
        String[] fileNames = filesOf(type);
        if (fileNames == null) {
            throw new InvalidParameterException("Can't load rules for type:" + type);
        }
        // files changed signal
        boolean isFilesChanged = false;
        // The first pass stops at the first difference. Empty names, such as the FAKE entry, are
        // skipped.
        for (int i = 0; i < fileNames.length; i++) {
            String fileName = fileNames[i];
            if (TextUtils.isEmpty(fileName)) {
                continue;
            }
            File file = new File(context.getFilesDir(), fileName);
            /* when local rule file is missing, unload rules for this type */
            if ("adblock_rule_local.zip".equals(fileName)) {
                if (!file.exists()) {
                    DebugLog.log(TAG, "local rule file doesn't exist");
                    unloadRules(type);
                    return;
                }
            }
            /* check if file exist and version changed, in this case, we should reload */
            if (file.exists() && file.length() > 4) {
                FileInputStream fin = null;
                String curPrevious, newPrevious;

                try {
                    fin = new FileInputStream(file);
                    byte[] header = new byte[4];
                    Validate.assertTrue(fin.read(header) == header.length, "header missing");
                    newPrevious = String.format("%d.%d.%d.%d", header[0], header[1], header[2], header[3]);
                    curPrevious = getVersion(type, fileName);
                    if (curPrevious == null || !newPrevious.equals(curPrevious)) {
                        isFilesChanged = true;
                        DebugLog.log(TAG, "fileName:" + fileName + " not be loaded or changed, need to load this " + fileName);
                        break;
                    }
                } catch (Exception e) {
                    // If the header can't be read, the file counts as changed only when a version
                    // for it was recorded.
                    curPrevious = getVersion(type, fileName);
                    if (curPrevious != null) {
                        isFilesChanged = true;
                        break;
                    }
                } finally {
                    // If opening the file failed, fin is null; the resulting NullPointerException
                    // is caught and printed here.
                    try {
                        fin.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // A file that is missing or too short counts as changed only when it was loaded
                // before, meaning it has since been removed.
                if (getVersion(type, fileName) != null) {
                    isFilesChanged = true;
                    break;
                }
            }
        }
        // No differences means the rules already loaded stay in place untouched.
        if (!isFilesChanged) {
            DebugLog.logShow(TAG, "Files no changes, skip load rule:" + type);
            return;
        }
        /* files changed, we should reset rules */
        unloadRules(type);
        /* reload rules from files */
        for (int i = 0; i < fileNames.length; i++) {
            // Reparses every listed file after the type was cleared, so unchanged files are loaded
            // again too.
            String fileName = fileNames[i];
            if (TextUtils.isEmpty(fileName)) {
                continue;
            }
            FileInputStream fin = null;
            ZipInputStream zipIn = null;
            ZipEntry zipEntry;

            try {
                File file = new File(context.getFilesDir(), fileName);
                if (file.exists() && file.length() > 4) {
                    DebugLog.logShow(TAG, "begin load rule file " + fileName);
                    // Each rule file is a four-byte version header followed by zip data. The
                    // stream is already past the header when ZipInputStream wraps it.
                    fin = new FileInputStream(file);
                    byte[] header = new byte[4];
                    Validate.assertTrue(fin.read(header) == header.length, "header missing");
                    String version = String.format("%d.%d.%d.%d", header[0], header[1], header[2], header[3]);
                    // load rules
                    zipIn = new ZipInputStream(fin);
                    InputStream contentStream = null;
                    // The first non-directory entry is used and any later entries are ignored.
                    // contentStream stays null when the zip has no file entry.
                    zipEntry = zipIn.getNextEntry();
                    while (zipEntry != null) {
                        if (DebugLog.debugEnabled) {
                            DebugLog.log(TAG, zipEntry.getName());
                        }
                        if (!zipEntry.isDirectory()) {
                            contentStream = zipIn;
                            break;
                        }
                        zipEntry = zipIn.getNextEntry();
                    }
                    // A first version byte above 1 selects the binary format, for example 2.x.x.x;
                    // 1.x.x.x, 0.x.x.x and negative bytes use the text format. With no file entry,
                    // the binary path returns quietly, while the text path throws on the null
                    // stream.
                    if (header[0] > 1) {
                        loadBinaryRules(type, contentStream);
                    } else {
                        loadTextRules(type, contentStream);
                    }
                    DebugLog.logShow(TAG, "end load rule file " + fileName);
                    // The version is recorded only after the file parsed without an exception. An
                    // exception skips the remaining files and reaches handleLoad as a failure.
                    putVersion(type, fileName, version);
                } else {
                    // A missing file is only logged, and the remaining files are still loaded.
                    DebugLog.log(TAG, "Missing adblock file: " + file.getName());
                }
            } finally {
                ContentWriter.closeQuietly(zipIn);
                ContentWriter.closeQuietly(fin);
            }
        }
        DebugLog.logShow(TAG, "Load rule" + type + " spent: " + (System.currentTimeMillis() - timeBegin) + " ms");
    }

    /**
     * For each named file, deletes it from the files dir and clears the MCC preference when it is
     * the MCC file. It then asks the updater to delete its copy for the file's type, which
     * typeOfFileName gives as null for names outside the single-file types.
     */
    private void resetRuleFiles(AdBlockerHelper.RuleType type) {
        DebugLog.logShow(TAG, "resetRuleFiles " + type);
        String[] fileNames = filesOf(type);
        for (int i = 0; i < fileNames.length; i++) {
            String fileName = fileNames[i];
            if (TextUtils.isEmpty(fileName)) {
                continue;
            }
            File file = new File(context.getFilesDir(), fileName);
            if (fileName.equals("adblock_rule_mcc.zip")) {
                saveMccPref("");
            }
            if (file.exists()) {
                file.delete();
            }
            AdBlockerHelper.RuleType fileType = typeOfFileName(fileName);
            if (type != null) {
                ruleUpdater.deleteRuleFile(fileType);
            }
        }
    }

    /**
     * Posts MSG_LOAD with the type's ordinal in arg1 and a per-request callback in obj, so handler
     * must already exist. The outer callback hears only about the type still selected when the
     * load finishes, so results for a type switched away from are dropped.
     */
    private void requestLoad(AdBlockerHelper.RuleType type) {
        DebugLog.logShow(TAG, "load rule:" + type);
        LoadCallback callback = new LoadCallback() {
            @Override
            public void onLoaded(AdBlockerHelper.RuleType type) {
                DebugLog.logShow(TAG, "load filter completed for type:" + type);
                if (LoadAdFilterTask.this.callback != null && AdBlockerHelper.getRuleType() == type) {
                    LoadAdFilterTask.this.callback.onLoaded(type);
                }
            }

            @Override
            public void onLoadFailed(AdBlockerHelper.RuleType type, String reason) {
                DebugLog.log(TAG, "load filter error for type:" + type + " will use local rule");
                // A failed FULL load deletes the FULL files, clears the type and queues another
                // FULL load. With the files gone and no versions recorded, that second load finds
                // no changes and reports the type as loaded.
                if (AdBlockerHelper.RuleType.TYPE_FULL == type) {
                    /* use local rule */
                    fallbackReload(type);
                } else if (AdBlockerHelper.RuleType.TYPE_LOCAL == type) {
                    DebugLog.log(TAG, "Fatal error, local rule would not fail to load");
                } else {
                    DebugLog.log(TAG, "rule:" + type + " not allow to load");
                }
                if (LoadAdFilterTask.this.callback != null && AdBlockerHelper.getRuleType() == type) {
                    LoadAdFilterTask.this.callback.onLoadFailed(type, reason);
                }
            }
        };
        handler.obtainMessage(MSG_LOAD, type.ordinal(), 0, callback).sendToTarget();
    }

    /**
     * The order matters: deleting the files and forgetting the versions before requesting the load
     * lets the queued load see the cleared state.
     */
    private void fallbackReload(AdBlockerHelper.RuleType type) {
        resetRuleFiles(type);
        unloadRules(type);
        requestLoad(type);
    }

    /**
     * The message is queued behind any earlier ones on the loader thread, so a pending MCC reset
     * runs first.
     */
    private void startUpdate() {
        DebugLog.logShow(TAG, "startUpdate");
        handler.sendEmptyMessage(MSG_START_UPDATE);
    }

    /**
     * An empty file name, as for FAKE and FULL, returns true with nothing written and no reload.
     * Otherwise the method waits for the handler, writes the stream over the private file under
     * the instance monitor, and then requests a load of the selected type even if writing failed.
     */
    private boolean updateRuleFile(AdBlockerHelper.RuleType type, InputStream stream) {
        DebugLog.logShow(TAG, "updateRuleFile for rule:" + type);
        boolean isUpdateSuccess = false;
        /* fake rule type should ignored */
        String fileName = fileNameOf(type);
        if (fileName.isEmpty()) {
            DebugLog.log(TAG, "RuleType:" + type + " not allow to update rule file");
            /* pretend that rule update success */
            return true;
        }
        awaitReady();
        synchronized (LoadAdFilterTask.this) {
            DebugLog.logShow(TAG, "Inner updateRuleFile for rule:" + type);
            FileOutputStream out = null;
            try {
                out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                byte[] buffer = new byte[1024];
                int read = 0;
                // Copies until read returns -1. A read of 0 bytes would also end the copy.
                while ((read = stream.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
                // Closed before saving the MCC preference, so a failed close skips the preference.
                // closeQuietly below covers the exception path.
                out.close();
                /*add latest mcc info for checking */
                if (fileName.equals("adblock_rule_mcc.zip")) {
                    saveMccPref(mccCode);
                }
                isUpdateSuccess = true;
            }catch (Exception excepts) {
                excepts.printStackTrace();
            } finally {
                ContentWriter.closeQuietly(out);
            }
        }
        requestLoad(AdBlockerHelper.getRuleType());
        return isUpdateSuccess;
    }

    /**
     * needUpdate false returns false without reading the response or writing anything. Errors
     * reported by the downloader are ignored.
     */
    private AdblockFileDownloader.DownloadCallback downloadCallback = new AdblockFileDownloader.DownloadCallback() {
        @Override
        public boolean onRuleLoaded(AdBlockerHelper.RuleType type, boolean needUpdate, InputStream response) {
            if (needUpdate) {
                return updateRuleFile(type, response);
            }
            return false;
        }

        @Override
        public void onError(AdBlockerHelper.RuleType type, int ret) {
            // do nothing
        }
    };

    /**
     * The existence of the local rule file is the only test. If it is absent, UPDATE_MODE_EMERGECY
     * is chosen.
     */
    public static AdblockFileUpdateTask.UpdateMode updateModeOf(Context context) {
        if ((new File(context.getFilesDir(), "adblock_rule_local.zip")).exists()) {
            /* if local rule file exists */
            return AdblockFileUpdateTask.UpdateMode.UPDATE_MODE_NORMAL;
        }
        return AdblockFileUpdateTask.UpdateMode.UPDATE_MODE_EMERGECY;
    }

    /**
     * Null until LoadThread runs and assigns it. Messages posted to it run one at a time on the
     * loader thread.
     */
    public Handler handler;
    /**
     * For MSG_LOAD and MSG_RESET_RULES, arg1 carries a RuleType ordinal.
     */
    private static final int MSG_LOAD   = 1;
    private static final int MSG_RESET_RULES   = 2;
    private static final int MSG_START_UPDATE   = 3;

    /**
     * Blocks the caller until the handler exists. It then queues, in order, a possible MCC reset,
     * the update start and a load of the selected type, so they run in that order on the loader
     * thread.
     */
    public void startLoad(LoadCallback callback) {
        DebugLog.logShow(TAG, "start");
        this.callback = callback;
        /* block until the handler thread is ready */
        awaitReady();
        checkMccChanged();

        AdBlockerHelper.RuleType ruleType = AdBlockerHelper.getRuleType();

        startUpdate();
        requestLoad(ruleType);
    }

    class LoadThread extends Thread {
        @Override
        public void run() {
            // Looper.prepare must come before creating the Handler, so the no-argument Handler
            // binds to this thread's looper. signalReady runs only after handler is assigned, and
            // loop then processes messages on this thread.
            Looper.prepare();
            handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case MSG_LOAD:
                            // The ordinal in arg1 is turned back into a type; obj holds the
                            // per-request callback from requestLoad.
                            handleLoad((LoadCallback)msg.obj, AdBlockerHelper.RuleType.values()[msg.arg1]);
                            break;
                        case MSG_RESET_RULES:
                            resetRuleFiles(AdBlockerHelper.RuleType.values()[msg.arg1]);
                            break;
                        case MSG_START_UPDATE:
                            // update rules
                            AdBlockerHelper.RuleType type = AdBlockerHelper.getRuleType();
                            String[] fileNames = filesOf(type);
                            for (int i = 0; i < fileNames.length; i++) {
                                String fileName = fileNames[i];
                                if (TextUtils.isEmpty(fileName)) continue;
                                for (AdBlockerHelper.RuleType each : AdBlockerHelper.RuleType.values()) {
                                    if (fileName.equals(fileNameOf(each))) {
                                        ruleUpdater.addRuleType(each);
                                    }
                                }
                            }
                            ruleUpdater.start(updateModeOf(context));
                            break;
                    }
                }
            };
            signalReady();
            Looper.loop();
        }
    }

    /**
     * Both methods are called on the loader thread, from handleLoad or from the per-request
     * callbacks of requestLoad.
     */
    public interface LoadCallback {
        public void onLoaded(AdBlockerHelper.RuleType laodedType);

        public void onLoadFailed(AdBlockerHelper.RuleType type, String reason);
    }
}
