/*
 * Holds cached objects and bitmaps in process memory in an LRU cache with a budget of 1,048,576
 * size units, where a bitmap costs its byte count. Every key passes through HashUtils.hashString
 * before use, and each access locks on the cache, so callers on different threads see a consistent
 * map.
 */
package com.galvano.browser.home.cache;

import android.graphics.Bitmap;

import com.galvano.browser.utils.HashUtils;

/**
 * 提供高速的内存缓存，实现简单的Map接口，其中Key为任意字符串，Value
 * 为任意Java对象或者Bitmap对象。
 */
public class MemoryCacheManager implements IKCacheManager {
	private static MemoryCacheManager instance;
	/* 用于缓存Java对象和Bitmap对象 */
	private MemoryLruCache<String, Object> cache = null;

	private MemoryCacheManager() {
		cache = new MemoryLruCache<String, Object>(1*1024*1024) {
			@Override
			protected int sizeOf(String key, Object value) {
				if (value instanceof Bitmap) {
					Bitmap bitmap = (Bitmap)(value);
					// A 512 by 512 ARGB_8888 bitmap has 1,048,576 bytes and alone fills the whole
					// budget.
					return bitmap.getByteCount();
				}
				return super.sizeOf(key, value);					
			}
		};
	}

	public static synchronized MemoryCacheManager getInstance() {
		if (instance == null) {
			instance = new MemoryCacheManager();
		}
		return instance;
	}

	@Override
	public Object get(String key) {
		synchronized (cache) {
			key = HashUtils.hashString(key);
			// 去高速缓存中找
			Object obj = cache.get(key);
			if (obj instanceof Bitmap) {
				// 可能已被回收，如果是，则从缓存中移除
				Bitmap bmp = (Bitmap) obj;
				// Recycled bitmaps found on read are evicted and reported as missing, so callers
				// never receive one.
				if (bmp.isRecycled()) {
					obj = null;
					cache.remove(key);
				}
			}

			return obj;
		}
	}

	@Override
	public boolean put(String key, Object value) {
		return put(key, value, -1);
	}

	@Override
	public boolean put(String key, Object value, long expired) {
		if (value == null) {
			return false;
		}
		synchronized (cache) {
			// 塞到高速缓存
			key = HashUtils.hashString(key);
			cache.put(key, value);
		}

		return true;
	}
	
	@Override
	public boolean remove(String key) {
		synchronized (cache) {
			key = HashUtils.hashString(key);
			cache.remove(key);
		}
		return true;
	}
	
	public boolean clear() {
		synchronized (cache) {
			cache.evictAll();	
		}
		return true;
	}

	@Override
	public boolean contains(String key) {
		synchronized (cache) {
			key = HashUtils.hashString(key);
			return cache.snapshot().containsKey(key);
		}
	}

	
	public void releaseInstance() {
		// The next getInstance call then builds a new, empty cache.
		instance = null;
	}
}
