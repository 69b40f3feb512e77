/*
 * Reads and writes per-URL data (title, favicon, visit count) in the BrowserProvider2 history
 * table through a ContentResolver. loadIcon and loadTitle wrap their arguments in a UrlRequest and
 * run a LoadUrlTask on DatabaseManager.serialExecutor. The task's background step calls
 * runOperation, which dispatches on the request's type code to the blocking methods. onPostExecute
 * then hands the filled UrlResult to applyResult, which calls the matching IUrlReceiver callback.
 * Every lookup matches rows through buildUrlSelection, so one URL also finds its scheme-less,
 * www-less and trailing-slash forms.
 */
package com.galvano.browser.model.impl;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteMisuseException;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.galvano.browser.android.provider.BrowserProvider2;
import com.galvano.browser.model.IHistory;
import com.galvano.browser.model.IURL;
import com.galvano.browser.model.impl.manager.DatabaseManager;
import com.galvano.browser.utils.BrowserLogger;
import com.galvano.browser.utils.CursorUtils;
import com.galvano.browser.utils.UrlUtils2;

import java.io.ByteArrayOutputStream;
import java.util.List;

public class KURLImpl implements IURL {

    /**
     * Carries one operation to the background step; type selects the branch in runOperation and
     * applyResult, and only the fields that branch reads need to be set.
     */
    protected class UrlRequest {
        int type;
        Object token;
        IUrlReceiver receiver;

        String title;
        String url;

        String faviconUrl;
        Bitmap icon;

        String extra;
        int visits;
        boolean bookmarked;
        long time;
    }

    /**
     * Created in runInBackground with type, receiver and token copied from the request;
     * runOperation then fills success or visitCount, depending on type.
     */
    protected class UrlResult {
        int type;
        Object token;
        IUrlReceiver receiver;

        List<IHistory.HistoryEntry> history;
        int visitCount;
        boolean success;
    }

    protected Context context;
    protected ContentResolver resolver;

    /**
     * The resolver is fetched once here, and every query, insert and update in this class goes
     * through it.
     */
    public KURLImpl(Context context) {
        this.context = context;
        this.resolver = this.context.getContentResolver();
    }

    private static String appendUrlVariants(String column, String url) {

        String result = " OR " + column + "=" + DatabaseUtils.sqlEscapeString(url);

        if (!url.startsWith("http://") && !url.startsWith("https://")) {

            result += " OR " + column + "=" + DatabaseUtils.sqlEscapeString("http://" + url);
        }

        if (url.startsWith("http://")) {

            result += " OR " + column + "=" + DatabaseUtils.sqlEscapeString(url.substring(7));

            if (url.startsWith("http://www.")) {

                result += " OR " + column + "=" +
                        DatabaseUtils.sqlEscapeString("http://" + url.substring(11));
                result += " OR " + column + "=" +
                        DatabaseUtils.sqlEscapeString(url.substring(11));
            }
        }

        if (url.startsWith("https://")) {

            result += " OR " + column + "=" + DatabaseUtils.sqlEscapeString(url.substring(8));

            if (url.startsWith("https://www.")) {

                result += " OR " + column + "=" +
                        DatabaseUtils.sqlEscapeString("https://" + url.substring(12));
                result += " OR " + column + "=" +
                        DatabaseUtils.sqlEscapeString(url.substring(12));
            }
        }

        return result;
    }

    public static String buildUrlSelection(String columnName, String url) {
        url = url.trim();
        String result = "(" + columnName + "=" + DatabaseUtils.sqlEscapeString(url);

        if (!url.startsWith("http://") && !url.startsWith("https://")) {

            result += " OR " + columnName + "=" + DatabaseUtils.sqlEscapeString("http://" + url);
            result += " OR " + columnName + "=" + DatabaseUtils.sqlEscapeString("https://" + url);
        }

        if (url.startsWith("http://")) {

            result += " OR " + columnName + "=" + DatabaseUtils.sqlEscapeString(url.substring(7));

            if (url.startsWith("http://www.")) {

                result += " OR " + columnName + "=" +
                        DatabaseUtils.sqlEscapeString("http://" + url.substring(11));
                result += " OR " + columnName + "=" +
                        DatabaseUtils.sqlEscapeString(url.substring(11));
            }
        }

        if (url.startsWith("https://")) {

            result += " OR " + columnName + "=" + DatabaseUtils.sqlEscapeString(url.substring(8));

            if (url.startsWith("https://www.")) {

                result += " OR " + columnName + "=" +
                        DatabaseUtils.sqlEscapeString("https://" + url.substring(12));
                result += " OR " + columnName + "=" +
                        DatabaseUtils.sqlEscapeString(url.substring(12));
            }
        }

        // check url ends with '/'
        if (url.endsWith("/")) {
            // Exactly one slash form is added, so a URL and its slash twin match each other from
            // either side.
            result += appendUrlVariants(columnName, url.substring(0, url.length() - 1));
        } else {
            result += appendUrlVariants(columnName, url + "/");
        }

        result += ")";

        BrowserLogger.debug("KURLImpl", result);

        return result;
    }

