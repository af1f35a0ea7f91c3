// Stand-in for Google Mobile Ads' AdRequest (obfuscated c_2) and its Builder (c_2.a_2).
// Ads are not rebuilt: a request carries nothing.
package com.google.android.gms.ads;

public class c_2 {

    // id of the emulator, first in the app's list of test devices
    public static final String a = "EMULATOR";

    c_2() {
    }

    public static class a_2 {
        public c_2 a() { return new c_2(); }
    }
}
