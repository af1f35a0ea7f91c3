package com.fenredor.ktimer.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.shapes.PathShape;

import com.fenredor.ktimer.TimerDial;

/**
 * Draws a timer disc resembling a pie into a cached bitmap.
 * The bitmap is redrawn only when the time, the size or the theme
 * has changed; otherwise it is only copied to the screen.
 */
final class TimerPieDrawable extends BaseDrawer {

    /* body of time "pie" */
    private final Paint fillPaint;
    private final Paint numberPaint;
    private final Paint highlightPaint;

    private Paint clearPaint;
    private Paint shaderPaint;
    private final Paint strokePaint;

    /* markers */
    private final Paint markPaint;

    private Rect dstRect;
    private Rect srcRect;
    private boolean dirty;
    private boolean initialized;

    /* temporary rectangle */
    private Rect offsetRect;

    private Bitmap bitmap;
    private Canvas canvas;

    private int center;

    private boolean segmented;

    private float scale;

    /* dimensions */
    private int themeIndex;
    private int drawSize;
    private int bitmapSize;
    private int lastSize;

    private boolean hasSize;
    boolean needsUpdate;
    private boolean highlighted;
    private boolean solidFill;

    /* shape and matrices */
    private PathShape tickShape;
    final Matrix transform;
    final Matrix rotation;
    private Path sweepPath;
    private final RectF innerBounds;
    private final RectF outerBounds;

    /* palette */
    private int lastPaletteKey;
    private ThemePalette palette;

    private final TimerRenderer rndr;


    /**
     * Constructor.
     *
     * @param rndr provides typeface
     */
    // package-private
    TimerPieDrawable(TimerRenderer rndr) {
        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        numberPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        srcRect = new Rect();
        dstRect = new Rect();
        offsetRect = new Rect();

        dirty = true;
        initialized = false;
        needsUpdate = true;

        this.rndr = rndr;

        transform = new Matrix();
        rotation = new Matrix();

        lastPaletteKey = -1;
        sweepPath = new Path();
        outerBounds = new RectF(-125.0f, -125.0f, 125.0f, 125.0f);
        innerBounds = new RectF(-36.0f, -36.0f, 36.0f, 36.0f);

        markPaint.setColor(0xff000000);
        markPaint.setTypeface(rndr.typeface);
        markPaint.setTextAlign(Paint.Align.CENTER);
        markPaint.setTextSize(16.0f);
        markPaint.setStrokeWidth(1.5f);

        numberPaint.setTypeface(rndr.typeface);
        numberPaint.setTextSize(16.0f);
        numberPaint.setTextAlign(Paint.Align.CENTER);

        strokePaint.setColor(0xffffffff);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(1.5f);

        clearPaint.setColor(Color.TRANSPARENT);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        tickShape = ArrowShapes.getTriangleShape();
    }

    /**
     * Computes the stroke width for the given scale, at least 1.5.
     *
     * @param scale       the drawing scale
     * @param densityDpi, the value depending on the screen density
     */
    private static float strokeWidthFor(float scale, int densityDpi) {
        // Width in drawing units, so it looks constant on screen: at 320 dpi and scale 1 it is
        // 1.5*320/160/1 = 3.0. The negated test also maps NaN to 1.5.
        float strokeWidth = 1.5f * densityDpi / 160.0f / scale;
        if (!(strokeWidth > 1.5f)) {
            strokeWidth = 1.5f;
        }
        return strokeWidth;
    }

    /**
     * Computes the even bitmap size needed for a disc of the given size,
     * with room for the stroke.
     *
     * @param drawSize usually fits the view dimensions
     * @param densityDpi, the value depending on the screen density
     */
    static int bitmapSizeFor(int drawSize, int densityDpi) {
        // The disc radius is 125 plus margin in a 160-unit space; the result is doubled, so always
        // even, plus 2. Example at 160 dpi, drawSize 320: stroke 1.5, (0.75+129.5)/160*160 =
        // 130.25, ceil gives 131, then 131*2+2 = 264.
        return (drawSize >= 2)
                ? (((int) Math.ceil((double) ((strokeWidthFor((drawSize + 1) / 2 / 160.0f, densityDpi) / 2.0f
                        + 129.5f) / 160.0f) * drawSize / 2.0)) << 1) + 2
                : 0;
    }

    /**
     * Draw a single tick. Depending on type, it will be either: minor, major with label, or fractional
     */
    private void drawTick(Matrix rotMatrix, TimerDial.Marker tick) {
        transform.set(rotMatrix);
        rotation.setSinCos(tick.sinAngle, tick.cosAngle);
        transform.preConcat(rotation);

        canvas.setMatrix(transform);

        // Type 0 draws a short minor tick, 1 a dot, 2 a long major tick labelled with its
        // division; any other type draws nothing.
        switch (tick.type) {
            case 0:
                canvas.drawLine(0.0f, -91.0f, 0.0f, -89.0f, markPaint);
                break;
            case 1:
                canvas.drawCircle(0.0f, -90.0f, 2.5f, markPaint);
                break;
            case 2:
                canvas.drawLine(0.0f, -61.0f, 0.0f, -100.0f, markPaint);
                canvas.drawText(Integer.toString(tick.division), 0.0f, -105.0f, markPaint);
                break;
        }
    }