    /**
     * Runs on the background thread and returns false only for an unknown type, in which case
     * result keeps its defaults (success false, visitCount 0). Type 0 leaves result untouched
     * because recordVisit returns nothing.
     */
    protected boolean runOperation(UrlRequest request, UrlResult result) {
        boolean success = true;

        switch (request.type) {
            case 2: // update title
                result.success = updateTitle(request.title, request.url);
                break;
            case 3: // visit count
                result.visitCount = getVisitCount(request.url);
                break;
            case 0: // record visit
                recordVisit(request.title, request.url, request.time);
                break;
            case 1: // update icon
                result.success = updateIcon(request.title, request.url, request.icon);
                break;
            default:
                success = false;
        }

        return success;
    }

    /**
     * Called from onPostExecute, so receiver callbacks run on the main thread where AsyncTask
     * delivers results. receiver must be non-null; deliverResult checks that before calling.
     */
    protected boolean applyResult(UrlResult result) {
        boolean success = true;

        switch (result.type) {
            case 2: // update title
                result.receiver.onTitleUpdated(result.token);
                break;
            case 0: // record visit
                result.receiver.onVisitRecorded(result.token);
                break;
            case 1: // update icon
                result.receiver.onIconUpdated(result.token, result.success);
                break;
            case 3: // visit count
                result.receiver.onVisitCount(result.token, result.visitCount);
                break;
            default:
                success = false;
        }

        return success;
    }

    public boolean updateIcon(String title, String url, Bitmap icon) {
        BrowserLogger.debug("KURLImpl", "updateIcon:" + title + url);

        // A null icon, a null or blank url, or a url of 50000 characters or more returns false
        // without touching the database.
        if (icon == null || url == null || url.trim().length() == 0 || url.length() >= 50000)
            return false;

        url = UrlUtils2.normalize(url);

        Cursor cursor = null;
        try {
            // Returns true whenever neither caught exception is thrown, including when no row
            // matches or every matching row already has a favicon.
            cursor = writeFavicon(url, icon);
        } catch (IllegalStateException e) {
            BrowserLogger.error("KURLImpl", "db error");
            e.printStackTrace();
            return false;
        } catch (SQLiteMisuseException ex) {
            BrowserLogger.error("KURLImpl", "SQlite misuse " + ex.toString());
            ex.printStackTrace();
            return false;
        } finally {
            CursorUtils.closeQuietly(cursor);
        }

        return true;
    }

    private Cursor writeFavicon(String url, Bitmap icon) {
        // The favicon is null condition means an icon already stored for a URL is never
        // overwritten; the bitmap is still compressed to PNG bytes even if no row ends up updated.
        String selection = buildUrlSelection("url", url) + " AND favicon is null";
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        icon.compress(Bitmap.CompressFormat.PNG, 100, os);
        ContentValues values = new ContentValues();
        values.put("favicon", os.toByteArray());
        resolver.update(BrowserProvider2.HISTORY_URI, values, selection, null);
        return null;
    }

    /**
     * Each instance handles one request; AsyncTask allows only one execution per instance, which
     * is why loadIcon and loadTitle create a new task on every call.
     */
    protected class LoadUrlTask extends AsyncTask<UrlRequest, Void, UrlResult> {

        @Override
        protected UrlResult doInBackground(UrlRequest... params) {
            return runInBackground(params);
        }

        @Override
        protected void onPostExecute(UrlResult urlResult) {
            deliverResult(urlResult);
        }

        protected void deliverResult(UrlResult result) {
            if (result != null && result.receiver != null) {
                applyResult(result);
            }
        }

        /**
         * Only params[0] is processed; an empty array yields null, which deliverResult ignores, so
         * no callback fires.
         */
        protected UrlResult runInBackground(UrlRequest... params) {
            if (params.length <= 0)
                return null;

            UrlResult result = new UrlResult();
            result.type = params[0].type;
            result.receiver = params[0].receiver;
            result.token = params[0].token;
            runOperation(params[0], result);

            return result;
        }
    }

