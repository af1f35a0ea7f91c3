package com.fenredor.ktimer.ui;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.shapes.PathShape;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.ArrayMap;

import com.fenredor.ktimer.BitmapLoader;
import com.fenredor.ktimer.R;
import com.fenredor.ktimer.TimerDial;

import java.lang.ref.WeakReference;
import java.util.Random;

/**
 * Paints the disc: the disc image, the marker triangle, and the tick marks plus the labels
 * around the edge.
 *
 * <p>It renders into an offscreen bitmap that is only redrawn when the disc size, the timer
 * model, the image or the marker color changes; every other frame is a single bitmap blit.
 * For themes that are not a plain disc, a handler periodically asks the loader for the next
 * disc image.</p>
 */
final class DiscDrawer extends BaseDrawer {

    /**
     * Everything here is drawn in a coordinate space 320 units across, centered on the origin,
     * and scaled to the disc size set by {@link #setDiscSize(int)}. This is the frame of the
     * disc image.
     */
    private static final RectF discBounds =
        new RectF(-160.0F, -160.0F, 160.0F, 160.0F);

    private final Paint ringPaint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
    private final Paint blackPaint = new Paint();

    Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /** The triangle pointing from the rim into the ring; built once, lazily (see redrawDisc()). */
    PathShape markerShape;
    private Canvas canvas;
    private Bitmap canvasBitmap;
    private Bitmap discImage;
    private Rect srcRect = new Rect();
    private Rect dstRect = new Rect();
    private TimerDial timerModel;
    private TimerDial drawnModel;

    /** Theme state from the last attach. */
    private ThemePalette state;

    private int size;
    private int drawnSize;
    private boolean ready;

    /** Picks the next image index when the theme offers more than one. */
    Random random = new Random();

    private int lastIndex = -1;
    private int prevIndex = -1;
    private int lastStateId;

    private AnimationHandler animHandler;
    private final int[] imageIds;
    private final int[] edgeColors;
    private boolean dirty;
    private TimerRenderer owner;

    DiscDrawer(TimerRenderer classic) {
        lastStateId = -1;
        this.owner = classic;
        blackPaint.setColor(Color.BLACK);
        Resources resources = classic.getResources();
        if (resources != null) {
            markerPaint.setColor(resources.getColor(R.color.edgemarkers));
        }
        else {
            markerPaint.setColor(0xFF444444);
        }
        markerPaint.setTypeface(classic.typeface);
        markerPaint.setTextSize(15F);
        markerPaint.setTextAlign(android.graphics.Paint.Align.CENTER);
        markerPaint.setStrokeWidth(1.5F);
        markerPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
        ringPaint.setColor(Color.WHITE);
        ringPaint.setStrokeWidth(1.5F);
        // Only the marker color has a fallback for null resources; this line dereferences
        // resources unconditionally.
        TypedArray imagePairs = resources.obtainTypedArray(R.array.theme_curr_images);
        int imageCount = imagePairs.length();
        imageIds = new int[imageCount];
        // Fills from the last index down; a missing or non-resource entry falls back to the plain
        // disc drawable.
        for (int img = imageCount - 1; img >= 0; img--) {
            imageIds[img] = imagePairs.getResourceId(img, R.drawable.disc);
        }

        imagePairs.recycle();
        String[] markerColors = resources.getStringArray(R.array.theme_curr_edgemarker_colors);
        int markerCount = markerColors.length;
        // Sized to the larger of the two arrays so that indexing by an image pick never runs past
        // the end; slots with no color string stay 0.
        int colorSlots = markerCount > imageCount ? markerCount : imageCount;
        edgeColors = new int[colorSlots];
        for (int clr = markerCount - 1; clr >= 0; clr--) {
            try {
                edgeColors[clr] = Color.parseColor(markerColors[clr]);
            }
            catch (IllegalArgumentException _ex) {
                // An unparsable color string leaves 0 for that slot rather than failing the whole
                // constructor.
                edgeColors[clr] = 0;
            }
        }

    }

