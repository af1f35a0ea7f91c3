// Stand-in for Fabric. Crash reporting is not rebuilt: with(context, kits) only remembers the kits
// it was started with.
package io.fabric.sdk.android;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

public final class Fabric {

    static Crashlytics[] kits;

    private Fabric() {
    }

    public static void with(Context context, Crashlytics... kits) {
        // Later calls replace the kits; the library keeps the first.
        Fabric.kits = kits;
    }
}
