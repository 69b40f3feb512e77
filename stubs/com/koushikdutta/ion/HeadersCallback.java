// Stand-in for Ion's com.koushikdutta.ion.HeadersCallback (not served here), under the member name
// FetchUrlMimeType implements: a(response) once the response headers have arrived.
package com.koushikdutta.ion;

public interface HeadersCallback {
    void a(e headers);
}
