/*
 * Manages search engine data over SearchEngineStore: some reads and the save run directly on the
 * caller's thread, while queries and the default-engine update run as Runnables passed to post.
 * addItem chains these steps. It sets the default engine and, when the returned rowid is positive,
 * queries both engine lists, sending each non-empty list as a HomeData event with its own type.
 * Otherwise it reports the failure to SearchEngineStats. The store and SearchEngineLoader are
 * exposed through the backend and event-handler getters.
 */
package com.galvano.browser.data_manage.provider.search_engine;

import com.galvano.browser.data_manage.manager.BaseDataManager;
import com.galvano.browser.data_manage.manager.IDataEvent;
import com.galvano.browser.data_manage.manager.IGetDateEvent;
import com.galvano.browser.data_manage.manager.IGetIDataBackend;
import com.galvano.browser.data_manage.manager.db_manager.IDataDbBackend;
import com.galvano.browser.home.data.HomeData;
import com.galvano.browser.home.data.SearchEngineInfo;
import com.galvano.browser.stats.SearchEngineStats;

import java.util.List;

public class SearchDataProvider extends BaseDataManager implements IGetDateEvent, IGetIDataBackend {


    /**
     * One store serves both the direct methods and the posted tasks.
     */
    private SearchEngineStore dbManager = new SearchEngineStore();
    private SearchEngineLoader eventHandler = new SearchEngineLoader(this);

    public long saveItems(List<SearchEngineInfo> items){
        return dbManager.saveAll(items);
    }

    /**
     * Runs on the caller's thread and returns only the store's getDefault result, unlike
     * loadAllItems.
     */
    public List<SearchEngineInfo> loadItems(){
        return dbManager.getDefault();
    }

    /**
     * Returns getAll. The callback runs inside the posted task.
     */
    public void queryItems(final QueryCallback callback){
        post(new Runnable() {
            @Override
            public void run() {
                List<SearchEngineInfo> items = dbManager.getAll();
                if(callback != null)
                    callback.onResult(items);
            }
        });
    }

    public List<SearchEngineInfo> loadAllItems(){
        return dbManager.getDefaultOrFirst();
    }

    /**
     * The store query runs even when the callback is null; only the delivery is skipped.
     */
    public void queryAllItems(final QueryCallback callback){
        post(new Runnable() {
            @Override
            public void run() {
                List<SearchEngineInfo> items = dbManager.getDefaultOrFirst();
                if(callback != null)
                    callback.onResult(items);
            }
        });
    }

    /**
     * Despite its name, this calls setDefaultEngine with the given name and hands the resulting
     * rowid to the callback inside the posted task.
     */
    public void insertItemAsync(final String item, final UpdateCallback callback) {
        post(new Runnable() {
            @Override
            public void run() {
                long rowid = dbManager.setDefaultEngine(item);
                if(callback != null)
                    callback.onUpdated(rowid);
            }
        });
    }

    public void addItem(final String item){
        insertItemAsync(item, new UpdateCallback() {
            @Override
            public void onUpdated(long rowid) {
                // A rowid of 0 or less counts as failure and is reported with the code and the
                // rowid as text.
                if (rowid > 0) {
                    // Each send posts its own query, so the two lists are read in separate tasks.
                    sendAllItemsEvent();
                    sendRecentItemsEvent();
                } else {
                    SearchEngineStats.reportEngineFailure((byte) 1,
                            "row=" + rowid);
                }
            }
        });

    }


    /**
     * Makes the named engine the default and, when that succeeds, sends the engine lists again.
     */
    public void setSearchEngine(String name) {
        addItem(name);
    }

    private void sendAllItemsEvent(){
        queryAllItems(new QueryCallback() {
            @Override
            public void onResult(List<SearchEngineInfo> items) {
                // A null or empty list sends no event.
                if(items != null && items.size() > 0)
                    sendItems(items, 2320);
            }
        });
    }

    private void sendRecentItemsEvent(){
        queryItems(new QueryCallback() {
            @Override
            public void onResult(List<SearchEngineInfo> items) {
                if(items != null && items.size() > 0)
                    sendItems(items, 2315);
            }
        });
    }

    public void sendItems(List<SearchEngineInfo> items, int eventType){
        // Each event gets a fresh HomeData holding only the search engine list.
        HomeData data = new HomeData();
        data.setSearchEngines(items);

        sendEvent(eventType, data);
    }

    @Override
    public IDataEvent getEventHandler() {
        return eventHandler;
    }

    @Override
    public IDataDbBackend getDbBackend() {
        return dbManager;
    }

    public interface UpdateCallback {
        void onUpdated(long rowid);
    }

    public interface QueryCallback {
        void onResult(List<SearchEngineInfo> items);
    }
}
