// Stand-in for Volley's HttpHeaderParser (obfuscated vu): the charset of a response and a plain
// cache entry made from it. Header names are matched case-insensitively.
package com.google.android.gms.b;

import java.util.Map;

public final class vu {

    // HTTP/1.1 default when Content-Type names no charset
    public static final String DEFAULT_CHARSET = "ISO-8859-1";

    private vu() {
    }

    public static String a(Map<String, String> headers) {
        String type = header(headers, "Content-Type");
        if (type != null) {
            for (String param : type.split(";")) {
                String[] pair = param.trim().split("=", 2);
                if (pair.length == 2 && pair[0].trim().equalsIgnoreCase("charset")) {
                    return pair[1].trim().replace("\"", "");
                }
            }
        }
        return DEFAULT_CHARSET;
    }

    public static CacheEntry a(jy response) {
        return new CacheEntry(response.b, response.c, header(response.c, "Date"), header(response.c, "ETag"));
    }

    static String header(Map<String, String> headers, String name) {
        if (headers != null) {
            for (Map.Entry<String, String> h : headers.entrySet()) {
                if (name.equalsIgnoreCase(h.getKey())) {
                    return h.getValue();
                }
            }
        }
        return null;
    }

    public static final class CacheEntry {

        public final byte[] data;
        public final Map<String, String> headers;
        public final String date, etag;

        CacheEntry(byte[] data, Map<String, String> headers, String date, String etag) {
            this.data = data;
            this.headers = headers;
            this.date = date;
            this.etag = etag;
        }
    }
}
