package com.google.android.gms.b;

import java.io.UnsupportedEncodingException;

public class y extends ma<String> {

    private final oc.b<String> a;

    /**
     * Creates a new request with the given method.
     *
     * @param method the request method to use
     * @param url URL to fetch the string at
     * @param listener Listener to receive the String response
     * @param errorListener Error listener
     */
    public y(int method, String url, oc.b<String> listener, oc.a errorListener) {
        super(method, url, errorListener);
        this.a = listener;
    }

    @Override
    protected oc<String> a(jy response) {
        String parsed;
        try {
            // Decodes the body bytes with the charset taken from the response headers; if that
            // charset is unsupported, falls back to the platform default charset instead of
            // failing the request.
            parsed = new String(response.b, vu.a(response.c));
        } catch (UnsupportedEncodingException e) {
            parsed = new String(response.b);
        }
        // The parsed string is returned together with the value derived from the whole response.
        return oc.a(parsed, vu.a(response));
    }

    @Override
    protected void a(String response) {
        a.a(response);
    }

}
