// Stand-in for Ion's request builder com.koushikdutta.ion.IonRequestBuilder (not served here): a()
// sends the request with HttpURLConnection (redirects are not followed, so the caller sees them)
// and hands the response code and headers to the headers callback on the handler given, else on
// the main thread. A request that fails gets no headers callback.
package com.koushikdutta.ion;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.koushikdutta.async.http.i;
import com.koushikdutta.ion.builder.Builders;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

class IonRequestBuilder implements Builders.Any.B {
    private static final String TAG = "Ion";

    private final f ion;
    private final String method;
    private final String url;
    private final Map<String, String> headers = new LinkedHashMap<>();
    private int timeoutMs = 30000;
    private HeadersCallback headersCallback;
    private Handler handler;

    IonRequestBuilder(f ion, String method, String url) {
        this.ion = ion;
        this.method = method;
        this.url = url;
    }

    @Override
    public Builders.Any.B b(int timeoutMs) {
        this.timeoutMs = timeoutMs;
        return this;
    }

    @Override
    public Builders.Any.B c(String name, String value) {
        headers.put(name, value);
        return this;
    }

    @Override
    public Builders.Any.B b(HeadersCallback callback) {
        this.headersCallback = callback;
        return this;
    }

    @Override
    public Builders.Any.B b(Handler handler) {
        this.handler = handler;
        return this;
    }

    @Override
    public void a() {
        final Handler target = handler != null ? handler : new Handler(Looper.getMainLooper());
        final HeadersCallback callback = headersCallback;
        ion.a_3.execute(new Runnable() {
            @Override
            public void run() {
                final e response;
                try {
                    response = request();
                } catch (IOException | RuntimeException ex) {
                    Log.w(TAG, method + " " + url + " failed", ex);
                    return;
                }
                if (callback != null) {
                    target.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.a(response);
                        }
                    });
                }
            }
        });
    }

    private e request() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod(method);
            // Redirects are never followed in this stub, so a 3xx code and its Location header
            // reach the headers callback as they are, unlike Ion, whose request builder follows
            // redirects unless told otherwise.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(timeoutMs);
            connection.setReadTimeout(timeoutMs);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            int code = connection.getResponseCode();
            return new e(code, new i(connection.getHeaderFields()));
        } finally {
            connection.disconnect();
        }
    }
}