    /**
     * Draw the disc for the given time into the bitmap.
     */
    private void drawFrame(TimerDial dial, long msec) {
        // Asks the renderer to bind a bitmap first; the canvas is created once for that bitmap and
        // cleared when it is gone.
        if (bitmap == null && rndr != null) {
            this.rndr.bindDrawer(null, "d", this);
        }

        if (canvas == null && bitmap != null) {
            canvas = new Canvas(bitmap);
        } else if (bitmap == null) {
            canvas = null;
        }

        if (needsUpdate) {
            updatePaints();
        }

        if (canvas == null) {
            return;
        }

        // The size and dirty flags are reset only once a canvas exists, so a failed frame is
        // retried on the next draw.
        lastSize = drawSize;
        dirty = false;
        // One threshold of milliseconds maps to a full turn, e.g. half the threshold gives 180
        // degrees.
        float angle = (float) msec / dial.thresholdMillis * 360.0f;

        // clearPaint uses SRC with transparent color, so this erases the previous frame instead of
        // blending.
        canvas.drawRect(srcRect, clearPaint);

        canvas.save();
        canvas.translate(center, center);
        canvas.scale(scale, scale);

        Paint fillStyle;

        if (highlighted) {
            fillStyle = highlightPaint;
        } else if (solidFill) {
            if (shaderPaint == null) {
                shaderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                shaderPaint.setShader(PatternTiles.getPatternShader());
            }
            fillStyle = shaderPaint;
        } else {
            fillStyle = fillPaint;
        }


        if (!segmented) {
            canvas.save();
            canvas.rotate(angle);
            canvas.drawArc(outerBounds, -90.0f - angle, angle, true, fillStyle);
            canvas.restore();
        } else {
            TimerDial.Marker[] ticks = dial.getMarkers();

            /* fill at most the first quadrant */
            canvas.drawArc(outerBounds, -90.0f, Math.min(angle, 90.0f), true, fillStyle);

            int last = TimerDial.findMarkerIndex(ticks, msec);
            Matrix tmpMatrix = canvas.getMatrix();

            /* draw the current tick rotated with the sweep */
            canvas.rotate(angle);
            Matrix rotMatrix = canvas.getMatrix();
            drawTick(rotMatrix, ticks[last]);
            canvas.setMatrix(tmpMatrix);
            canvas.drawRect(-10.0f, -160.0f, 0.0f, 0.0f, clearPaint);

            /* fill the rest of the sweep beyond the first quadrant */
            if (angle > 90.0f) {
                canvas.drawArc(outerBounds, 0.0f, (angle - 90.0f), true, fillStyle);
            }

            /* draw the ticks before the current one */
            for (int t = 0; t < last; t++) {
                TimerDial.Marker mark = ticks[t];
                drawTick(rotMatrix, mark);
            }

            canvas.setMatrix(tmpMatrix);
        }

        /* draw outer border */
        canvas.drawArc(outerBounds, -90.0f, angle, true, strokePaint);

        /* decorative arrow, only if the theme is not patterned */
        if (!solidFill) {
            canvas.save();
            canvas.rotate(angle);
            canvas.translate(0.0f, -119.5f);

            /* same shape twice, with and without anti aliasing */
            tickShape.resize(19f, 19f);
            fillPaint.setAntiAlias(false);
            tickShape.draw(canvas, fillPaint);

            tickShape.resize(20f, 20f);
            fillPaint.setAntiAlias(true);
            tickShape.draw(canvas, strokePaint);

            canvas.restore();
        }

        // Punches a transparent hole of radius 36 in the middle, matching innerBounds.
        canvas.drawCircle(0.0f, 0.0f, 36.0f, clearPaint);

        // At a full turn an arc path would close at zero length, so the whole oval is drawn
        // instead.
        if (angle < 360.0f) {
            sweepPath.reset();
            sweepPath.arcTo(innerBounds, -90.0f, angle);
            canvas.drawPath(sweepPath, strokePaint);
        } else {
            canvas.drawOval(innerBounds, strokePaint);
        }
        canvas.restore();
    }

