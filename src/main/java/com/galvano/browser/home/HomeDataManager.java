/*
 * Loads home page data in stages. It first answers from the in-memory cache or the disk cache,
 * then passes the request to dispatchLoad for a fresh load, so one listener can be called more
 * than once. dispatchLoad routes by HomeDataType to loaders that start network work and record the
 * returned task id in pendingRequests under the type name. Fresh home data that lacks settings or
 * groups is patched from the bundled asset JSON or the caches, then written back to both caches.
 * The manager is a singleton that release tears down and getInstance rebuilds; scheduleRefresh
 * starts a periodic reload that notifies the listeners list.
 */
package com.galvano.browser.home;

import android.content.Context;

import com.galvano.browser.EngineController;
import com.galvano.browser.home.cache.DiskCacheManager;
import com.galvano.browser.home.cache.HomeCacheHelper;
import com.galvano.browser.home.cache.MemoryCacheManager;
import com.galvano.browser.home.data.HomeData;
import com.galvano.browser.home.data.HomeDataDraft;
import com.galvano.browser.home.data.HomeGroup;
import com.galvano.browser.home.data.HomeSetting;
import com.galvano.browser.home.network.HomeNetworkManager;
import com.galvano.browser.home.network.IHomeDataParser;
import com.galvano.browser.home.network.parser.HomeDataParser;
import com.galvano.browser.model.IManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class HomeDataManager implements IManager {

    private HomeNetworkManager networkService = null;
    private MemoryCacheManager memoryCache = null;
    private DiskCacheManager diskCache = null;
    private HomeCacheHelper cacheHelper = null;

    /**
     * Read by refreshTask to reach the live manager; release sets it to null so the next
     * getInstance builds a new manager with a new network service.
     */
    private static HomeDataManager _self = null;
    private Timer refreshTimer = null;
    private LinkedList<LoadListener<HomeData>> listeners = null;
    /**
     * Seeds the request with the best data at hand (memory, then disk, then the bundled asset) and
     * marks it as coming from cache. That flag makes loadHomeData skip its default-data
     * pre-answer, so only the network result reaches the listeners.
     */
    private TimerTask refreshTask = new TimerTask() {
        @Override
        public void run() {
            ImageRequest<HomeData> req = new ImageRequest<HomeData>(HomeDataType.HOME_DATA);
            req.setFromCache(true);
            HomeData data = (HomeData) memoryCache.get(req.getType().name());
            if (data == null) {
                data = (HomeData) diskCache.get(req.getType().name());
                if (data == null) {
                    data = readDefaultHomeData();
                }
            }

            req.setData(data);

            // After release this is null and the run does nothing.
            if (_self != null) {
                _self.loadHomeData(req, new LoadListener<HomeData>() {
                    @Override
                    public void onLoadSuccess(ImageRequest<HomeData> imageRequest) {
                        if (listeners == null)
                            return;
                        // A null entry ends the loop, so no listener after it is called.
                        for (LoadListener<HomeData> lis : listeners) {
                            if (lis != null)
                                lis.onLoadSuccess(imageRequest);
                            else
                                return;
                        }
                    }

                    @Override
                    public void onLoadFail(ImageRequest<HomeData> imageRequest, Exception e) {
                        if (listeners == null)
                            return;
                        for (LoadListener<HomeData> lis : listeners) {
                            if (lis != null)
                                lis.onLoadFail(imageRequest, e);
                            else
                                return;
                        }
                    }
                });
            }
        }
    };
    /**
     * Holds the latest network task id per type name; a newer request of the same type overwrites
     * the older id.
     */
    private HashMap<String, Integer> pendingRequests = null;

    private Context context = null;

    /**
     * Names double as keys for both caches, the dispatcher and pendingRequests. dispatchLoad
     * routes only HOME_DATA, SEARCH_ENGINE and SEARCH_SUGGESTION; other types start no load.
     */
    public enum HomeDataType {
        HOME_DATA,
        SEARCH_ENGINE,
        MUTI_WEATHER,
        LOCATION,
        SEARCH_SUGGESTION,
        HOME_NEWS,
        GAME_ADB2
    }

    /**
     * Every field starts as null, so each branch runs once per instance. The network service is
     * created and initialised per manager, while the caches are shared instances; context can
     * still be null here, and readDefaultHomeData retries it.
     */
    private HomeDataManager() {
        if (networkService == null) {
            networkService = new HomeNetworkManager();
            networkService.init();
        }

        if (memoryCache == null) {
            memoryCache = MemoryCacheManager.getInstance();
        }

        if (diskCache == null) {
            diskCache = DiskCacheManager.getInstance();
        }

        if (cacheHelper == null) {
            cacheHelper = new HomeCacheHelper();
        }

        if (pendingRequests == null)
            pendingRequests = new HashMap<String, Integer>();

        if (context == null) {
            context = EngineController.getAppContext();
        }
    }


    public static synchronized HomeDataManager getInstance() {
        if (_self == null) {
            _self = new HomeDataManager();
        }
        return _self;
    }


    /**
     * Tears down under the instance lock: it stops network work, empties both caches, drops
     * pending ids and listeners, cancels the timer and unpublishes the singleton. It always
     * returns 0.
     */
    @Override
    public int release() {
        synchronized (this) {
            if (networkService != null)
                networkService.release();

            if (memoryCache != null)
                memoryCache.clear();

            if (diskCache != null)
                diskCache.clear();

            if (pendingRequests != null)
                pendingRequests.clear();

            if (listeners != null)
                listeners.clear();

            if (refreshTimer != null)
                refreshTimer.cancel();

            _self = null;
            return 0;
        }
    }


    /**
     * A memory hit with a non-null listener is answered on the caller's thread, and dispatchLoad
     * also runs there. Otherwise the disk read and dispatchLoad run in a task posted under the
     * type name. A null request or type goes to the listener as IllegalArgumentException.
     */
    public <T extends Serializable> void load(final ImageRequest<T> request, final LoadListener<T> listener) {
        if (request == null || request.getType() == null) {
            if (listener != null)
                listener.onLoadFail(request, new IllegalArgumentException("KLoadContext and type cannot be NULL!"));
            return;
        }

        Runnable task;
        // A null memory entry or a missing listener falls through to the disk or dispatcher path
        // below.
        if (memoryCache.contains(request.getType().name())) {
            T data = (T) memoryCache.get(request.getType().name());
            if (data != null && listener != null) {
                request.setFromCache(true);
                request.setData(data);
                listener.onLoadSuccess(request);
                dispatchLoad(request, listener); //在加载缓存数据后再加载一次，从内存获取已经即时返回
                return;
            }
        }

        if (diskCache.contains(request.getType().name())) {
            task = new Runnable() {
                @Override
                public void run() {
                    T data = (T) diskCache.get(request.getType().name());
                    if (data == null) {
                        dispatchLoad(request, listener);
                    } else {
                        if (data != null && listener != null) {
                            request.setFromCache(true);
                            request.setData(data);
                            listener.onLoadSuccess(request);
                        }
                        dispatchLoad(request, listener);
                    }

                }
            };

        } else {
            task = new Runnable() {
                @Override
                public void run() {
                    dispatchLoad(request, listener);
                }
            };
        }

        HomeTaskDispatcher.post(request.getType().name(), task, true);
    }

    /**
     * Runs refreshTask first after 3 hours and then every 3 hours (3 * 3600 * 1000 = 10,800,000
     * ms). The null check keeps the single TimerTask from being scheduled twice, which Timer
     * rejects with IllegalStateException.
     */
    public void scheduleRefresh() {
        synchronized (this) {
            if (refreshTimer == null) {
                refreshTimer = new Timer();
                refreshTimer.schedule(refreshTask, 3 * 3600 * 1000, 3 * 3600 * 1000);
            }
        }
    }

    /**
     * Clears fromCache so that the fresh answer is told apart from the cached one. A request that
     * arrives with no data then gets the bundled default from loadHomeData before the network
     * result.
     */
    private <T extends Serializable> void dispatchLoad(ImageRequest<T> request, LoadListener<T> listener) {

        request.setFromCache(false);

        switch (request.getType()) {
            case HOME_DATA:
                loadHomeData(request, listener);
                break;
            case SEARCH_ENGINE:
                loadSearchEngine(request, listener);
                break;
            case SEARCH_SUGGESTION:
                loadSearchSuggestion(request, listener);
                break;
            default:
                break;
        }

    }

    /**
     * Answers with a HomeDataDraft that pairs the request's query with the fetched strings and is
     * never cached. The cast to T is unchecked, so the listener's type must accept HomeDataDraft.
     */
    private <T> void loadSearchSuggestion(final ImageRequest<T> request, final LoadListener<T> listener) {
        int taskId = networkService.fetchUrlList(request.getUrl(), new ResultCallback<List<String>>() {
            @Override
            public void onSuccess(List<String> strings) {
                HomeDataDraft draft = new HomeDataDraft();
                draft.setQuery(request.getQuery());
                draft.setSuggestions(strings);
                request.setData((T) draft);
                if (listener != null)
                    listener.onLoadSuccess(request);
            }

            @Override
            public void onFailure(Exception e) {
                if (listener != null)
                    listener.onLoadFail(request, e);
            }
        });
        // Locked because loaders run on the caller's thread, the dispatcher's thread and the
        // refresh timer thread.
        synchronized (pendingRequests) {
            pendingRequests.put(request.getType().name(), taskId);
        }
    }

    /**
     * Can call the listener twice. It answers first with bundled data, but only when no cached
     * data was supplied (data null and fromCache false), then with the network result after
     * fillMissingFields has patched and cached it. A network failure is reported as a new
     * IOException without the original cause.
     */
    private <T> void loadHomeData(final ImageRequest<T> request, final LoadListener<T> listener) {
        if (listener != null && request.getData() == null && request.isFromCache() == false) {
            HomeData defaultData = readDefaultHomeData();
            if (defaultData != null) {
                request.setData((T) defaultData);
                listener.onLoadSuccess(request);
            }
        }

        int taskId = networkService.getHomeData(new ResultCallback<HomeData>() {

            @Override
            public void onSuccess(final HomeData data) {
                fillMissingFields(data);
                request.setData((T) data);
                if (listener != null)
                    listener.onLoadSuccess(request);
            }

            @Override
            public void onFailure(Exception e) {
                if (listener != null)
                    listener.onLoadFail(request, new IOException());
            }
        });

        synchronized (pendingRequests) {
            pendingRequests.put(request.getType().name(), taskId);
        }
    }

    /**
     * Replaces a null or empty settings list or groups list with the list of the highest version
     * among the bundled asset, the disk cache and the memory cache. The sources are checked in
     * that order, and only a strictly greater version wins. Example: asset version 3, disk 5,
     * memory 5 gives the disk list at version 5, because the memory version is not greater. The
     * version field is overwritten along with the list. Complete data skips the repair but is
     * still cached.
     */
    private void fillMissingFields(HomeData data) {
        if (data == null)
            return;
        List<HomeSetting> setting = data.getSettings();
        List<HomeGroup> group = data.getGroups();
        if (setting == null || setting.size() == 0 || group == null || group.size() == 0) {
            // Both caches are read before the writes below, so they still hold the previous home
            // data.
            HomeData fileCache = (HomeData) diskCache.get(HomeDataType.HOME_DATA.name());
            HomeData memCache = (HomeData) memoryCache.get(HomeDataType.HOME_DATA.name());
            HomeData assertsData = readDefaultHomeData();
            List<HomeSetting> tempSetting = null;
            List<HomeGroup> tempGroup = null;
            int maxGroupVersion = 0;
            int maxSettingVersion = 0;
            if (setting == null || setting.size() == 0) {
                tempSetting = assertsData.getSettings();
                maxSettingVersion = assertsData.getSettingVersion();
                if (fileCache != null && fileCache.getSettingVersion() > maxSettingVersion && fileCache.getSettings() != null && fileCache.getSettings().size() > 0) {
                    tempSetting = fileCache.getSettings();
                    maxSettingVersion = fileCache.getSettingVersion();
                }

                if (memCache != null && memCache.getSettingVersion() > maxSettingVersion && memCache.getSettings() != null && memCache.getSettings().size() > 0) {
                    tempSetting = memCache.getSettings();
                    maxSettingVersion = memCache.getSettingVersion();
                }

                data.setSettings(tempSetting);
                data.setSettingVersion(maxSettingVersion);
            }

            if (group == null || group.size() == 0) {
                tempGroup = assertsData.getGroups();
                maxGroupVersion = assertsData.getGroupVersion();
                if (fileCache != null && fileCache.getGroupVersion() > maxGroupVersion && fileCache.getGroups() != null && fileCache.getGroups().size() > 0) {
                    tempGroup = fileCache.getGroups();
                    maxGroupVersion = fileCache.getGroupVersion();
                }

                if (memCache != null && memCache.getGroupVersion() > maxGroupVersion && memCache.getGroups() != null && memCache.getGroups().size() > 0) {
                    tempGroup = memCache.getGroups();
                    maxGroupVersion = memCache.getGroupVersion();
                }
                data.setGroups(tempGroup);
                data.setGroupVersion(maxGroupVersion);
            }
        }

        //填充完成后再次更新缓存
        memoryCache.put(HomeDataType.HOME_DATA.name(), data);
        diskCache.put(HomeDataType.HOME_DATA.name(), data);
    }

    /**
     * Reads and parses the bundled homedefaultdata/homedata.json. Lines are joined with no
     * separator because readLine drops line breaks. It returns null when there is no Context or
     * when reading or parsing fails; the errors are only printed.
     */
    private HomeData readDefaultHomeData() {
        if (context == null) {
            context = EngineController.getAppContext();
            if (context == null)
                return null;
        }
        HomeData result = null;

        BufferedReader reader = null;
        StringBuilder sb = new StringBuilder();
        String line;
        InputStream stream = null;
        try {
            stream = context.getAssets().open("homedefaultdata/homedata.json");
            reader = new BufferedReader(new InputStreamReader(stream));
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            result = new HomeDataParser().parse(sb.toString());
        } catch (IOException e) {
            e.printStackTrace();
        } catch (IHomeDataParser.HomeDataParseException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // The stream is closed on its own in case the reader was never built around it.
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return result;

    }

    private <T> void loadSearchEngine(ImageRequest<T> request, LoadListener<T> listener) {
        // TODO: 加载搜索引擎
    }
}
