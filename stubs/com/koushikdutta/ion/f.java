// Stand-in for Ion's com.koushikdutta.ion.Ion (obfuscated "f"; not served here), under the member
// names FetchUrlMimeType calls: a(context) the instance, d(method, url) a request builder whose
// requests are made with HttpURLConnection on a background thread.
package com.koushikdutta.ion;

import android.content.Context;

import com.koushikdutta.ion.builder.Builders;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class f {
    private static f sInstance;

    final ExecutorService a_3 = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "ion");
            thread.setDaemon(true);
            return thread;
        }
    });

    private f() {
    }

    public static synchronized f a(Context context) {
        if (sInstance == null) {
            sInstance = new f();
        }
        return sInstance;
    }

    public Builders.Any.B d(String method, String url) {
        return new IonRequestBuilder(this, method, url);
    }
}
