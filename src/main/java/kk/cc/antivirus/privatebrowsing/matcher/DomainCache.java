/*
 * Memoizes Guava's top private domain lookup, such as "a.b.example.co.uk" to "example.co.uk", in
 * one process-wide LRU cache of up to 500 entries.
 */
package kk.cc.antivirus.privatebrowsing.matcher;

import android.util.LruCache;

class DomainCache {


    private static LruCache<String, String> cache = new LruCache<>(500);


    public static String getTopPrivateDomain(String domain) {
        String result = cache.get(domain);
        if (result != null)
            return result;

        result = com.google.common.net.InternetDomainName.from(domain).topPrivateDomain().toString();
        cache.put(domain, result);
        return result;

    }
}
