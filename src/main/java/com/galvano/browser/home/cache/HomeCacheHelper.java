package com.galvano.browser.home.cache;

/**
 * Held by HomeDataManager next to its memory and disk caches; the caches do the work.
 */
public class HomeCacheHelper {
}
