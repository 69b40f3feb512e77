package com.galvano.browser.data_manage.provider.recommend;

import com.galvano.browser.EngineController;
import com.galvano.browser.data_manage.manager.BaseDataManager;
import com.galvano.browser.data_manage.manager.IDataEvent;
import com.galvano.browser.data_manage.manager.IGetDateEvent;
import com.galvano.browser.data_manage.manager.IGetIDataBackend;
import com.galvano.browser.data_manage.manager.db_manager.IDataDbBackend;

import java.util.List;

/**
 * The recommended sites, stored in data.db and published on the engine's HomeData.
 */
public class RecommendDataProvider extends BaseDataManager implements IGetDateEvent, IGetIDataBackend {

    private final RecommendTable table = new RecommendTable();
    private final RecommendEventHandler eventHandler = new RecommendEventHandler(this);

    public interface QueryCallback {
        void onQueryResult(List<RecommandUtil.RecommandItem> items);
    }

    public interface UpdateCallback {
        void onUpdated(long rowid);
    }

    @Override
    public IDataEvent getEventHandler() {
        return eventHandler;
    }

    @Override
    public IDataDbBackend getDbBackend() {
        return table;
    }

    /**
     * The callback runs on the data thread with the stored items, or null when the table cannot
     * be read.
     */
    public void queryItems(final QueryCallback callback) {
        post(new Runnable() {
            @Override
            public void run() {
                List<RecommandUtil.RecommandItem> items = table.loadAll();
                if (callback != null) {
                    callback.onQueryResult(items);
                }
            }
        });
    }

    public void queryRecommendItems(QueryCallback callback) {
        queryItems(callback);
    }

    /**
     * Replaces the stored items; returns the last row id, 0 when none was stored, -1 on failure.
     */
    public long saveItems(List<RecommandUtil.RecommandItem> items) {
        return table.replaceAll(items);
    }

    public void saveItemsAsync(final List<RecommandUtil.RecommandItem> items, final UpdateCallback callback) {
        post(new Runnable() {
            @Override
            public void run() {
                long rowid = saveItems(items);
                if (callback != null) {
                    callback.onUpdated(rowid);
                }
            }
        });
    }

    /**
     * Puts the new items on the engine's HomeData, where the recommend view reads them.
     */
    public void notifyItemsChanged(List<RecommandUtil.RecommandItem> items) {
        EngineController.getInstance().getHomeData().setRecommendItems(items);
    }
}
