// Stand-in for AndroidAsync's com.koushikdutta.async.callback.DataCallback (not served here): the
// data callback that this program's com.koushikdutta.async.i stores. No member is called.
package com.koushikdutta.async.callback;

public interface DataCallback {
}