    /**
     * Starts the image rotation when the drawer is attached and not active, a disc image is
     * bound and the theme is not a plain disc.
     */
    private void maybeStartAnimation() {
        // Rotation runs only while attached and paused, so resume() stops it and pause() restarts
        // it.
        if (!attached || active) {
            return;
        }
        if (discImage == null || state == null) {
            return;
        }
        // A plain disc theme shows one fixed image, so there is nothing to rotate.
        if (state.isPlainDisc()) {
            return;
        }
        if (animHandler == null) {
            animHandler = new AnimationHandler(owner.view);
        }
        if (!animHandler.running) {
            animHandler.start();
        }
    }

    /**
     * Stops the image rotation.
     */
    private void stopAnimation() {
        if (animHandler != null) {
            animHandler.stop();
        }
    }

    /**
     * Requests the default disc image from the loader, used for plain disc themes.
     */
    private void applyDiscImages() {
        if (discImage == null) {
            return;
        }
        VwAnalogTimer host = owner.view;
        if (host == null || host.loader == null) {
            return;
        }
        ArrayMap<String, BitmapLoader.ResourceRequest> loaderRequest = BitmapLoader.withRequest(null, "c", new BitmapLoader.ResourceRequest(
            R.drawable.disc, 2, Integer.valueOf(host.getResources().getColor(R.color.edgemarkers))));
        if (loaderRequest != null) {
            host.loader.setRequests(loaderRequest);
        }
    }

    private void redrawDisc() {
        // With no offscreen bitmap yet, ask the owner to bind one under key "f"; the disc image
        // comes back under "c" in the same call.
        if (canvasBitmap == null && owner != null) {
            owner.bindDrawer("c", "f", this);
        }
        // The canvas wraps the bound bitmap; setBitmap drops it when a different bitmap is bound.
        if (canvas == null && canvasBitmap != null) {
            canvas = new Canvas(canvasBitmap);
        }
        else if (canvasBitmap == null) {
            canvas = null;
        }
        if (canvas == null) {
            return;
        }
        srcRect.set(0, 0, size, size);
        // The blit target is centered on the origin because draw() runs after the renderer has
        // translated to the view center.
        dstRect.set(-size / 2, -size / 2, size / 2, size / 2);
        
        // disc image
        canvas.save();
        canvas.translate(size / 2, size / 2);
        // Maps the 320-unit disc space onto the pixel size, e.g. size 640 gives 640 / 2 / 160 =
        // 2.0.
        float discRatio = size / 2 / 160F;
        canvas.scale(discRatio, discRatio);
        int discWidth = discImage.getWidth();
        int discHeight = discImage.getHeight();
        // Flag 2 is Paint.FILTER_BITMAP_FLAG, smoothing the scaled disc image.
        Paint discPaint = new Paint(2);
        canvas.drawBitmap(discImage, new Rect(0, 0, discWidth, discHeight), discBounds, discPaint);

        // the marker pointer
        canvas.save();
        // Moves to 149 units above center and flips, so the triangle points inward from the rim.
        canvas.translate(0F, -149F);
        canvas.rotate(180F);
        if (markerShape == null) {
            markerShape = ArrowShapes.getTriangleShape();
        }
        if (markerShape != null) {
            markerShape.draw(canvas, markerPaint);
        }
        canvas.restore();
        // every mark is placed by accumulating its kind's spacing; where marks of two kinds
        // coincide, only the one drawn later in the order dot, tick, label is kept
        long elapsed = 0L;
        long thickAt = timerModel.spacings;
        long midAt = timerModel.thickSpacing;
        long thinAt = timerModel.thinSpacing;
        // Assumes all three spacings are positive; a zero spacing would never advance elapsed and
        // the loop would not end.
        while (elapsed < timerModel.thresholdMillis) {
            int kind;
            if (midAt <= thinAt) {
                if (midAt == thinAt) {
                    thinAt += timerModel.thinSpacing;
                }
                // A label taking the same slot as a thick tick pushes the tick on; the thin dot at
                // that slot was already pushed above.
                if (thickAt <= midAt) {
                    if (thickAt == midAt) {
                        midAt += timerModel.thickSpacing;
                    }
                    kind = 2;
                }
                else {
                    kind = 1;
                }
            }
            else {
                if (thickAt <= thinAt) {
                    if (thickAt == thinAt) {
                        thinAt += timerModel.thinSpacing;
                    }
                    kind = 2;
                }
                else {
                    kind = 0;
                }
            }
            switch (kind) {
                default:
                break;

                case 0: // thin tick dot
                // The delta is (mark - elapsed) / threshold of a full turn, e.g. a 5000 ms step on
                // a 60000 ms dial rotates by 30 degrees.
                canvas.rotate(-((float)elapsed - thinAt) / timerModel.thresholdMillis * 360F);
                // The last mark may land on or past the threshold; it still advances the rotation
                // but is not drawn, so nothing overlaps the zero position.
                if (thinAt < timerModel.thresholdMillis) {
                    canvas.drawCircle(0.0F, -145F, 0.75F, markerPaint);
                }
                elapsed = thinAt;
                thinAt += timerModel.thinSpacing;
                break;

                case 1: // thick tick
                canvas.rotate(-((float)elapsed - midAt) / timerModel.thresholdMillis * 360F);
                if (midAt < timerModel.thresholdMillis) {
                    canvas.drawLine(0.0F, -146.5F, 0.0F, -143.5F, markerPaint);
                }
                elapsed = midAt;
                midAt += timerModel.thickSpacing;
                break;

                case 2: // label
                canvas.rotate(-((float)elapsed - thickAt) / timerModel.thresholdMillis * 360F);
                if (thickAt < timerModel.thresholdMillis) {
                    // The label value is the mark time divided by divisions, truncated to int.
                    canvas.drawText(Integer.toString((int)(thickAt / timerModel.divisions)), 0.0F, -140F, markerPaint);
                }
                elapsed = thickAt;
                thickAt += timerModel.spacings;
                break;
            }
        }
        // Undoes the save before the disc image, dropping the center translation, scale and every
        // tick rotation.
        canvas.restore();
        // Recording what was drawn lets draw() skip the redraw until the model, size or image
        // changes.
        drawnModel = timerModel;
        drawnSize = size;
        ready = true;
        dirty = false;
    }


