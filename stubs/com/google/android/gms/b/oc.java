// Stand-in for Volley's Response (obfuscated oc): a parsed result and its cache entry, with the
// listener (oc.b) and error listener (oc.a) interfaces.
package com.google.android.gms.b;

public class oc<T> {

    public final T result;
    public final vu.CacheEntry cacheEntry;

    private oc(T result, vu.CacheEntry cacheEntry) {
        this.result = result;
        this.cacheEntry = cacheEntry;
    }

    public static <T> oc<T> a(T result, vu.CacheEntry cacheEntry) {
        return new oc<>(result, cacheEntry);
    }

    public interface b<T> {
        void a(T response);
    }

    public interface a {
        void a(Exception error);
    }
}
