// Stand-in for Google Mobile Ads' AdView. Ads are not rebuilt: once a request is
// loaded the view shows a plain solid placeholder of the ad size.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;

public class AdView extends View {

    private String adUnitId;
    private AdSize size;
    private boolean loaded;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) { this.adUnitId = adUnitId; }

    public void setAdSize(AdSize size) { this.size = size; }

    /**
     * No check that the unit id and size are set; the library throws.
     */
    public void loadAd(AdRequest request) {
        loaded = true;
        setBackgroundColor(0xFFBDBDBD);
        requestLayout();
    }

    // a placeholder has nothing to refresh
    public void resume() {
    }

    public void pause() {
    }

    public void destroy() {
        loaded = false;
        setBackground(null);
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        if (!loaded || size == null) {
            setMeasuredDimension(0, 0);
            return;
        }
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int w = size.width < 0 ? dm.widthPixels : Math.round(size.width * dm.density);
        setMeasuredDimension(resolveSize(w, widthSpec), resolveSize(Math.round(size.height * dm.density), heightSpec));
    }
}
