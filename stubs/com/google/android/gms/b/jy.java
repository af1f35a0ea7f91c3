// Stand-in for Volley's NetworkResponse (obfuscated jy): body b and headers c.
package com.google.android.gms.b;

import java.util.Map;

public class jy {

    public final byte[] b;
    public final Map<String, String> c;

    public jy(byte[] b, Map<String, String> c) {
        this.b = b;
        this.c = c;
    }
}