    // picks the next image, avoiding the last two picks when there are more than two images
    ArrayMap<String, BitmapLoader.ResourceRequest> pickImages(ArrayMap<String, BitmapLoader.ResourceRequest> cu) {
        int resCnt = imageIds.length;
        int pick = 0;
        if (resCnt > 2) {
            do {
                pick = random.nextInt(resCnt);
            }
            while (pick == lastIndex || pick == prevIndex);
        }
        else if (resCnt == 2) {
            // First pick, or a stale index out of range, chooses at random.
            if (lastIndex < 0 || lastIndex > 1) {
                pick = random.nextInt(resCnt);
            }
            else {
                pick = 1 - lastIndex;
            }
        }
        prevIndex = lastIndex;
        lastIndex = pick;
        return BitmapLoader.withRequest(cu, "c", new BitmapLoader.ResourceRequest(
            imageIds[pick], 
            2, 
            Integer.valueOf(edgeColors[pick])));
    }

    void setDiscSize(int s) {
        // Below 2 pixels nothing can be drawn, so the prepared bitmap is declared unusable and the
        // old size kept.
        if (s < 2) {
            ready = false;
            return;
        }
        // Forced even so the half-size offsets in redrawDisc are exact, e.g. 321 becomes 320.
        size = s & ~1;
        // A bitmap declared unusable above is redrawn at the next draw.
        if (!ready) {
            dirty = true;
        }
    }

    @Override
    void setBitmap(Bitmap cb) {
        // A different bitmap needs a canvas of its own, made at the next redraw.
        if (cb != canvasBitmap) {
            canvas = null;
        }
        canvasBitmap = cb;
    }

