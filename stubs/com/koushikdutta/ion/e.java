// Stand-in for Ion's com.koushikdutta.ion.HeadersResponse (obfuscated "e"; not served here), under
// the member names FetchUrlMimeType calls: a() the response headers, b() the response code.
package com.koushikdutta.ion;

import com.koushikdutta.async.http.i;

public class e {
    private final int a_3;
    private final i b_3;

    e(int code, i headers) {
        this.a_3 = code;
        this.b_3 = headers;
    }

    public i a() {
        return b_3;
    }

    public int b() {
        return a_3;
    }
}
