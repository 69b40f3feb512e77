/*
 * A process-wide singleton that resolves each request through a chain. A picture in memory is
 * answered at once; otherwise work is queued on HomeTaskDispatcher with the URL as key, where
 * asset paths are decoded, then the memory and disk caches are checked, then a download starts.
 * The waiting and downloads maps are both guarded by the waiting map's lock, and together they let
 * one network fetch serve every listener for a URL. finish removes a URL's list and id together
 * and hands the result to each waiter.
 */
package com.galvano.browser.home;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.galvano.browser.home.cache.DiskCacheManager;
import com.galvano.browser.home.cache.MemoryCacheManager;
import com.galvano.browser.home.network.HomeNetworkManager;
import com.galvano.browser.http.HttpManager;
import com.galvano.browser.utils.AssetsUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads pictures by URL: from the memory cache, the disk cache, the assets ("assets://path") or
 * the network, and keeps what it downloads in both caches. Requests for a URL already being
 * downloaded wait for that download. Results may arrive on any thread.
 */
public class ImageLoader {
    private static final String ASSETS = "assets://";

    private static ImageLoader instance;

    private final Context context;
    /** Requests waiting for the download of their URL. */
    private final Map<String, List<Waiting>> waiting = new HashMap<String, List<Waiting>>();
    /** HttpManager message id of each running download. */
    private final Map<String, Integer> downloads = new HashMap<String, Integer>();

    /**
     * One caller's request and listener, held until the shared download for its URL ends.
     */
    private static class Waiting {
        final ImageRequest<Bitmap> request;
        final LoadListener<Bitmap> listener;

        Waiting(ImageRequest<Bitmap> request, LoadListener<Bitmap> listener) {
            this.request = request;
            this.listener = listener;
        }
    }

