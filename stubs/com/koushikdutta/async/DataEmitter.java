// Stand-in for AndroidAsync's com.koushikdutta.async.DataEmitter (not served here), under the
// member names that this program's com.koushikdutta.async.i implements: b(c)/e_() set and get the
// end callback, a(d)/f() the data callback, n() the charset.
package com.koushikdutta.async;

import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.callback.DataCallback;

public interface DataEmitter {
    void b(CompletedCallback callback);

    CompletedCallback e_();

    void a(DataCallback callback);

    DataCallback f();

    String n();
}
