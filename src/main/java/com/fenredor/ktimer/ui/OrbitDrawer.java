package com.fenredor.ktimer.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Draws the ball at five points of a pentagonal orbit around the disc center.
 *
 * <p>Like {@link DiscDrawer} the sprite is painted once into an offscreen bitmap, so the
 * per-frame work is five blits, one per point of the orbit.</p>
 */
final class OrbitDrawer extends BaseDrawer {

    /** Current angle along the orbit, in radians. */
    private float angle;

    /** Vector handed to {@link Matrix#mapVectors}; rotated in place once per step. */
    private final float[] vector = new float[2];

    /** Paint for the bitmap blit. */
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    private Rect srcRect = new Rect();
    private Rect dstRect = new Rect();

    /** Owning renderer. */
    private TimerRenderer owner;

    /**
     * 72 degrees: the orbit is pentagonal, so one full lap visits five points.
     */
    private final Matrix rotation = new Matrix();

    private String label = "";

    /** Orbit radius, and the half-extent of the square the ball can cover. */
    private float orbitRadius;
    private float ballRadius;

    /**
     * Side length in pixels of the sprite bitmap, from {@link #ballSizeFor}.
     */
    private int ballSize;

    /** Even disc diameter in pixels. */
    private int size;

    /** Disc diameter the sprite bitmap was last prepared for. */
    private int drawnSize;

    /** Source ball image. */
    private Bitmap ballBitmap;

    /** Offscreen bitmap holding the scaled sprite. */
    private Bitmap ballSurface;

    /** Offscreen canvas wrapped around {@link #ballSurface} once its bitmap is bound. */
    private Canvas canvas;

    /** True once `ballSurface` holds a prepared sprite. */
    private boolean dirty;

    /**
     * Square covering every position the ball can take; reused by {@link #computeHitRect}.
     */
    private Rect hitRect = new Rect();

    OrbitDrawer(TimerRenderer classic) {
        this.owner = classic;
        rotation.setRotate(72F);
    }

    /**
     * The sprite size for a disc diameter: 1/23 of it, rounded up to an even number and at
     * least 2.
     */
    static int ballSizeFor(int discPx) {
        // 0.04347826 is 1/23; e.g. a 640 px disc gives ceil(27.8) = 28.
        int size = (int)Math.ceil(discPx * 0.04347826F);
        // Rounds odd sizes up to even, e.g. 27 becomes 28, so the half-size offsets are whole
        // pixels.
        return size >= 2 ? (size + 1) & ~1 : 2;
    }

    /**
     * Binds the bitmaps if missing and paints the scaled ball image into the offscreen bitmap.
     */
    private void refreshBitmap() {
        if (ballSurface == null || ballBitmap == null) {
            if (owner != null) {
                owner.bindDrawer("a", "e", this);
            }
        }
        if (canvas == null && ballSurface != null) {
            canvas = new Canvas(ballSurface);
        } else if (ballSurface == null) {
            canvas = null;
        }
        if (canvas == null || ballBitmap == null) {
            return;
        }

        final int bw = ballBitmap.getWidth();
        final int bh = ballBitmap.getHeight();
        // Scales by the longer side so the ball keeps its aspect ratio inside the square sprite.
        final float longSide = bw > bh ? (float) bw : (float) bh;
        final float ballW = bw / longSide * size * 0.04347826F;
        final float ballH = bh / longSide * size * 0.04347826F;
        ballSize = ballSizeFor(size);
        srcRect.set(0, 0, ballSize, ballSize);
        dstRect.set(-ballSize / 2, -ballSize / 2, ballSize / 2, ballSize / 2);

        // Clears the old sprite first; the bitmap keeps its pixels between sizes.
        ballSurface.eraseColor(0);
        final float left = ballSize / 2.0f - ballW / 2.0f;
        final float top = ballSize / 2.0f - ballH / 2.0f;
        // Centers the ball in the sprite square.
        canvas.drawBitmap(ballBitmap, null,
            new RectF(left, top, ballW / 2.0f + ballSize / 2.0f, ballH / 2.0f + ballSize / 2.0f), paint);
        drawnSize = size;
        // Here dirty means prepared: draw() blits only when this is true.
        dirty = true;
    }

    /**
     * Square around the given center covering the whole orbit of the ball.
     */
    Rect computeHitRect(int cx, int cy) {
        hitRect.set((int) Math.floor(cx - ballRadius), (int) Math.floor(cy - ballRadius),
            (int) Math.ceil(cx + ballRadius), (int) Math.ceil(cy + ballRadius));
        return hitRect;
    }

    /** Sets the orbit angle, in radians. */
    void setAngle(float radians) {
        angle = radians;
    }

    @Override
    void setBitmap(Bitmap bitmap) {
        // A different bitmap needs a canvas of its own, made at the next draw.
        if (bitmap != ballSurface) {
            canvas = null;
        }
        this.ballSurface = bitmap;
    }

    @Override
    void setDisc(Bitmap disc, Integer tint) {
        this.ballBitmap = disc;
    }

    void draw(Canvas pb) {
        if (size >= 2) {
          if ( canvas == null || drawnSize != size )
          {
              refreshBitmap();
          }
        }else{
          dirty  = false;
        }
        // Without a prepared sprite there is nothing to blit.
        if (canvas == null || !dirty) {
          return;
        }
        // Starts at the current angle; each loop pass rotates the vector 72 degrees for the next
        // of five positions.
        vector[0] = (float)(orbitRadius * Math.cos(angle));
        vector[1] = (float)(orbitRadius * Math.sin(angle));
        for (int i = 4; i >= 0; i--) {
            // Adds 0.5 before flooring to round, then offsets by half the sprite to center it on
            // the orbit point.
            dstRect.left = (int)Math.floor(vector[0] + 0.5D) - (ballSize >> 1);
            dstRect.right = dstRect.left + ballSize;
            dstRect.top = (int)Math.floor(vector[1] + 0.5D) - (ballSize >> 1);
            dstRect.bottom = dstRect.top + ballSize;
            pb.drawBitmap(ballSurface, srcRect, dstRect, null);
            // mapVectors rotates without translating, so the orbit stays around the origin set by
            // the renderer.
            rotation.mapVectors(vector);
        }

    }

    void setSize(int ds) {
        if (ds < 2) {
          dirty  = false;
          return;
        }
        size = ds & ~1;
        // A sprite declared unusable above is prepared again at the next draw.
        if (!dirty) {
          drawnSize = 0;
        }
        // Orbit radius is 17 disc units scaled from the 320-unit frame, e.g. 640 px gives 34 px.
        orbitRadius = 17F * ds / 320F;
        // Half the sprite plus the orbit radius bounds every position the ball can reach, for
        // computeHitRect.
        ballRadius = ballSizeFor(size) / 2 + orbitRadius;
    }

    @Override
    boolean needsBitmap() {
        return true;
    }

    @Override
    Bitmap createBitmap(int bitmapDimen, int contentSize) {
        if (bitmapDimen == 0) {
            return null;
        } else {
            // Sized from the view size, which must match the size later used by refreshBitmap for
            // the sprite to fit.
            int side = ballSizeFor(bitmapDimen);
            return Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        }
    }

}
