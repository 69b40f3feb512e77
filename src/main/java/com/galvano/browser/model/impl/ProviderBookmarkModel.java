/*
 * Keeps a tree of BookmarkNode objects in step with rows of the app's bookmark content provider,
 * and imports bookmarks from other browsers' providers or from a file. Most public operations do
 * their provider queries, inserts, updates or deletes in a runnable posted with TaskExecutor code
 * 1. That runnable then posts a second one with code 0, which hands the outcome to every
 * registered listener. Operations that succeed also edit the nodes in place, setting ids and
 * moving them between parents' children lists. Order inside a folder lives in the "postion"
 * column: new rows go one STEP below the folder's smallest position, a node moved between two
 * siblings takes the midpoint of their gap, and a folder is renumbered when no gap is left.
 */
package com.galvano.browser.model.impl;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;

import com.galvano.browser.log.DebugLog;
import com.galvano.browser.EngineController;
import com.galvano.browser.android.provider.BrowserProvider2;
import com.galvano.browser.model.IBookmark;
import com.galvano.browser.task.TaskExecutor;
import com.galvano.browser.utils.BrowserLogger;
import com.galvano.browser.utils.CursorUtils;
import com.galvano.browser.utils.UrlUtils2;
import com.galvano.toolkit.BookmarkProvider;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * ProviderBookmarkModel
 * <p>Wrap {@link com.galvano.browser.android.provider.BrowserProvider2} and exposes its capabilities
 *
 */
public class ProviderBookmarkModel implements IBookmark {
    /**
     * Taken from the context passed to the constructor and used for every provider call in this
     * class.
     */
    private ContentResolver resolver;
    /**
     * Registered listeners. They are added, removed and iterated only inside runnables posted with
     * code 0, never directly on the caller's thread.
     */
    private List<IBookmarkActionListener> listeners = new ArrayList<>();
    /**
     * Free-form key/value store behind setProperty and getProperty. It is not synchronized and is
     * touched on the caller's thread.
     */
    private Map<String, Object> extras = new HashMap<>();

    public ProviderBookmarkModel(Context context) {
        resolver = context.getContentResolver();
    }

    /**
     * Posts with TaskExecutor code 0. Every listener notification and every change to the
     * listeners list goes through this method.
     */
    private void runOnUi(Runnable runnable) {
        TaskExecutor.post(0, runnable);
    }

    /**
     * Posts with TaskExecutor code 1. All provider work started by the public operations goes
     * through this method, so those operations return without waiting for it.
     */
    private void runInBackground(Runnable runnable) {
        TaskExecutor.post(1, runnable);
    }

    /**
     * Answers whether a bookmark-type row with the node's normalized URL exists. Any failure is
     * swallowed and reads as false, including a query that yields no cursor and so throws at
     * getCount.
     */
    private boolean existsByUrl(final BookmarkNode node) {
        // A node with no URL cannot match a row, so no query is made.
        if (TextUtils.isEmpty(node.url)) return false;

        boolean isExist = false;
        Cursor cursor = null;
        try {
            StringBuilder where = new StringBuilder();
            where.append("bookmark").append("=1")
                    .append(" AND ").append("type").append("=?")
                    .append(" AND ").append("url").append("=?");

            String[] projection = {
                    "_id"
            };

            // The URL goes through UrlUtils2.normalizeUrl so it matches the form that every insert
            // in this class stores.
            cursor = resolver.query(BrowserProvider2.BOOKMARKS_URI, projection, where.toString(),
                    new String[]{Integer.toString(BookmarkNode.TYPE_BOOKMARK), UrlUtils2.normalizeUrl(node.url)}, null);
            if(cursor.getCount() > 0) {
                isExist = true;
            }
        } catch (Exception e) {
        } finally {
            // Runs on every path, including when the query threw.
            CursorUtils.closeQuietly(cursor);
        }
        return isExist;
    }