    private ImageLoader(Context context) {
        // Keeps the application context when there is one, so the singleton does not hold on to an
        // activity.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * The context only matters on the first call; later calls return the existing loader whatever
     * they pass.
     */
    public static synchronized ImageLoader getInstance(Context context) {
        if (instance == null) {
            instance = new ImageLoader(context);
        }
        return instance;
    }

    /**
     * Drops the pictures kept in memory and forgets the waiting requests.
     */
    public static void clearCache() {
        // Disk entries stay. Downloads already running keep going, and their results reach finish
        // with no waiting list, so they are dropped.
        MemoryCacheManager.getInstance().clear();
        ImageLoader loader;
        // The instance is read under the class lock, then the maps are cleared under their own
        // lock, so the two locks are never held together.
        synchronized (ImageLoader.class) {
            loader = instance;
        }
        if (loader != null) {
            synchronized (loader.waiting) {
                loader.waiting.clear();
                loader.downloads.clear();
            }
        }
    }

    /**
     * The cached picture of the URL (memory, then disk), or null.
     */
    public Bitmap getBitmap(String url) {
        if (url == null || url.isEmpty()) {
            return null;
        }
        Object cached = MemoryCacheManager.getInstance().get(url);
        if (cached instanceof Bitmap) {
            return (Bitmap) cached;
        }
        // A disk hit is copied into memory, so the next load of this URL is answered on the
        // caller's thread.
        Object stored = DiskCacheManager.getInstance().get(url);
        if (stored instanceof Bitmap) {
            MemoryCacheManager.getInstance().put(url, stored);
            return (Bitmap) stored;
        }
        return null;
    }

    /**
     * A picture in memory is delivered at once on the caller's thread; everything else on a
     * worker thread.
     */
    public void load(final ImageRequest<Bitmap> request, final LoadListener<Bitmap> listener) {
        final String url = request.getUrl();
        if (url == null || url.isEmpty()) {
            listener.onLoadFail(request, new IllegalArgumentException("no image url"));
            return;
        }
        Object cached = MemoryCacheManager.getInstance().get(url);
        if (cached instanceof Bitmap) {
            request.setFromCache(true);
            request.setData((Bitmap) cached);
            listener.onLoadSuccess(request);
            return;
        }
        // Posted with replacePending false, so repeated loads of one URL all run in order instead
        // of replacing each other.
        HomeTaskDispatcher.post(url, new Runnable() {
            @Override
            public void run() {
                // Asset URLs skip the cache lookups here, but loadAsset puts the decoded picture
                // into memory, so a later load of the same URL is served at once.
                if (url.startsWith(ASSETS)) {
                    loadAsset(url.substring(ASSETS.length()), request, listener);
                    return;
                }
                Bitmap stored = getBitmap(url);
                if (stored != null) {
                    request.setFromCache(true);
                    request.setData(stored);
                    listener.onLoadSuccess(request);
                    return;
                }
                download(url, new Waiting(request, listener));
            }
        }, false);
    }

    /**
     * Forgets the requests waiting for the URL and stops its download.
     */
    public void cancel(String url) {
        Integer id;
        synchronized (waiting) {
            waiting.remove(url);
            // The id is removed under the same lock as in finish, so only one of cancel and finish
            // gets it.
            id = downloads.remove(url);
        }
        if (id != null) {
            HttpManager.getInstance().cancel(id);
        }
    }

    private void loadAsset(String path, ImageRequest<Bitmap> request, LoadListener<Bitmap> listener) {
        try {
            Bitmap bitmap = AssetsUtil.loadAssetBitmap(context, path);
            if (bitmap == null) {
                listener.onLoadFail(request, new IOException("cannot decode asset " + path));
                return;
            }
            MemoryCacheManager.getInstance().put(request.getUrl(), bitmap);
            request.setFromCache(false);
            request.setData(bitmap);
            listener.onLoadSuccess(request);
        } catch (IOException e) {
            listener.onLoadFail(request, e);
        }
    }

    private void download(final String url, Waiting first) {
        // The check and the insert happen under one lock. Of two concurrent requests for a URL,
        // only one creates the list and starts the fetch; the other appends itself and returns.
        synchronized (waiting) {
            List<Waiting> list = waiting.get(url);
            if (list != null) {
                list.add(first);
                return;
            }
            list = new ArrayList<Waiting>();
            list.add(first);
            waiting.put(url, list);
        }
        // A new HomeNetworkManager each time takes the current HttpManager: the engine shuts the
        // old one down when it is destroyed.
        int id = new HomeNetworkManager().downloadBytes(url, new KLoadListener<byte[]>() {
            @Override
            public void onLoadStart() {
            }

            @Override
            public void onLoadSuccess(byte[] data) {
                Bitmap bitmap = null;
                try {
                    // A null payload, an undecodable one, or running out of memory while decoding
                    // all end as one failure reported to every waiter.
                    bitmap = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
                } catch (OutOfMemoryError e) {
                    bitmap = null;
                }
                if (bitmap == null) {
                    finish(url, null, new IOException("cannot decode image " + url));
                    return;
                }
                // The picture is cached before finish. A load that arrives after the waiting list
                // is removed then finds it in memory instead of starting a second download.
                MemoryCacheManager.getInstance().put(url, bitmap);
                DiskCacheManager.getInstance().put(url, bitmap);
                finish(url, bitmap, null);
            }

            @Override
            public void onLoadError(Exception e) {
                finish(url, null, e);
            }

            @Override
            public void onLoadFinish() {
            }
        });
        // The id is stored only while the list still exists; if finish or cancel has already
        // removed it, storing the id would leave an entry that nothing removes.
        synchronized (waiting) {
            if (waiting.containsKey(url)) {
                downloads.put(url, id);
            }
        }
    }

    private void finish(String url, Bitmap bitmap, Exception error) {
        List<Waiting> list;
        synchronized (waiting) {
            list = waiting.remove(url);
            downloads.remove(url);
        }
        // No list means cancel or clearCache already dropped the waiters, so the result is
        // discarded.
        if (list == null) {
            return;
        }
        // Listeners run outside the lock, so other threads can queue or cancel requests meanwhile.
        // Every waiter gets the same Bitmap instance, or the same error.
        for (Waiting w : list) {
            if (bitmap != null) {
                w.request.setFromCache(false);
                w.request.setData(bitmap);
                w.listener.onLoadSuccess(w.request);
            } else {
                w.listener.onLoadFail(w.request, error);
            }
        }
    }
}