    /**
     * Update all the main fill colors if the control settings have changed.
     */
    private void updatePaints() {

        float[] offsets = {0.29088f, 0.99f};

        // Paints are only rebuilt once a palette has been attached through detach(); until then
        // needsUpdate stays true.
        if (!detached) {
            return;
        } else {
            needsUpdate = false;
        }

        solidFill = palette.isPatterned();
        segmented = palette.isSolidStyle();
        highlighted = palette.isFlatStyle();

        int color = palette.primaryColor(themeIndex);

        fillPaint.setColor(color);

        /* for numbers, the value may be based on palette choice */
        numberPaint.setColor(palette.hueColor(themeIndex));

        /* shading for highlighted mode */
        if (highlighted) {
            int[] colors = {palette.accentColor(themeIndex), color};
            highlightPaint.setShader(new RadialGradient(0.0f, 0.0f,
                    125, colors, offsets, Shader.TileMode.CLAMP));

            highlightPaint.setDither(true);

        }

        markPaint.setColor(palette.shadeColor(themeIndex));

        strokePaint.setColor(palette.textColor(themeIndex));
    }

    /**
     * Set a different highlight tint (and timer drawing fill).
     *
     * @param themeIndex index of the particular tint in the palette
     */
    void setThemeIndex(int themeIndex) {
        if (this.themeIndex != themeIndex) {
            this.themeIndex = themeIndex;
            needsUpdate = true;
            dirty = true;

            rndr.invalidateGap();
        }
    }

    /**
     * @return Paint object.
     */
    Paint getTextPaint() {
        return numberPaint;
    }

    /**
     * Assign a bitmap to this region in the screen layout.
     */
    @Override // package-private
    void setBitmap(Bitmap bmp) {
        // A different bitmap needs a canvas of its own, made at the next frame.
        if (bmp != bitmap) {
            canvas = null;
        }
        bitmap = bmp;
    }

    /**
     * Redraw the bitmap when needed, then copy it to the screen.
     *
     * @param canvas the screen surface upon which the bitmap is to be drawn
     * @param dial source of the theme, marks, etc.
     * @param msec number of milliseconds as content
     * @param forceUpdate false unless an immediate refresh is required
     */
    void draw(Canvas canvas, TimerDial dial, long msec, boolean forceUpdate) {
        // Drawing starts only after a palette has arrived, and then only with a size of 2 or more.
        if (!initialized && detached) {
            initialized = true;
        }

        if (initialized) {
            if (lastSize != drawSize) {
                dirty = true;
            }

            if (hasSize) {

                if (dirty
                        || this.canvas == null
                        || forceUpdate) {
                    drawFrame(dial, msec);
                }

                if (this.canvas != null) {
                    canvas.drawBitmap(bitmap, srcRect, dstRect, null);
                }
            }
        }
    }

    /**
     * @param metrics a custom palette
     */
    @Override
    void detach(BaseMetrics metrics) {
        super.detach(metrics);
        // The palette is replaced and redrawn only when its key changes, so repeated calls with
        // the same key cost nothing.
        int paletteKey = metrics.getFirst();
        if (paletteKey != lastPaletteKey) {
            palette = (ThemePalette) metrics;
            lastPaletteKey = paletteKey;
            needsUpdate = true;
            dirty = true;

            rndr.invalidateGap();
        }
    }

    /**
     * @param fullSize the dimension of the largest unit of the scale,
     *                 which may be scaled down to accommodate insets
     * @param densityDpi, the value depending on the screen density
     */
    void setSize(int fullSize, int densityDpi) {

        hasSize = (fullSize >= 2);

        if (hasSize) {
            // The size is rounded down to an even value, e.g. 301 becomes 300, so center and
            // dstRect stay symmetric.
            drawSize = (fullSize) & (~0x1);
            bitmapSize = bitmapSizeFor(drawSize, densityDpi);
            center = bitmapSize >> 1;
            srcRect.set(0, 0, bitmapSize, bitmapSize);
            dstRect.set(-center, -center, center, center);

            /* round-down the diameter is used to rescale */
            scale = (drawSize / 2) / 160.0f;
            strokePaint.setStrokeWidth(strokeWidthFor(scale, densityDpi));
        }
    }

    /**
     * @return Whether to create a bitmap (here, always).
     */
    @Override
    boolean needsBitmap() {
        return true;
    }

    /**
     * Provides the destination rectangle offset by the given position.
     *
     * @param px x position of user choice
     * @param py y position of user choice
     * @return a rectangle in local coordinates
     */
    Rect getHitRect(int px, int py) {
        offsetRect.set(dstRect.left + px, dstRect.top + py,
                dstRect.right + px, dstRect.bottom + py);
        return offsetRect;
    }

    /**
     * Tell BaseDrawer to construct a new bitmap to make the timer.
     * @param rad1 the requested size; 0 gives no bitmap
     * @param densityDpi, the value depending on the screen density
     * @return a new bitmap object, or null
     */
    // package-private
    @Override
    Bitmap createBitmap(int rad1, int densityDpi) {
        Bitmap bmp = null;
        // A size of 0 yields no bitmap; any other size is rounded up by bitmapSizeFor to fit the
        // disc and its stroke.
        if (rad1 != 0) {
            int diameter = bitmapSizeFor(rad1, densityDpi);
            bmp = Bitmap.createBitmap(diameter, diameter, Bitmap.Config.ARGB_8888);
        }

        return bmp;
    }
}
