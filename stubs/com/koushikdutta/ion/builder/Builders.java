// Stand-in for Ion's com.koushikdutta.ion.builder.Builders (not served here), under the member
// names FetchUrlMimeType calls on a request builder: b(ms) timeout, c(name, value) header,
// b(callback) headers callback, b(handler) where callbacks run, a() send the request.
package com.koushikdutta.ion.builder;

import android.os.Handler;

import com.koushikdutta.ion.HeadersCallback;

public interface Builders {
    interface Any {
        interface B {
            B b(int timeoutMs);

            B c(String name, String value);

            B b(HeadersCallback callback);

            B b(Handler handler);

            void a();
        }
    }
}
