// Stand-in for Volley's Request (obfuscated ma), the base of y: keeps method, url and error
// listener; b(jy) parses a response with a(jy) and delivers the result with a(T).
package com.google.android.gms.b;

public abstract class ma<T> {

    final int method;
    final String url;
    private final oc.a errorListener;

    public ma(int method, String url, oc.a errorListener) {
        this.method = method;
        this.url = url;
        this.errorListener = errorListener;
    }

    protected abstract oc<T> a(jy response);

    protected abstract void a(T response);

    public final void b(jy response) {
        oc<T> parsed;
        try {
            parsed = a(response);
        } catch (RuntimeException e) {
            if (errorListener != null) {
                errorListener.a(e);
            }
            return;
        }
        a(parsed.result);
    }
}
