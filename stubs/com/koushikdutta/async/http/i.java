// Stand-in for AndroidAsync's response headers com.koushikdutta.async.http.Headers (obfuscated "i";
// not served here), under the member name FetchUrlMimeType calls: a(name) is the first value of
// that header, the name matched without regard to case, or null.
package com.koushikdutta.async.http;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class i {
    private final Map<String, List<String>> a_3 = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    /** From HttpURLConnection.getHeaderFields(); the status line (null name) is left out. */
    public i(Map<String, List<String>> fields) {
        for (Map.Entry<String, List<String>> entry : fields.entrySet()) {
            if (entry.getKey() != null && !entry.getValue().isEmpty()) {
                a_3.put(entry.getKey(), entry.getValue());
            }
        }
    }

    public String a(String name) {
        List<String> values = a_3.get(name);
        return values == null ? null : values.get(0);
    }
}
