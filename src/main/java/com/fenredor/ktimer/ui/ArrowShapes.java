package com.fenredor.ktimer.ui;

import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.shapes.PathShape;

/**
 * Holds the shapes used to draw the hand pointers; each is lazily built on first use.
 */
final class ArrowShapes {
    /**
     * The triangle path is filled only once, inside the null check on triangleShape; appending to
     * it outside that guard would add a second outline to the shared shape.
     */
    private static final Path trianglePath = new Path();
    private static PathShape triangleShape;
    private static Path arcPath;

    /** Returns the bounds for a square arrow pointer centered at the specified point with the specified size.
     * @param x center x
     * @param y center y
     * @param size scale factor applied to the pointer's half-width
     * @return bounds for the pointer */
    static Rect squareBounds(int x, int y, float size) {
        // Half-width is 14 * 2 * size rounded up, plus one pixel of margin; with size 1.5 that
        // gives ceil(42) + 1 = 43, so the box is 86 pixels wide.
        final int radius = (int) Math.ceil(14f * 2f * size) + 1;
        return new Rect(
                x - radius,
                y - radius,
                x + radius,
                y + radius);
    }

    /** Returns {@code x} projection in the Cartesian Plane Coordinate system where angle is in degrees and radius in pixels.
     * @param angle - angle in degrees
     * @param radius - radius in pixels
     * @return x projection */
    private static float polarX(float angle, float radius) {
        // Degrees are turned into radians as 2 * PI * angle / 360, so 90 degrees gives cos(PI /
        // 2), which is about 0.
        return (float) (Math.cos(2 * Math.PI * angle / 360) * radius);
    }

    /** Returns {@code y} projection in the Cartesian Plane Coordinate system where angle is in degrees and distance in pixels.
     * @param angle - angle in degrees
     * @param radius - radius in pixels
     * @return y projection */
    private static float polarY(float angle, float radius) {
        // On the Android canvas y grows downward, so negative angles such as -95 land above the
        // center.
        return (float) (Math.sin(2 * Math.PI * angle / 360) * radius);
    }

    /** Returns the {@link PathShape} used to draw the triangular hand pointers. The first call to it constructs the shape.
     * @return triangular path used to draw hands pointers */
    static PathShape getTriangleShape() {
        if (triangleShape == null) {
            trianglePath.moveTo(-10, 10);
            trianglePath.lineTo(0, -10);
            trianglePath.lineTo(10, 10);
            trianglePath.close();
            // The 20 by 20 standard size matches the -10..10 extent of the triangle, and
            // resize(19, 19) then scales the shape to 19 pixels.
            triangleShape = new PathShape(trianglePath, 20, 20);
            triangleShape.resize(19f, 19f);
        }
        return triangleShape;
    }

    /** Returns the arc shape used to draw the arc hand pointer. The first call to it constructs the shape.
     * @return arc path used to draw the arc hand pointer */
    static Path getArcPath() {
        if (arcPath == null) {
            arcPath = new Path();
            arcPath.moveTo(polarX(-95, 24.5f), polarY(-95, 24.5f));
            arcPath.lineTo(polarX(-95, 19.5f), polarY(-95, 19.5f));
            // Sweeping -330 degrees on the inner radius 19.5 runs from -95 back round to -65,
            // leaving a 30 degree gap where the arrowhead is drawn.
            arcPath.arcTo(new RectF(-19.5f, -19.5f, 19.5f, 19.5f), -95, -330);
            arcPath.lineTo(polarX(-65, 16), polarY(-65, 16));
            arcPath.lineTo(polarX(-85, 22), polarY(-85, 22));
            arcPath.lineTo(polarX(-65, 28), polarY(-65, 28));
            arcPath.lineTo(polarX(-65, 24.5f), polarY(-65, 24.5f));
            // The outer arc at radius 24.5 sweeps +330 degrees from -65 back to -95, which closes
            // the ring at the starting point.
            arcPath.arcTo(new RectF(-24.5f, -24.5f, 24.5f, 24.5f), -65, 330);
        }
        return arcPath;
    }
}
