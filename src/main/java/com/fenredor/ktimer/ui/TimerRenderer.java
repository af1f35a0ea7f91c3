package com.fenredor.ktimer.ui;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.support.v4.util.ArrayMap;
import android.support.v4.view.ViewCompat;
import android.util.DisplayMetrics;

import com.fenredor.base.TypefaceCache;
import com.fenredor.ktimer.BitmapLoader;
import com.fenredor.ktimer.R;
import com.fenredor.ktimer.TimerDial;

/**
 * The root drawer: owns the paints and bounds for the time readout, and drives the disc, the ring
 * and the orbit ball drawers.
 *
 * <p>Also re-measures the layout and pushes the fresh geometry to the child drawers whenever the
 * view size changes.</p>
 */
final class TimerRenderer extends BaseDrawer {

    /** Image map keys for the disc and the ball images. */
    private static final String KEY_DISC = "c", KEY_BALL = "a";

    private final Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Fill of the time box and the badge, and the badge text.
     */
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Paint accentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private float scale = 1.0F;

    /** The view this renderer draws into. */
    VwAnalogTimer view;

    /** Alpha of the time readout. */
    private int mainAlpha = 255;

    /** Alpha of the arc path; view size handed to drawers creating their bitmaps. */
    private int trackAlpha = 255, viewW, viewH;

    /** Alpha of the label. */
    private int textAlpha = 255;

    /** Invalidation regions computed in {@link #setSize}. */
    private Rect discRect, orbitRect, gapRect;

    /** Loaded images and drawer bitmaps by key. */
    private ArrayMap<String, BitmapLoader.CachedBitmap> imageMap;

    private Resources resources;

    /** Layout dimensions, recomputed by {@link #setSize}. */
    private int diameter, radius, centerX, centerY;

    /** Squared inner and outer radius of the ring. */
    private double innerRadiusSq, outerRadiusSq;

    private final TimerPieDrawable ringDrawer;

    private final DiscDrawer discDrawer;

    private final OrbitDrawer orbitDrawer;

    /** Rotation of the arc path, in degrees. */
    private float angle = 0F;

    /** Characters of the time readout. */
    private final char[] digits = new char[5];

    /** Ring drawer's text paint, used for the arc path and the label. */
    private Paint textPaint;

    /** Baseline of the label. */
    private float textBaseline;

    /** Box behind the time readout, in disc units. */
    private final RectF timerBounds = new RectF(-70F, 60F, 10F, 90F);

    private Path arcPath;

    /**
     * Outer and inner rounded rect of the moving time badge.
     */
    private final RectF badgeBounds = new RectF(0F, 0F, 120F, 45F);
    private final RectF badgeInner = new RectF(1F, 1F, 119F, 44F);

    /** Whether the moving time badge is drawn. */
    private boolean showHandle;
    private boolean paused = false;

    /** Separator between hours and minutes in the readout. */
    private char hourSeparator = 'h';

    /** Number of characters in {@link #digits} in use. */
    private int textLength;

    /** Last frame's inputs — draw() tells the ring drawer whether one of them moved. */
    private long lastTime = -1L;
    private boolean lastPaused;

    private TimerDial lastModel;

    /** Label drawn in the center. */
    private String subtitle;

    /**
     * Invalidation region of the time readout.
     */
    private Rect labelRect = new Rect();

    /**
     * Typeface for the readout text.
     */
    final Typeface typeface;

    public TimerRenderer(VwAnalogTimer classicTimer) {

        this.view = classicTimer;
        this.resources = classicTimer.getResources();
        this.typeface = TypefaceCache.loadTypeface("Roboto-mini-Regular.ttf", classicTimer.getContext());

        this.ringDrawer = new TimerPieDrawable(this);
        discDrawer = new DiscDrawer(this);
        orbitDrawer = new OrbitDrawer(this);
        addChild(discDrawer);
        addChild(ringDrawer);
        addChild(orbitDrawer);
        initPaints();

    }

