// Stand-in for Google Mobile Ads' AdSize (obfuscated d_2): a width and height in dp.
package com.google.android.gms.ads;

public final class d_2 {

    public static final d_2 a = new d_2(320, 50);   // BANNER
    public static final d_2 b = new d_2(468, 60);   // IAB_BANNER
    public static final d_2 d = new d_2(728, 90);   // IAB_LEADERBOARD
    public static final d_2 g = new d_2(-1, 50);    // SMART_BANNER, full width

    final int width, height;

    private d_2(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
