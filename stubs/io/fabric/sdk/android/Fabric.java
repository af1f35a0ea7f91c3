// Stand-in for Fabric (obfuscated a.a.a.a.c). Crash reporting is not rebuilt: a(context, kits)
// only remembers the kits it was started with.
package a.a.a.a;

import android.content.Context;

public final class c {

    static com.a.a.a_2[] kits;

    private c() {
    }

    public static void a(Context context, com.a.a.a_2... kits) {
        c.kits = kits;
    }
}