    /**
     * Builds the default image requests for the ball, the knob and the disc.
     */
    static ArrayMap<String, BitmapLoader.ResourceRequest> buildImageMap(int theme, Resources res) {

        BitmapLoader.ResourceBuilder id = new BitmapLoader.ResourceBuilder();
        id.addResource(KEY_BALL, R.drawable.single_anim_ball, 1, null).addResource("b", R.drawable.knob, 0, null)
            .addResource(KEY_DISC, R.drawable.disc, 2, Integer.valueOf(res.getColor(R.color.edgemarkers)));
        return id.getRequests();
    }

    private void drawTime(Canvas cv, long ms) {
        believeTime:
        {
            if (ms >= 3600000L) {
                textLength = 4;
                long mi = ms / 60000L;
                long h = mi / 60L;
                // Assumes under 10 hours; more would yield a non-digit character.
                digits[0] = (char)(48L + h);
                digits[1] = hourSeparator;
                digits[2] = (char)(48L + (mi % 60L) / 10L);
                digits[3] = (char)(48L + mi % 10L);
                break believeTime;
            }
            textLength = 5;
            long mi = ms / 60000L;
            long se = (ms - mi * 60000L) / 1000L;
            // Assumes under 100 minutes, which holds since an hour or more takes the branch above.
            digits[0] = (char)(48L + mi / 10L);
            digits[1] = (char)(48L + mi % 10L);
            digits[2] = ':';
            digits[3] = (char)(48L + se / 10L);
            digits[4] = (char)(48L + se % 10L);
        }
        if (cv.quickReject(timerBounds, Canvas.EdgeType.AA)) {
            return;
        }
        cv.drawRoundRect(timerBounds, 6F, 6F, fillPaint);
        accentPaint.setAlpha(mainAlpha);
        // Offsets by the ascent so the text top sits just below the box top at 60 units.
        cv.drawText(digits, 0, textLength, -30F, 61.5F - accentPaint.ascent(), accentPaint);
    }

    /** Clamps an alpha to 0..255. */
    private static final int clampAlpha(int alphaProcessed) {
        if (alphaProcessed < 0) {
            return 0;
        }
        if (alphaProcessed > 255) {
            return 255;
        }
        return alphaProcessed;
    }

    private void initPaints() {
        outlinePaint.setColor(Color.WHITE);
        outlinePaint.setStrokeWidth(1.5F);

        textPaint = ringDrawer.getTextPaint();
        textBaseline = (textPaint.getTextSize() - textPaint.descent()) / 2F;

        fillPaint.setTypeface(typeface);
        fillPaint.setColor(resources.getColor(R.color.darkOnArc));
        fillPaint.setTextSize(32F);
        fillPaint.setTextAlign(Paint.Align.CENTER);
        accentPaint.setTypeface(typeface);
        accentPaint.setColor(0xFFFF3629);
        accentPaint.setTextAlign(Paint.Align.CENTER);
        accentPaint.setTextSize(24F);
    }

    void setHourSeparator(char h) {
        hourSeparator = h;
    }

    void setAngle(float v) {// rotation of the arc path, in degrees
        angle = v;
    }

    /** Sets the alpha of the time readout. */
    void setMainAlpha(int v) {
        mainAlpha = clampAlpha(v);
    }

    /**
     * Re-measures everything after a view size change — no-op below 2 pixels.
     */
    void setSize(int w, int h) {
        if (w < 2 || h < 2) {
            return;
        }
        // The disc is centered and sized by the shorter side, e.g. 480x800 gives radius 240.
        centerX = w >> 1;
        centerY = h >> 1;
        radius = centerX < centerY ? centerX : centerY;
        diameter = radius << 1;
        scale = radius / 160F;
        // Squared so isInRing compares without a square root; the ring spans 31 to 155 disc units.
        innerRadiusSq = 31F * scale;
        innerRadiusSq *= innerRadiusSq;
        outerRadiusSq = 155F * scale;
        outerRadiusSq *= outerRadiusSq;
        DisplayMetrics metrics = resources.getDisplayMetrics();
        ringDrawer.setSize(diameter, metrics.densityDpi);
        discDrawer.setDiscSize(diameter);
        orbitDrawer.setSize(diameter);
        // cache the invalidation regions once the layout geometry is settled
        orbitRect = orbitDrawer.computeHitRect(centerX, centerY);
        labelRect.set(centerX + (int) Math.floor(timerBounds.left * scale),
            centerY + (int) Math.floor(timerBounds.top * scale),
            centerX + (int) Math.ceil(timerBounds.right * scale),
            centerY + (int) Math.ceil(timerBounds.bottom * scale));
        discRect = ArrowShapes.squareBounds(centerX, centerY, scale);
        gapRect = ringDrawer.getHitRect(centerX, centerY);
    }