    @Override
    public void loadIcon(String title, String url, Bitmap icon, IUrlReceiver receiver,
                         Object token) {
        UrlRequest request = new UrlRequest();
        request.receiver = receiver;
        request.token = token;
        request.url = url;
        request.title = title;
        request.icon = icon;
        request.type = 1;
        new LoadUrlTask()
                .executeOnExecutor(DatabaseManager.serialExecutor, request);
    }

    private boolean saveTitle(String url, String title) {
        // Same guards as updateIcon plus TextUtils.isEmpty(title), so null or empty titles never
        // reach the database. IllegalStateException and SQLiteException become false; other
        // runtime exceptions from upsertHistory propagate to the caller.
        if (TextUtils.isEmpty(title) || url == null || url.trim().length() == 0 ||
                url.length() >= 50000) {
            return false;
        }
        url = UrlUtils2.normalize(url);
        Cursor cursor = null;
        try {
            cursor = upsertHistory(url, title);
        } catch (IllegalStateException e) {
            BrowserLogger.errorWithException("KURLImpl", e, "onReceived title");
            // Ignore
            return false;
        } catch (SQLiteException e) {
            BrowserLogger.errorWithException("KURLImpl", e, "caught SQLiteException" + e);
            return false;
        } finally {
            CursorUtils.closeQuietly(cursor);
        }
        return true;
    }

    /**
     * Selects non-bookmark rows for any url variant. With no such row, a row is inserted with
     * bookmark 0 and visits 0. Otherwise those rows whose title is null or differs get the new
     * title. The caller closes the returned cursor.
     */
    private Cursor upsertHistory(String url, String title) {
        String urlSelection = buildUrlSelection("url", url) + " AND bookmark = 0";
        String selection = urlSelection
                + " AND (title IS NULL OR title!=" + DatabaseUtils.sqlEscapeString
                (title) + ")";
        // The query uses urlSelection without the title test, so a row whose title already matches
        // still counts as found and prevents a duplicate insert; the update then touches only rows
        // whose title differs.
        Cursor cursor = resolver.query(BrowserProvider2.HISTORY_URI,
                BrowserProvider2.HISTORY_PROJECTION, urlSelection, null, null);
        try {
            if (cursor.getCount() <= 0) {
                ContentValues values = new ContentValues();
                values.put("title", title);
                values.put("url", url);
                values.put("bookmark", 0);
                values.put("visits", 0);
                resolver.insert(BrowserProvider2.HISTORY_URI, values);
            } else {
                ContentValues values = new ContentValues();
                values.put("title", title);
                resolver.update(BrowserProvider2.HISTORY_URI, values, selection, null);
            }
        } catch (RuntimeException e) {
            // Closes the cursor only on failure; on success the caller owns it and closes it in
            // saveTitle's finally block.
            CursorUtils.closeQuietly(cursor);
            throw e;
        }
        return cursor;
    }

    public boolean updateTitle(String title, String url) {
        BrowserLogger.debug("KURLImpl", "updateTitle:" + title + url);

        // The argument order flips here: updateTitle takes (title, url) but saveTitle takes (url,
        // title).
        return saveTitle(url, title);
    }

    @Override
    public void loadTitle(String title, String url, IUrlReceiver receiver, Object token) {
        UrlRequest request = new UrlRequest();
        request.receiver = receiver;
        request.token = token;
        request.url = url;
        request.title = title;
        request.type = 2;
        new LoadUrlTask()
                .executeOnExecutor(DatabaseManager.serialExecutor, request);
    }

    public int getVisitCount(String url) {
        if (TextUtils.isEmpty(url)) {
            return 0;
        }
        Cursor cursor = null;
        int count = 0;
        try {
            url = UrlUtils2.normalize(url);
            String selection = buildUrlSelection("url", url);
            cursor = resolver.query(BrowserProvider2.HISTORY_URI,
                    BrowserProvider2.HISTORY_PROJECTION, selection, null, null);
            // column 2 of the projection holds the visit count
            while (cursor.moveToNext()) {
                count += cursor.getInt(2);
            }
            return count;
        } catch (Exception ex) {
            return 0;
        } finally {
            CursorUtils.closeQuietly(cursor);
        }
    }

    public void recordVisit(String title, String url, long time) {
        // visits are not recorded here
    }

}
