// Stand-in for Google Mobile Ads' AdRequest and its Builder.
// Ads are not rebuilt: a request carries nothing.
package com.google.android.gms.ads;

public class AdRequest {

    // id of the emulator, first in the app's list of test devices
    public static final String DEVICE_ID_EMULATOR = "EMULATOR";

    AdRequest() {
    }

    public static class Builder {
        public AdRequest build() { return new AdRequest(); }
    }
}