    /**
     * Draws the disc, the ring, the time readout, the arc and label, the moving badge and, when
     * asked, the orbit ball — a no-op until an image map has been set.
     */
    void draw(Canvas canvas, long head, long edge, TimerDial ts, boolean strokes) {
        if (imageMap == null) {
            return;
        }
        // Every child drawer draws around the origin, so the center translation comes first and is
        // kept through draw().
        canvas.translate(centerX, centerY);
        canvas.save();
        discDrawer.draw(canvas);
        if (ts != null) {
            // Compares against the last frame so the ring drawer can skip work when nothing
            // changed.
            boolean unchanged = head == lastTime && paused == lastPaused && ts.equals(lastModel);
            boolean fresh = !unchanged;
            ringDrawer.draw(canvas, ts, head, fresh);
            if (fresh) {
                lastTime = head;
                lastPaused = paused;
                lastModel = ts;
            }
        }
        // The disc drawer and ring drawer work in pixels; from here on coordinates are disc units.
        canvas.scale(scale, scale);
        // Always fills the digits, which the badge reads too; the readout itself is skipped when
        // its box lies outside the clip, as with a partial invalidation.
        drawTime(canvas, edge);
        if (!strokes && (trackAlpha > 0 || textAlpha != 0) && textPaint != null) {
            textPaint.setAlpha(trackAlpha);
            canvas.save();
            canvas.rotate(angle);
            if (arcPath == null) {
                arcPath = ArrowShapes.getArcPath();
            }
            canvas.drawPath(arcPath, textPaint);
            canvas.restore();
            if (subtitle != null) {
                textPaint.setAlpha(textAlpha);
                canvas.drawText(subtitle, 0F, textBaseline, textPaint);
            }
            // The paint belongs to the ring drawer, so its alpha is put back to opaque afterwards.
            textPaint.setAlpha(255);
        }
        canvas.restore();
        if (ts != null && showHandle) {
            canvas.save();
            canvas.scale(scale, scale);
            // t is progress 0..1; the badge moves 200 units right along a parabola dipping 15
            // units at t = 0.5.
            float t = (float)edge / ts.thresholdMillis;
            canvas.translate(200F * t - 160F, 60F * t * t - 60F * t + 15F + -160F);
            canvas.drawRoundRect(badgeBounds, 10F, 10F, fillPaint);
            canvas.drawRoundRect(badgeInner, 10F, 10F, outlinePaint);
            canvas.drawText(digits, 0, textLength, 60F, 34F, fillPaint);
            canvas.restore();
        }
        if (strokes) {
            // Drawn after the restore, in pixel space around the center, without the disc-unit
            // scale.
            orbitDrawer.draw(canvas);
        }
    }

    /**
     * Binds the loaded images to the drawers and repaints.
     */
    void setImageMap(ArrayMap<String, BitmapLoader.CachedBitmap> corder) {
        imageMap = corder;
        if (discDrawer != null) {
            bindDrawer(KEY_DISC, "f", discDrawer);
        }
        if (ringDrawer != null) {
            // The ring drawer has no image key; it only receives its offscreen bitmap.
            bindDrawer(null, "d", ringDrawer);
        }
        if (orbitDrawer != null) {
            bindDrawer(KEY_BALL, "e", orbitDrawer);
        }
        // force a repaint now that bitmaps arrived
        view.invalidate();
    
    }

    void setModel(TimerDial ts) {
        discDrawer.setTimerModel(ts);
        if (ringDrawer != null) {
            ringDrawer.setThemeIndex(ts.getIndex());
        }
        subtitle = ts.label;
    }

