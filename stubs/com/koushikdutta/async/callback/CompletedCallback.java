// Stand-in for AndroidAsync's com.koushikdutta.async.callback.CompletedCallback (not served here),
// under the member name that this program's com.koushikdutta.async.i calls: a(ex) on completion,
// ex null on success.
package com.koushikdutta.async.callback;

public interface CompletedCallback {
    void a(Exception ex);
}
