/*
 * Draws a 20-pixel tile split into four 10-pixel quarters, three filled with colors and one left
 * as background, and wraps it in a shader that repeats in both directions. getPatternShader builds
 * it on the first call and caches it in a static field, so later calls return that same shader.
 */
package com.fenredor.ktimer.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;

/**
 * Builds a repeating checkered tile and exposes it as a lazily created shader.
 */
final class PatternTiles {
    private static Shader patternShader = null;

    static void buildPattern() {
        int tileSize = 20;
        Bitmap bitmap = Bitmap.createBitmap(tileSize, tileSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint darkCell = new Paint();
        Paint midCell = new Paint();
        Paint lightCell = new Paint();
        darkCell.setColor(Color.rgb(198, 9, 41));
        midCell.setColor(Color.rgb(224, 135, 146));
        lightCell.setColor(Color.rgb(226, 172, 181));
        int halfCell = tileSize / 2;
        // Bottom-right quarter keeps the background color
        bitmap.eraseColor(Color.argb(255, 251, 250, 250));
        // The erase above must run first because it overwrites every pixel; these fills then cover
        // the top-left, bottom-left and top-right quarters.
        canvas.drawRect(0, 0, halfCell, halfCell, darkCell);
        canvas.drawRect(0, halfCell, halfCell, tileSize, lightCell);
        canvas.drawRect(halfCell, 0, tileSize, halfCell, midCell);
        patternShader = new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
    }

    /**
     * Calling buildPattern directly replaces the cached shader.
     */
    static Shader getPatternShader() {
        if (patternShader == null) {
            buildPattern();
        }
        return patternShader;
    }
}