    /**
     * Hands a drawer its image under the first key and, if it needs one, its offscreen bitmap
     * under the second key, creating and caching that bitmap when missing.
     */
    void bindDrawer(String discRect, String maskRect, BaseDrawer cv) {
        if (discRect != null ) {
            if (this.imageMap != null )
            {
                BitmapLoader.CachedBitmap cm = this.imageMap.get(discRect);
                if ( cm != null ) { 
                    cv.setDisc(cm.getBitmap(), cm.getTint());
                }
            }else {
                // With no image map the drawer gets a null image and null tint.
                cv.setDisc(null, null);
            }
        }
        if ( cv.needsBitmap() )
        {
           if (this.imageMap != null ) { 
               BitmapLoader.CachedBitmap cm = this.imageMap.get(maskRect);
               // Drawer bitmaps are cached in the same map as loaded images, so each is made once
               // per map; a later size change does not recreate it.
               if ( cm == null) {
                 Bitmap bm = cv.createBitmap(viewW, viewH);
                 cm = new BitmapLoader.CachedBitmap(bm, null);
                 this.imageMap.put(maskRect,  cm);
               }
               cv.setBitmap(cm.getBitmap());
           }else{
            cv.setBitmap((Bitmap)null);
           }
        }
    }

    /** Shows or hides the moving time badge. */
    public void setShowHandle(boolean showIt) {
        this.showHandle = showIt;
    }

    /**
     * Whether a point, relative to the center, lies in the ring between the inner and outer radius.
     */
    boolean isInRing(float dx, float dy) {
        float sqDist = dx * dx + dy * dy;
        return innerRadiusSq <= sqDist && sqDist <= outerRadiusSq;
    }

    /** Forwards to the disc drawer's next image pick. */
    ArrayMap<String, BitmapLoader.ResourceRequest> pickImages(ArrayMap<String, BitmapLoader.ResourceRequest> cu) {
        return discDrawer.pickImages(cu);
    }

    public void setOrbitAngle(float angle){
        if (orbitDrawer != null) {
            orbitDrawer.setAngle(angle);
        }
    }

    void setTrackAlpha(int alphaProcessed) {
        trackAlpha = clampAlpha(alphaProcessed);
    }

    void setViewBounds(int w, int h) {
        viewW = w;
        viewH = h;
    }

    void setTextAlpha(int alphaProcessed) {
        textAlpha = clampAlpha(alphaProcessed);
    }

    Resources getResources() {
        return resources;
    }

    // invalidate only the orbit ball's area computed in setSize; the whole view when it is not known yet
    void invalidateOrbit() {
        if (orbitRect != null) {
            ViewCompat.postInvalidateOnAnimation(view, orbitRect.left, orbitRect.top, orbitRect.right, orbitRect.bottom);
        } else {
            ViewCompat.postInvalidateOnAnimation(view);
        }
    }

    // invalidate only the time readout's area
    void invalidateLabel() {
        ViewCompat.postInvalidateOnAnimation(view, labelRect.left, labelRect.top, labelRect.right, labelRect.bottom);
    }

    // invalidate the disc's area; the whole view when it is not known yet
    void invalidateDisc() {
        if (discRect != null) {
            ViewCompat.postInvalidateOnAnimation(view, discRect.left, discRect.top, discRect.right, discRect.bottom);
        } else {
            ViewCompat.postInvalidateOnAnimation(view);
        }
    }

    // invalidate the ring's area; the whole view when it is not known yet
    void invalidateGap() {
        if (gapRect != null) {
            ViewCompat.postInvalidateOnAnimation(view, gapRect.left, gapRect.top, gapRect.right, gapRect.bottom);
        } else {
            ViewCompat.postInvalidateOnAnimation(view);
        }
    }

    // invalidate the top strip of the view, 60 disc units high, rounded up
    void invalidateAll() {
        // Covers only the strip from the view top, 60 disc units high; despite the name this is
        // not the full view.
        ViewCompat.postInvalidateOnAnimation(view, 0, 0, diameter, (int)Math.ceil(60D * scale));
    }

}