    /**
     * Only looks up whether the node's URL is already bookmarked; no row is written. The answer
     * reaches listeners as onNodeSelected(node, exists). Invalid nodes are dropped silently with
     * no callback.
     */
    @Override
    public void addNode(final BookmarkNode node) {
        if (!isValid(node)) return;

        Runnable r = new Runnable() {
            @Override
            public void run() {
                // The provider lookup runs on the code-1 task. The result is captured as final so
                // the code-0 runnable can read it.
                final boolean isExist = existsByUrl(node);
                runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        for (IBookmarkActionListener listener : listeners) {
                            listener.onNodeSelected(node, isExist);
                        }
                    }
                });
            }
        };
        runInBackground(r);
    }

    /**
     * Deletes the node's row by its id and reports the number of deleted rows to each listener
     * through onNodeAddedAt. A failing delete is swallowed and reported as 0.
     */
    @Override
    public void removeNode(final BookmarkNode node) {
        if (!isValid(node)) return;

        Runnable r = new Runnable() {
            @Override
            public void run() {
                // Stays 0 when the delete throws, so the count sent to listeners is still defined.
                int deleted = 0;
                try {
                    Uri uri = ContentUris.withAppendedId(BrowserProvider2.BOOKMARKS_URI, node.id);
                    deleted += resolver.delete(uri, null, null);
                } catch (Exception ignore) {
                }

                final int result = deleted;
                runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        for (IBookmarkActionListener listener : listeners) {
                            listener.onNodeAddedAt(node, result);
                        }
                    }
                });
            }
        };
        runInBackground(r);
    }

    /**
     * Starts an import on a background task and returns at once. The return value is false on
     * every path; the inserted-row count is delivered only through onNodeMoved(target, folder,
     * source, count). Both target and folder must pass isValid, or nothing happens and no listener
     * is called.
     */
    @Override
    public boolean importFrom(final String importFilePath, final BookmarkNode target, final BookmarkNode folder, final BookmarkSource source, final Context ctx) {
        if (isValid(target) && isValid(folder)) {

            // Captured before posting, so the logged duration also covers the time spent waiting
            // in the queue and the time until the listener runnable runs.
            final long startTime = System.currentTimeMillis();
            runInBackground(new Runnable() {
                @Override
                public void run() {
                    Thread thread = Thread.currentThread();
                    final int prevPriority = thread.getPriority();
                    // Lowers the worker thread's priority for the length of the import; the
                    // earlier value is put back after the results are posted.
                    thread.setPriority(Thread.MIN_PRIORITY);

                    // This check runs on the background thread and outside the try below. A folder
                    // of another type therefore ends the runnable with this exception, and no
                    // listener callback is posted.
                    if (folder.type != BookmarkNode.TYPE_FOLDER)
                        throw new RuntimeException("node type is invalide!");

                    // Exceptions from doImport, including NoSuchFieldException when a source
                    // provider lacks expected columns, are printed and leave the count at 0.
                    int importCount = 0;
                    try {
                        importCount = doImport(importFilePath, target, folder, source, ctx);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    final int result = importCount;
                    runOnUi(new Runnable() {
                        @Override
                        public void run() {
                            for (IBookmarkActionListener listener : listeners) {
                                listener.onNodeMoved(target, folder, source, result);
                            }

                            long now = System.currentTimeMillis();
                            long used = now - startTime;
                            BrowserLogger.debug("Import bookmark: ", "import :" + result + " Records time used: " + used);
                        }
                    });
                    thread.setPriority(prevPriority);
                }
            });
        }
        // Constant result; callers must wait for the listener callback to learn the outcome.
        return false;
    }

    /**
     * Inserts the node as a new row at the front of parent (see insertBookmark). For a non-folder
     * node it then counts the folder-type rows whose folder_id is the parent's id. That count is
     * sent to listeners via onChildAdded; it is 0 for a folder node or on any exception.
     */
    @Override
    public void insertNode(final BookmarkNode parent, final BookmarkNode node) {
        if (!isValid(parent) || !isValid(node)) return;

        Runnable r = new Runnable() {
            @Override
            public void run() {
                // Stays 0 when the node is a folder or when the insert or the count query throws.
                // insertBookmark returning -1 does not stop the count query.
                int count = 0;
                Cursor cursor = null;
                try {
                    insertBookmark(parent, node);
                    if (!node.isFolder()) {
                        StringBuilder where = new StringBuilder();
                        where.append("bookmark").append("=1")
                                .append(" AND ").append("type").append("=?")
                                .append(" AND ").append("folder_id").append("=?");

                        String[] projection = {
                                "postion"
                        };

                        // Only the row count is read; the "postion" projection and sort order do
                        // not change it.
                        cursor = resolver.query(BrowserProvider2.BOOKMARKS_URI, projection, where.toString(),
                                new String[]{Integer.toString(BookmarkNode.TYPE_FOLDER), Integer.toString(parent.id)},
                                "postion ASC");
                        count = cursor.getCount();
                    }
                } catch (Exception ignore) {
                } finally {
                    CursorUtils.closeQuietly(cursor);
                }

                final int result = count;
                runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        for (IBookmarkActionListener listener : listeners) {
                            listener.onChildAdded(parent, node, result);
                        }
                    }
                });
            }
        };
        runInBackground(r);
    }

    /**
     * Deletes the row of each valid node in the list by id and sums the per-row counts. The list
     * and the total go to listeners through onNodesReordered. Invalid nodes are skipped without
     * stopping the loop.
     */
    @Override
    public void addAll(final List<BookmarkNode> nodes) {
        final List<BookmarkNode> result = nodes;
        runInBackground(new Runnable() {
            @Override
            public void run() {
                int deleted = 0;
                try {
                    // An exception on any delete, or a null list, leaves the loop. Rows deleted
                    // before that point stay deleted and are counted.
                    for (BookmarkNode node : nodes) {
                        if (isValid(node)) {
                            Uri uri = ContentUris.withAppendedId(BrowserProvider2.BOOKMARKS_URI, node.id);
                            deleted += resolver.delete(uri, null, null);
                        }
                    }
                } catch (Exception ignore) {
                }

                final int affected = deleted;
                runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        for (IBookmarkActionListener listener : listeners) {
                            listener.onNodesReordered(result, affected);
                        }
                    }
                });
            }
        });
    }

    /**
     * Removes rows rather than editing them. A folder's own row is deleted by id; for a bookmark,
     * every row with bookmark=1 and the same normalized URL is deleted, whatever its id or type.
     * Listeners then get onNodeAdded(node), even when the query or a delete failed.
     */
    @Override
    public void updateNode(final BookmarkNode node) {
        if (!isValid(node)) return;

        Runnable r = new Runnable() {
            @Override
            public void run() {
                Cursor cursor = null;
                try {
                    if (node.isFolder()) {
                        Uri uri = ContentUris.withAppendedId(BrowserProvider2.BOOKMARKS_URI, node.id);
                        resolver.delete(uri, null, null);
                    } else if (!TextUtils.isEmpty(node.url)) {
                        StringBuilder where = new StringBuilder();
                        where.append("bookmark").append("=1")
                                .append(" AND ").append("url").append("=?");

                        String[] projection = {
                                "_id"
                        };

                        cursor = resolver.query(BrowserProvider2.BOOKMARKS_URI, projection, where.toString(),
                                new String[]{UrlUtils2.normalizeUrl(node.url)}, null);
                        // Deletes one row per id returned, so every stored duplicate of the URL is
                        // removed.
                        while (cursor.moveToNext()) {
                            Uri u = ContentUris.withAppendedId(BrowserProvider2.BOOKMARKS_URI, cursor.getInt(0));
                            resolver.delete(u, null, null);
                        }
                    }
                } catch (Exception e) {
                } finally {
                    CursorUtils.closeQuietly(cursor);
                }

                runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        for (IBookmarkActionListener listener : listeners) {
                            listener.onNodeAdded(node);
                        }
                    }
                });
            }
        };
        runInBackground(r);
    }

    /**
     * Moves node between its siblings prev and next inside node.parent by rewriting only node's
     * "postion" value (see reorderNode). Listeners receive onNodeExpanded(node, true) when the
     * reorder finished without exception, false otherwise. No isValid check is made here.
     */
    @Override
    public void insertNodeAt(final BookmarkNode node, final BookmarkNode prev, final BookmarkNode next) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                boolean updated = false;
                try {
                    // A null neighbour becomes id 0, which reorderNode reads as no neighbour on
                    // that side. If both are null, reorderNode throws and listeners get false.
                    int prevId = prev == null ? 0 : prev.id;
                    int nextId = next == null ? 0 : next.id;
                    // node.parent must be set; a null parent throws here and is reported as false.
                    int parentId = node.parent.id;
                    reorderNode(node.id, parentId, prevId, nextId);
                    updated = true;
                } catch (Exception ignore) {
                    ignore.printStackTrace();
                }

                final boolean result = updated;
                runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        for (IBookmarkActionListener listener : listeners) {
                            listener.onNodeExpanded(node,result);
                        }
                    }
                });
            }
        };
        runInBackground(r);
    }

    /**
     * Reloads the folder-only subtree under node from the provider, then notifies listeners with
     * onNodeRemoved(node). Invalid nodes get no callback.
     */
    @Override
    public void openNode(final BookmarkNode node) {
        if(!isValid(node)) return;
        showNode(node);
    }

    /**
     * loadTree runs on the code-1 task and edits node.children there. Any failure is swallowed,
     * and listeners are still told.
     */
    private void showNode(final BookmarkNode node) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    loadTree(node);
                } catch (Exception ignore) {
                }

                runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        for (IBookmarkActionListener listener : listeners) {
                            listener.onNodeRemoved(node);
                        }
                    }
                });
            }
        };
        runInBackground(r);
    }

    /**
     * Moves node under parent, in storage and in memory, through reparentNode and reports the
     * updated-row count via onNodeMovedOut. If parent is already node's parent, only the row's
     * title, date and bookmark data are rewritten and the count is 0. Any exception is also
     * reported as 0.
     */
    @Override
    public void moveNode(final BookmarkNode parent, final BookmarkNode node) {
        if(!isValid(parent) || !isValid(node)) return;
        Runnable r = new Runnable() {
            @Override
            public void run() {
                int affectedCount = 0;
                try {
                    affectedCount += reparentNode(parent, node);
                } catch (Exception ignored) {
                }

                final int changed = affectedCount;
                runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        for (IBookmarkActionListener listener : listeners) {
                            listener.onNodeMovedOut(parent, node, changed);
                        }
                    }
                });
            }
        };
        runInBackground(r);
    }

    /**
     * Moves each valid node of the list under parent and reports the summed updated-row count
     * through onChildrenAddedAt. Only parent is checked up front; invalid entries in the list are
     * skipped.
     */
    @Override
    public void addNodes(final BookmarkNode parent, final List<BookmarkNode> nodes) {
        if (!isValid(parent)) return;
        Runnable r = new Runnable() {
            @Override
            public void run() {
                int affectedCount = 0;
                try {
                    // Walks the list from last to first because reparentNode puts each moved node
                    // one STEP below the folder's current smallest position. For [A, B, C] moved
                    // into an empty folder, C gets MAX_RANGE, B gets MAX_RANGE minus STEP and A
                    // gets MAX_RANGE minus two STEPs, so ascending order stays A, B, C.
                    ListIterator<BookmarkNode> iter = nodes.listIterator(nodes.size());
                    while (iter.hasPrevious()) {
                        BookmarkNode node = iter.previous();
                        if (isValid(node)) {
                            affectedCount += reparentNode(parent, node);
                        }
                    }
                } catch (Exception ignored) {
                }

                final int changed = affectedCount;
                runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        for (IBookmarkActionListener listener : listeners) {
                            listener.onChildrenAddedAt(parent, nodes, changed);
                        }
                    }
                });
            }
        };
        runInBackground(r);
    }

    /**
     * Reads node's direct children, both folders and bookmarks, in ascending "postion" order and
     * delivers them with onChildrenAdded. The list is created here and filled on the background
     * task; a read that fails part way delivers the children read so far.
     */
    @Override
    public void selectNode(final BookmarkNode node) {
        if(!isValid(node)) return;

        final List<BookmarkNode> children = new ArrayList<>();
        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    readChildren(node, children);
                } catch (Exception ignore) {
                }

                runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        for (IBookmarkActionListener listener : listeners) {
                            listener.onChildrenAdded(node, children);
                        }
                    }
                });
            }
        };
        runInBackground(r);
    }

    /**
     * The listener is added only when the code-0 runnable runs, not when this method returns.
     * Adding the same listener twice keeps two entries, and it is then notified twice.
     */
    @Override
    public void addListener(final IBookmarkActionListener listener) {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                listeners.add(listener);
            }
        });
    }

    /**
     * Removes one entry equal to listener, again only when the code-0 runnable runs. After a
     * duplicate registration, one entry is left.
     */
    @Override
    public void removeListener(final IBookmarkActionListener listener) {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                listeners.remove(listener);
            }
        });
    }

    /**
     * A later put under the same key replaces the earlier value.
     */
    @Override
    public void setProperty(String key, Object value) {
        extras.put(key, value);
    }

    /**
     * Read-once: the value is removed as it is returned. A second call for the same key returns
     * null until setProperty stores it again, and a missing key also returns null.
     */
    @Override
    public Object getProperty(String key) {
        Object value = extras.get(key);
        extras.remove(key);
        return value;
    }

    /**
     * Import bookmarks from the first known native browser provider that answers
     * and return the number of inserted rows
     */
    private int importFromBrowsers(int folderId) throws NoSuchFieldException {
        int insertedCount = 0;
        Uri[] contents = new Uri[]{
                Uri.parse("content://com.android.browser/bookmarks"),
                Uri.parse("content://browser/bookmarks"),
                Uri.parse("content://com.sec.android.app.sbrowser/bookmarks"),
                Uri.parse("content://com.sec.android.app.sbrowser.browser/bookmarks")
        };

        String[] projection = new String[]{
                "_id",
                "url",
                "bookmark",
                "title",
                "favicon"
        };

        Cursor browserImport = null;
        try {
            // Providers are tried in array order, and the first one that returns a cursor wins. An
            // IllegalArgumentException moves on to the next URI; other exceptions leave the
            // method.
            for (Uri contentUri : contents) {
                try {
                    browserImport = resolver.query(contentUri,
                            projection, "bookmark = 1", null, null);
                } catch (IllegalArgumentException e) {
                    continue;
                }
                if (browserImport != null) {
                    break;
                }
            }
            // No provider answered, so nothing is imported.
            if (browserImport == null) {
                return 0;
            }

            // A provider that answers but lacks any of the requested columns ends the import with
            // NoSuchFieldException, naming the columns it does have.
            if (!Arrays.asList(browserImport.getColumnNames()).containsAll(Arrays.asList(projection))) {
                throw new NoSuchFieldException(Arrays.toString(browserImport.getColumnNames()));
            }

            // Import the blighters
            ArrayList<ContentValues> importedBookmarks =
                    new ArrayList<ContentValues>();
            // Starts one STEP below the folder's smallest position and keeps stepping down, so the
            // rows land in front of existing children. The first source row gets the highest new
            // position, so in ascending order the source rows appear reversed. For example, three
            // rows into an empty folder get MAX_RANGE, MAX_RANGE minus STEP and MAX_RANGE minus
            // two STEPs.
            int position = getNextPosition(folderId);
            while (browserImport.moveToNext()) {
                ContentValues values = new ContentValues();
                String urlStr = browserImport.getString(1);
                String titleStr = browserImport.getString(3);
                values.put("url", UrlUtils2.normalizeUrl(urlStr));
                values.put("title", titleStr);
                // Source dates are not read; both timestamps are the time of import.
                values.put("date", System.currentTimeMillis());
                values.put("created", System.currentTimeMillis());
                values.put("bookmark", 1);
                values.put("type", BrowserProvider2.POSITIONS.TYPE_BOOKMARK);
                values.put("folder_id", folderId);
                values.put("postion", position);

                // Favicon bytes are copied as they are, and only when the source column is
                // non-null.
                if (!browserImport.isNull(4)) {
                    values.put("favicon",
                            browserImport.getBlob(4));
                }
                importedBookmarks.add(values);

                position -= BrowserProvider2.POSITIONS.STEP;
            }
            // One bulkInsert writes all rows, and its return value is the count added to the
            // result.
            if (importedBookmarks.size() > 0) {
                ContentValues[] valuesArray =
                        new ContentValues[importedBookmarks.size()];
                insertedCount += resolver.bulkInsert(
                        BrowserProvider2.BOOKMARKS_URI,
                        importedBookmarks.toArray(valuesArray));
            }
        } finally {
            CursorUtils.closeQuietly(browserImport);
        }
        return insertedCount;
    }

    /**
     * Copies one level of a source browser's bookmark tree into destFolderId and recurses into
     * each source folder, returning how many rows were inserted across all levels. A null nodeId
     * marks the root call: the source row with _id 1 is taken as the root and is not copied
     * itself. If it is a folder, its children go straight into destFolderId.
     */
    private int importChildren(
            Uri contentImport, Integer nodeId, int destFolderId)
            throws NoSuchFieldException {
        int imported = 0;
        boolean isRoot = (nodeId == null);

        String[] projection = new String[] {
                "_id",
                "url",
                "title",
                "created",
                "folder",
                "parent",
                "favicon"
        };

        String selection = isRoot ?
                "_id = 1" :
                "parent = " + nodeId;

        Cursor browserImport = null;
        try {
            browserImport = resolver.query(contentImport, projection, selection, null, null);

            // No provider answered for the root; fall back to the other known browsers
            if (isRoot && browserImport == null) {
                // Only the root call falls back; rows from the other browsers then go flat into
                // destFolderId.
                return importFromBrowsers(destFolderId);
            }

            // If we've been asked for root children, but there are none, then this device may not have
            // a root folder or root folders at all. Assume there are no real folder structures then
            // and just import the root level bookmarks instead.
            boolean rootFixup = false;
            // With no row at _id 1, the query is redone for rows whose parent is 1. rootFixup
            // marks that these rows are to be inserted, unlike the root row itself.
            if (isRoot && browserImport.getCount() == 0) {
                browserImport.close();
                browserImport = resolver.query(contentImport,
                        projection, "parent = 1", null, null);
                rootFixup = true;
            }

            // Checked after the fallback query too, so both shapes of source must expose every
            // projected column.
            if (!Arrays.asList(browserImport.getColumnNames()).containsAll(Arrays.asList(projection))) {
                throw new NoSuchFieldException(Arrays.toString(browserImport.getColumnNames()));
            }

            while (browserImport.moveToNext()) {
                ContentValues values = new ContentValues();
                int id = browserImport.getInt(0);
                String urlStr = browserImport.getString(1);
                String titleStr = browserImport.getString(2);
                values.put("url", UrlUtils2.normalizeUrl(urlStr));
                values.put("title", titleStr);
                values.put("date", browserImport.getLong(3));
                values.put("created", browserImport.getLong(3));
                // Recomputed for each row because each insert below changes the folder's smallest
                // position, so every inserted row lands in front of the ones before it. A row that
                // is not inserted still costs a query.
                values.put("postion", getNextPosition(destFolderId));
                values.put("bookmark", 1);
                // Column 4 of the source ("folder") decides the stored type; nonzero means folder.
                boolean isFolder = (browserImport.getInt(4) != 0);
                values.put("type",
                        isFolder ? BrowserProvider2.POSITIONS.TYPE_FOLDER : BrowserProvider2.POSITIONS.TYPE_BOOKMARK);

                values.put("folder_id", destFolderId);

                if (!browserImport.isNull(6)) {
                    values.put("favicon",
                            browserImport.getBlob(6));
                }

                // MEIZU has a serious bug in the bookmark folder/bookmark importation
                // where they can set circuital reference. This would make this function
                // never return if we don't avoid MEIZU bookmarks that link to them selves
                if (nodeId != null && id == nodeId && isFolder) {
                    DebugLog.logShow(getClass().getSimpleName(),
                            "MEIZU bug detected, skipping...");
                    continue;
                }

                int newFolderId = destFolderId;
                // If we are working with a root folder from a device that didn't have them, then
                // we want to insert this directly at the top level, not inside a folder we created
                // just for it
                if (!isRoot || rootFixup) {
                    // The new row's id is read back by querying the URI that insert returned. For
                    // a folder, that id becomes the destination of its children in the recursive
                    // call; if the read finds no row, the children go into destFolderId.
                    Uri newNode = resolver.insert(
                            BrowserProvider2.BOOKMARKS_URI, values);
                    imported++;
                    String projection2[] = new String[] {
                            "_id" };

                    Cursor node = null;
                    try {
                        node = resolver.query(newNode, projection2, null, null, null);
                        if (node.moveToFirst()) {
                            newFolderId = node.getInt(0);
                        }
                    } finally {
                        if (node != null) {
                            node.close();
                        }
                    }
                }

                // Recursion depth follows the folder nesting of the source tree. imported then
                // counts this row plus everything beneath it.
                if (isFolder) {
                    imported += importChildren(
                            contentImport, id, newFolderId);
                }
            }
        } finally {
            CursorUtils.closeQuietly(browserImport);
        }
        return imported;
    }

    /**
     * Copies every row with bookmark=1 from a provider with no folder structure into destFolderId
     * in one bulkInsert and returns the number inserted. nodeId is not read. Positions step down
     * from getNextPosition as in importFromBrowsers, so the first source row gets the highest new
     * position.
     */
    private int importFlatBookmarks(Uri contentImport, Integer nodeId, int destFolderId)
            throws NoSuchFieldException {
        int imported = 0;

        String[] projection = new String[] {
                "_id",
                "url",
                "title",
                "created",
                "bookmark",
                "favicon"
        };

        Cursor browserImport = null;
        try {
            browserImport =
                    resolver.query(contentImport, projection,
                            "bookmark = 1", null, null);

            if (!Arrays.asList(browserImport.getColumnNames()).containsAll(Arrays.asList(projection))) {
                throw new NoSuchFieldException(Arrays.toString(browserImport.getColumnNames()));
            }

            // Import the blighters
            ArrayList<ContentValues> importedBookmarks =
                    new ArrayList<ContentValues>();
            int position = getNextPosition(destFolderId);
            while (browserImport.moveToNext()) {
                ContentValues values = new ContentValues();
                String urlStr = browserImport.getString(1);
                String titleStr = browserImport.getString(2);
                values.put("url", UrlUtils2.normalizeUrl(urlStr));
                values.put("title", titleStr);
                // Unlike importFromBrowsers, both timestamps come from the source's created
                // column.
                values.put("date", browserImport.getLong(3));
                values.put("created", browserImport.getLong(3));

                values.put("bookmark", 1);
                values.put("type", BrowserProvider2.POSITIONS.TYPE_BOOKMARK);
                values.put("folder_id", destFolderId);
                values.put("postion", position);

                if (!browserImport.isNull(5)) {
                    values.put("favicon",
                            browserImport.getBlob(5));
                }

                importedBookmarks.add(values);
                position -= BrowserProvider2.POSITIONS.STEP;
            }
            if (importedBookmarks.size() > 0) {
                ContentValues[] valuesArray =
                        new ContentValues[importedBookmarks.size()];
                imported += resolver.bulkInsert(
                        BrowserProvider2.BOOKMARKS_URI,
                        importedBookmarks.toArray(valuesArray));
            }
        } finally {
            if (browserImport != null) {
                browserImport.close();
            }
        }
        return imported;
    }

    /**
     * True only when the query returns a cursor with at least one row; a null cursor counts as no
     * rows. Exceptions from the query propagate.
     */
    private boolean hasRows(Uri contentUri, String[] projection, String selection) {
        Cursor cursor = null;
        try {
            cursor = resolver.query(contentUri, projection, selection, null, null);
            return cursor != null && cursor.getCount() > 0;
        } finally {
            CursorUtils.closeQuietly(cursor);
        }
    }

    /**
     * Decides whether doImport goes ahead for a source. SYSTEM and CHROME probe their providers,
     * LOCAL is always available, and any other value, null included, is not.
     */
    private boolean isSourceAvailable(BookmarkSource source) {
        final String[] projection = new String[]{"url"};

        // These two selections match the two root queries of importChildren. SYSTEM counts as
        // present if either finds a row, or if the provider gives no cursor, so that
        // importChildren can fall back to the other known browsers.
        if(source == BookmarkSource.SYSTEM) {
            Uri uri = Uri.parse("content://com.android.browser/bookmarks");
            Cursor probe = resolver.query(uri, projection, "_id = 1", null, null);
            // A null cursor means the provider did not answer. This still counts as available, so
            // that importChildren reaches its importFromBrowsers fallback.
            if (probe == null) {
                return true;
            }
            // The probe cursor is used only for the null test; hasRows then repeats the same query
            // to look at its rows.
            CursorUtils.closeQuietly(probe);
            if(hasRows(uri, projection, "_id = 1")) {
                return true;
            }
            return hasRows(uri, projection, "parent = 1");
        }
        else if(source == BookmarkSource.CHROME) {
            Uri uri = Uri.parse("content://com.android.chrome.browser/bookmarks");
            // Uses the same selection as importFromBrowsers' bulk copy, so available means at
            // least one row exists to copy.
            return hasRows(uri, projection, "bookmark = 1");
        }
        else if(source == BookmarkSource.LOCAL) {
            return true;
        }
        
        return false;
    }

    /**
     * Runs the import for one source and returns the inserted-row count, or 0 when
     * isSourceAvailable says no. Exceptions from the source import, such as NoSuchFieldException,
     * propagate to the caller.
     */
    private int doImport(String importFilePath, BookmarkNode target,
                         BookmarkNode folder, BookmarkSource source, Context ctx) throws NoSuchFieldException {

         if(!isSourceAvailable(source)) return 0;

        int importCount = 0;
        if (source != BookmarkSource.LOCAL) {
            // For SYSTEM and CHROME, this inserts folder as a new row under target, and
            // insertBookmark sets folder.id to the new row's id, which the imports below read. For
            // LOCAL, no row is inserted and folder.id is used as given.
            insertBookmark(target, folder);
        }

        if (source == BookmarkSource.SYSTEM) {
            importCount = importChildren(
                    Uri.parse("content://com.android.browser/bookmarks"), null, folder.id);
        } else if (source == BookmarkSource.CHROME) {
            importCount = importFlatBookmarks(
                    Uri.parse("content://com.android.chrome.browser/bookmarks"), null, folder.id);
        } else if (source == BookmarkSource.LOCAL) {
            // The file import is handed to BookmarkProvider with the caller's context, and its
            // return value is taken as the count.
            importCount = new BookmarkProvider(ctx).importFromFile(importFilePath, folder.id);
        }

        return importCount;
    }

    /**
     * Returns the position that puts a new row in front of every row in folderId: the smallest
     * stored "postion" minus STEP, or MAX_RANGE when the folder has no rows. A query that throws
     * returns 0, and a null cursor returns minus STEP.
     */
    private int getNextPosition(int folderId) {
        StringBuilder where = new StringBuilder();
        where.append("bookmark").append("=1")
                .append(" AND ").append("folder_id").append("=?");
        String[] projection = new String[]{
                "postion"
        };
        Cursor c = null;
        int pos = 0;
        try {
            c = resolver.query(BrowserProvider2.BOOKMARKS_URI, projection, where.toString(),
                    new String[]{Integer.toString(folderId)}, "postion ASC");
            // Rows come back in ascending order and only the first is read. For example, children
            // at positions p and q with p the smaller give p minus STEP.
            pos = 0 - BrowserProvider2.POSITIONS.STEP;
            if(c.moveToNext()) {
                pos += c.getInt(0);
            }
            else {
                pos = BrowserProvider2.POSITIONS.MAX_RANGE;
            }
        } catch (Exception ignore) {}
        finally {
            CursorUtils.closeQuietly(c);
        }
        return pos;
    }

    /**
     * Returns the stored favicon bytes of the first row, of any type, with this normalized URL and
     * a non-null favicon. No match or a null cursor gives null. A query that throws gives an empty
     * array, because favicon is set to null only after the query returns.
     */
    public byte[] getFavicon(final String url) {
        StringBuilder where = new StringBuilder();
        where.append("favicon").append(" IS NOT NULL")
                .append(" AND ").append("url").append("=?");

        String[] projection = {
                "favicon"
        };

        byte[] favicon = new byte[0];
        Cursor cursor = null;
        try {
            cursor = resolver.query(BrowserProvider2.BOOKMARKS_URI, projection, where.toString(),
                    new String[]{UrlUtils2.normalizeUrl(url)}, null);
            favicon = null;
            if (cursor.moveToNext()) {
                favicon = cursor.getBlob(0);
            }
        } catch (Exception ignore) {
        } finally {
            CursorUtils.closeQuietly(cursor);
        }
        return favicon;
    }

    /**
     * Insert bookmark to parent folder; returns 1 on success and -1 otherwise
     */
    private int insertBookmark(BookmarkNode parent, BookmarkNode node) {
        // Places the new row in front of the parent's current children.
        int position = getNextPosition(parent.id);
        
        ContentValues values = new ContentValues();
        values.put("title", node.title);
        values.put("bookmark", 1);
        values.put("folder_id", parent.id);
        values.put("type", node.type);
        values.put("postion", position);
        values.put("created", System.currentTimeMillis());
        values.put("date", System.currentTimeMillis());

        // Folder rows store no URL and no favicon.
        if(node.type != BookmarkNode.TYPE_FOLDER) {
            values.put("url", UrlUtils2.normalizeUrl(node.url));

            // A bitmap on the node wins and is encoded as PNG. Otherwise the favicon is copied
            // from any existing row with the same URL; that copy is null when none is found, or an
            // empty array when the lookup query threw.
            if(null != node.favicon) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                node.favicon.compress(Bitmap.CompressFormat.PNG, 100, stream);
                values.put("favicon", stream.toByteArray());
            }
            else {
                values.put("favicon", getFavicon(node.url));
            }
        }

        Uri uri = resolver.insert(BrowserProvider2.BOOKMARKS_URI, values);
        if (uri != null) {
            // The URI returned by the provider ends in the new row id. The node takes that id, and
            // it is linked into parent's children only after a successful insert.
            node.id = (int) ContentUris.parseId(uri);
            node.parent = parent;
            parent.children.add(node);

            if(node.type != BookmarkNode.TYPE_FOLDER) {
                // Bookmark URLs are also added, normalized, to the engine's bookmark cache
                // obtained from EngineController.
                EngineController.getInstance().getCoreEnv().getBookmarkCache().add(UrlUtils2.normalizeUrl(node.url));
            }
            return 1;
        }
        // No row was created; node and parent are left as they were.
        return -1;
    }

    /**
     * Moves node's row under newParent and returns the number of rows the update changed. If node
     * already sits under newParent, nothing moves: updateBookmark rewrites its data and 0 is
     * returned. node.parent must be non-null, since its id is read first.
     */
    int reparentNode(BookmarkNode newParent, BookmarkNode node) {
        if (newParent.id == node.parent.id) {
            updateBookmark(node);
            return 0;
        }

        // The moved row goes in front of newParent's existing children.
        int position = getNextPosition(newParent.id);
        StringBuilder where = new StringBuilder();
        where.append("bookmark").append("=1")
                .append(" AND ").append("_id").append("=?");

        ContentValues values = new ContentValues();
        values.put("date", System.currentTimeMillis());
        values.put("folder_id", newParent.id);
        values.put("postion", position);
        // A null or empty title or URL leaves the stored value untouched. A URL is written only
        // for bookmark-type nodes.
        if (node.title != null && node.title.length() > 0) {
            values.put("title", node.title);
        }
        if (node.type == BookmarkNode.TYPE_BOOKMARK
                && node.url != null && node.url.length() > 0) {
            values.put("url", UrlUtils2.normalizeUrl(node.url));
        }

        int updated = resolver.update(BrowserProvider2.BOOKMARKS_URI, values,
                where.toString(), new String[]{Integer.toString(node.id)});
        // The in-memory move happens even when the update changed no rows.
        if(node.parent != null && node.parent.children != null) {
            node.parent.children.remove(node);
        }
        node.parent = newParent;
        newParent.children.add(node);
        return updated;
    }

    /**
     * Rewrites the title and date of node's row and, for bookmark rows, its URL and favicon. The
     * row type is read from storage rather than from node.type. If the row is missing or the
     * lookup fails, nothing is written.
     */
    private void updateBookmark(BookmarkNode node) {
        StringBuilder where = new StringBuilder();
        where.append("bookmark").append("=1")
                .append(" AND ").append("_id").append("=?");

        Uri uri = BrowserProvider2.BOOKMARKS_URI;
        String[] projection = {
                "type"
        };

        Cursor cur = null;
        int type;
        try {
            cur = resolver.query(uri, projection, where.toString(),
                    new String[]{Integer.toString(node.id)}, null);
            if (!cur.moveToNext()) {
                return;
            }
            type = cur.getInt(0);
        } catch (Exception ignore) {
            return;
        } finally {
            CursorUtils.closeQuietly(cur);
        }

        ContentValues values = new ContentValues();
        // The title is written even when null, unlike reparentNode, which skips empty titles.
        values.put("title", node.title);
        values.put("date", System.currentTimeMillis());

        if (type == BookmarkNode.TYPE_BOOKMARK) {
            values.put("url", UrlUtils2.normalizeUrl(node.url));
            // Without a bitmap on the node, the stored favicon is kept.
            if (null != node.favicon) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                node.favicon.compress(Bitmap.CompressFormat.PNG, 100, stream);
                values.put("favicon", stream.toByteArray());
            }
        }
        resolver.update(uri, values, where.toString(), new String[]{Integer.toString(node.id)});
    }

    /**
     * Appends one new BookmarkNode per row in node's folder to children, ordered by "postion".
     * Each item's parent is set to node, but the item is not added to node.children. Columns 0, 1,
     * 2, 8 and 18 of BrowserProvider2.PROJECTION are read as id, title, URL, favicon and type.
     */
    private void readChildren(BookmarkNode node, List<BookmarkNode> children) {
        Cursor cursor = null;
        try {
            StringBuilder where = new StringBuilder();
            where.append("bookmark").append("=1")
                    .append(" AND ").append("folder_id").append("=?");

            Uri uri = BrowserProvider2.BOOKMARKS_URI;
            cursor = resolver.query(uri, BrowserProvider2.PROJECTION, where.toString(),
                    new String[]{Integer.toString(node.id)}, "postion ASC");

            while (cursor.moveToNext()) {
                BookmarkNode item;
                // Folders keep no URL or favicon; only non-folder rows read columns 2 and 8.
                if (cursor.getInt(18) == BookmarkNode.TYPE_FOLDER) {
                    item = new BookmarkNode(true);
                } else {
                    item = new BookmarkNode(false);
                    item.url = cursor.getString(2);
                    byte[] iconData = cursor.getBlob(8);
                    if (iconData != null && iconData.length > 0) {
                        Bitmap bmp = null;
                        // A favicon too large to decode leaves the item without one instead of
                        // aborting the listing. Bytes that do not decode give a null bitmap and
                        // are skipped the same way.
                        try {
                            bmp = BitmapFactory.decodeByteArray(iconData, 0, iconData.length);
                        } catch (OutOfMemoryError oom) {
                        }
                        if (bmp != null) {
                            item.favicon = bmp;
                        }
                    }
                }
                item.id = cursor.getInt(0);
                item.title = cursor.getString(1);
                item.parent = node;
                children.add(item);
            }
        } catch (Exception e) {
        } finally {
            CursorUtils.closeQuietly(cursor);
        }
    }

    /**
     * Accepts a non-null folder, or a non-null node of any other type that has a non-empty URL.
     */
    private boolean isValid(BookmarkNode node) {
        return node != null && (node.isFolder() || !TextUtils.isEmpty(node.url));
    }

    /**
     * Rebuilds treeTop.children from storage with folder rows only. It recurses depth first, so
     * each child folder's own subtree is loaded before the child is attached. Existing children,
     * bookmarks included, are cleared first. A failure stops only the loop at that level; deeper
     * levels catch their own failures.
     */
    private void loadTree(BookmarkNode treeTop) {
        Cursor c = null;
        try {
            StringBuilder where = new StringBuilder();
            where.append("bookmark").append("=1")
                    .append(" AND ").append("type").append("=?")
                    .append(" AND ").append("folder_id").append("=?");

            Uri uri = BrowserProvider2.BOOKMARKS_URI;
            String[] projection = {
                    "_id",
                    "title"
            };

            c = resolver.query(uri, projection, where.toString(), new String[]{
                    Integer.toString(BookmarkNode.TYPE_FOLDER),
                    Integer.toString(treeTop.id)}, "postion ASC");

            treeTop.children.clear();
            while (c.moveToNext()) {
                BookmarkNode item = new BookmarkNode(true);
                item.id = c.getInt(0);
                item.title = c.getString(1);
                // The parent's cursor stays open while the whole subtree below this child loads,
                // so the number of open cursors grows with folder depth.
                loadTree(item);
                item.parent = treeTop;
                treeTop.children.add(item);
            }
        } catch (Exception ignored) {
        } finally {
            CursorUtils.closeQuietly(c);
        }
    }

    /**
     * Gives nodeId a "postion" between its neighbours. With only next, it goes one STEP below
     * next; with only prev, one STEP above prev; with both, into the middle of the gap. An id of 0
     * means no neighbour on that side, and both being 0 throws IllegalArgumentException.
     */
    private void reorderNode(int nodeId, int parentId, int prevId, int nextId) {
        if (prevId == 0 && nextId == 0) {
            throw new IllegalArgumentException(
                    "Previous or next node id is required");
        }

        long position;
        if (prevId == 0) {
            position = getPosition(nextId) - BrowserProvider2.POSITIONS.STEP;
        } else if (nextId == 0) {
            position = getPosition(prevId) + BrowserProvider2.POSITIONS.STEP;
        } else {
            long prevPosition = getPosition(prevId);
            long nextPosition = getPosition(nextId);
            // Number of free integer positions strictly between the neighbours. For prev at 100
            // and next at 110 it is 9; for adjacent positions 100 and 101 it is 0.
            long margin = Math.abs(nextPosition - prevPosition) - 1;
            if (margin < 0) {
                margin = 0;
            }
            // No free slot is left, so the folder is renumbered to spread its children out, and
            // the whole computation reruns with the new positions.
            if (margin == 0) {
                renumberPositions(parentId);
                reorderNode(nodeId, parentId, prevId, nextId);
                return;
            } else if (margin == 1) {
                position = prevPosition + 1;
            } else {
                // margin / 2 is integer division done before rounding. With prev at 100 and next
                // at 110, margin 9 gives 9 / 2 = 4 and position 104.
                position = prevPosition + Math.round(margin / 2);
            }
        }
        setPosition(nodeId, position);
    }

    /**
     * Reads one row's "postion" by id, with 0 standing for no node. The row must exist: an empty
     * or missing result throws, and the exception reaches the caller.
     */
    private long getPosition(int nodeId) {
        if (nodeId == 0) {
            return 0;
        }

        Cursor cursor = null;
        try {
            String[] projection = new String[] {
                    "postion"
            };
            Uri uri = ContentUris.withAppendedId(BrowserProvider2.BOOKMARKS_URI, nodeId);
            cursor = resolver.query(uri, projection, null, null, null);
            cursor.moveToFirst();
            return cursor.getLong(
                    cursor.getColumnIndex("postion"));
        } finally {
            CursorUtils.closeQuietly(cursor);
        }
    }

    /**
     * True only when the update changed exactly one row.
     */
    private boolean setPosition(int nodeId, long position) {
        Uri uri = ContentUris.withAppendedId(BrowserProvider2.BOOKMARKS_URI, nodeId);
        ContentValues values = new ContentValues();
        values.put("postion", position);
        return resolver.update(uri, values, null, null) == 1;
    }

    /**
     * Rewrites the positions of every row in parentId, in their current order, to evenly spaced
     * values: step, 2 times step, and so on. The step is STEP unless the count plus two would not
     * fit in MAX_RANGE at that step; then it shrinks to MAX_RANGE divided by the count plus two.
     * Either way, the first child sits one step above 0 and the last at least two steps below
     * MAX_RANGE.
     */
    private void renumberPositions(int parentId) {
        String[] projection = new String[] {
                "_id",
                "postion"
        };

        String where = "bookmark = 1 AND folder_id = ?";

        String[] sqlParams = new String[] { Integer.toString(parentId) };
        Cursor cursor = null;
        try {
            cursor = resolver.query(BrowserProvider2.BOOKMARKS_URI, projection, where, sqlParams, "postion ASC");
            // Whole range available for the positions
            int positionMaxRange = BrowserProvider2.POSITIONS.MAX_RANGE;
            // Step between two consecutive positions
            int positionValue = 0;
            // Number of children that fit into the range with the default step
            int positionVsNumber = positionMaxRange / BrowserProvider2.POSITIONS.STEP;
            // Wanted number of children.
            int wantedChildrenAmount = cursor.getCount() + 2;
            // When there are not enough positions to fit the existing children
            if (positionVsNumber < wantedChildrenAmount) {
                // shrink the step
                positionValue =
                        positionMaxRange / wantedChildrenAmount;
            } else {
                positionValue = BrowserProvider2.POSITIONS.STEP;
            }

            // All ids are read before any update is made. Insertion order keeps the ascending
            // position order, and repeated ids are dropped.
            LinkedHashSet<Integer> childrenIds = new LinkedHashSet<Integer>();
            while (cursor.moveToNext()) {
                childrenIds.add(cursor.getInt(
                        cursor.getColumnIndex("_id")));
            }

            // For example, three children with the default step get STEP, two STEPs and three
            // STEPs.
            final int positionStep = positionValue;
            for (Integer childrenId : childrenIds) {
                ContentValues values = new ContentValues();
                values.put("postion", positionValue);
                Uri uriUpdate =
                        ContentUris.withAppendedId(BrowserProvider2.BOOKMARKS_URI, childrenId);
                resolver.update(uriUpdate, values, null, null);
                positionValue += positionStep;
            }
        } finally {
            CursorUtils.closeQuietly(cursor);
        }
    }
}