    @Override
    void setDisc(Bitmap bm, Integer cl) {
        Bitmap prev = discImage;
        discImage = bm;
        if (cl != null) {
            markerPaint.setColor(cl.intValue());
            dirty = true;
        }
        // Identity comparison: a new bitmap object forces a redraw even if its pixels match.
        if (bm != prev) {
            dirty = true;
        }
        // A new image is the moment the rotation can start, since maybeStartAnimation needs a
        // bound image.
        if (dirty) {
            maybeStartAnimation();
        }
    }

    void draw(Canvas cv) {
        if (size >= 2 && timerModel != null) {
            // redraw when the pre-rendered bitmap no longer matches the size, model and image on hand
            if (dirty || timerModel != drawnModel || drawnSize != size || canvas == null) {
                redrawDisc();
            }
        }
        else {
            ready = false;
        }
        // ready guards against blitting a bitmap prepared for an earlier, now invalid size.
        if (canvas != null && ready) {
            cv.drawBitmap(canvasBitmap, srcRect, dstRect, null);
        }
    }

    void setTimerModel(TimerDial s) {
        timerModel = s;
    }

    @Override
    void attach(BaseMetrics ts) {
        super.attach(ts);
        int nextId = ts.getSecond();
        // The theme state is only re-applied when its id changes, so repeated attaches with the
        // same id do nothing here.
        if (nextId != lastStateId) {
            lastStateId = nextId;
            // Assumes every state passed in with a new id is a ThemePalette.
            state = (ThemePalette)ts;
            
            if ( state.isPlainDisc() )
            { 
                this.stopAnimation();
                this.applyDiscImages();
            }else{
                maybeStartAnimation();
            }
            owner.view.invalidate();
        }
        
    }

    @Override
    boolean needsBitmap() {
        return true;
    }

    @Override
    void pause() {
        super.pause();
        maybeStartAnimation();
    }

    @Override
    Bitmap createBitmap(int cc, int pc) {
        if (cc == 0) {
            return null;
        }
        else {
            return Bitmap.createBitmap(cc, cc, Bitmap.Config.ARGB_8888);
        }
    }

    @Override
    void resume() {
        super.resume();
        // Rotation stops while the timer is active.
        stopAnimation();
    }

    // periodically asks the loader for the next disc image while running
    private static final class AnimationHandler extends Handler {

        /**
         * Distinct "what" code so removeMessages touches only rotation messages.
         */
        private static final int MSG_ROTATE = 6439;
        private boolean running;

        /**
         * Weak so a pending message does not keep the view alive after it is gone.
         */
        private WeakReference<VwAnalogTimer> timerRef;

        AnimationHandler(VwAnalogTimer timer) {
            timerRef = new WeakReference<VwAnalogTimer>(timer);
        }

        void start() {
            running = true;
            removeMessages(MSG_ROTATE);
            // The first swap comes shortly after start; later ones are spaced by the longer delay
            // in handleMessage.
            sendEmptyMessageDelayed(MSG_ROTATE, 870L);
        }

        void stop() {
            running = false;
            removeMessages(MSG_ROTATE);
        }

        @Override
        public void handleMessage(Message msg) {
            // drop any other queued rotation message
            removeMessages(MSG_ROTATE);
            if (!running) {
                return;
            }
            VwAnalogTimer timer = timerRef.get();
            if (timer == null) {
                return;
            }
            if (timer.loader != null) {
                // pickImages also updates the last two picks, so every request advances the
                // no-repeat history.
                ArrayMap<String, BitmapLoader.ResourceRequest> requests = timer.getTvDrawer().pickImages(null);
                if (requests != null) {
                    timer.loader.setRequests(requests);
                }
            }
            // Reschedules itself until stop() clears running; a null view ends the chain.
            sendEmptyMessageDelayed(MSG_ROTATE, 27011L);
        }

    }

}
