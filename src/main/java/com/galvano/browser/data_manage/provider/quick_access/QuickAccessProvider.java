package com.galvano.browser.data_manage.provider.quick_access;

import android.graphics.Bitmap;

import com.galvano.browser.data_manage.manager.BaseDataManager;
import com.galvano.browser.data_manage.manager.IDataEvent;
import com.galvano.browser.data_manage.manager.IGetDateEvent;
import com.galvano.browser.data_manage.manager.IGetIDataBackend;
import com.galvano.browser.data_manage.manager.db_manager.IDataDbBackend;
import com.galvano.browser.home.data.GridItem;

import java.util.List;

/**
 * The quick access items of the home grid, stored in data.db. Reads and the writes that return a
 * value run on the caller's thread; the writes with a callback run in order on the data thread
 * (at once when called there) and report their row id or row count to it (the callback may be
 * null).
 */
public class QuickAccessProvider extends BaseDataManager implements IGetDateEvent, IGetIDataBackend {

    public interface InsertCallback {
        void onInserted(long id);
    }

    private final QuickAccessDbHandler dbHandler = new QuickAccessDbHandler();
    private final QuickAccessDataManager eventHandler = new QuickAccessDataManager(this);

    @Override
    public IDataEvent getEventHandler() {
        return eventHandler;
    }

    @Override
    public IDataDbBackend getDbBackend() {
        return dbHandler;
    }

    /**
     * Null when the table cannot be read.
     */
    public List<GridItem> getItems(boolean includeDeleted) {
        return dbHandler.getItems(includeDeleted);
    }

    public GridItem findItemByType(String type) {
        return dbHandler.getByType(type);
    }

    public GridItem getByType(String type) {
        return findItemByType(type);
    }

    /**
     * Replaces every item (rows marked deleted stay marked).
     */
    public long replaceItems(List<GridItem> items) {
        return dbHandler.saveAll(items);
    }

    public long saveByType(String type, GridItem item) {
        return dbHandler.saveByType(type, item);
    }

    public void insertItems(final List<GridItem> items, final InsertCallback callback) {
        saveItems(items, callback);
    }

    /**
     * Stores the items in this order, replacing the stored list.
     */
    public void saveItems(final List<GridItem> items, final InsertCallback callback) {
        post(new Runnable() {
            @Override
            public void run() {
                deliver(callback, dbHandler.saveAll(items));
            }
        });
    }

    /**
     * Adds the item just before the "add" tile.
     */
    public void addItem(final GridItem item, final InsertCallback callback) {
        post(new Runnable() {
            @Override
            public void run() {
                deliver(callback, dbHandler.saveItem(item));
            }
        });
    }

    public void insertItem(GridItem item, InsertCallback callback) {
        addItem(item, callback);
    }

    /**
     * With markDeleted a preset item is only marked deleted, so a later config merge does not
     * bring it back.
     */
    public void deleteItemByUrl(final String url, final boolean markDeleted, final InsertCallback callback) {
        post(new Runnable() {
            @Override
            public void run() {
                deliver(callback, dbHandler.removeByUrl(url, markDeleted));
            }
        });
    }

    public void removeByUrlWithCallback(String url, boolean markDeleted, InsertCallback callback) {
        deleteItemByUrl(url, markDeleted, callback);
    }

    public void increaseVisitCount(final String url, final InsertCallback callback) {
        post(new Runnable() {
            @Override
            public void run() {
                deliver(callback, dbHandler.incrementVisitCount(url));
            }
        });
    }

    /**
     * Stores the icon on the items with this url.
     */
    public void saveIcon(final String url, final Bitmap icon, final InsertCallback callback) {
        post(new Runnable() {
            @Override
            public void run() {
                deliver(callback, dbHandler.updateBitmap(url, icon));
            }
        });
    }

    public void updateIcon(String url, Bitmap icon, InsertCallback callback) {
        saveIcon(url, icon, callback);
    }

    public void addIcon(String url, Bitmap icon, InsertCallback callback) {
        saveIcon(url, icon, callback);
    }

    /**
     * Overwrites the item stored under url with item (whose url may differ).
     */
    public void updateItem(final String url, final GridItem item, final InsertCallback callback) {
        post(new Runnable() {
            @Override
            public void run() {
                deliver(callback, dbHandler.updateItem(url, item));
            }
        });
    }

    private static void deliver(InsertCallback callback, long result) {
        if (callback != null) {
            callback.onInserted(result);
        }
    }
}
