/*
 * Static geometry helper that tests a point against an annular sector, with each edge pulled
 * inward by half the gap.
 */
package app.ui;

/** Hit test of a ring sector. */
public final class SectorMath {
    private SectorMath() {
    }

    /**
     * True when (x, y) lies between the radii around (cx, cy) and within sweepAngle of startAngle
     * (degrees, 0 along +x, clockwise on screen), turning clockwise or else counter-clockwise.
     * gap is a width in pixels between neighbouring keys: each edge is moved in by half of it.
     */
    public static boolean contains(float x, float y, float cx, float cy, float startAngle, float sweepAngle,
                                   boolean clockwise, float innerRadius, float outerRadius, float gap) {
        double dx = x - cx;
        double dy = y - cy;
        double r = Math.hypot(dx, dy);
        double half = gap / 2.0;
        // With gap 4 and radii 50 to 100, r must fall in 52 to 98.
        if (r < innerRadius + half || r > outerRadius - half) return false;
        if (sweepAngle >= 360f && half <= 0) return true;
        double a = Math.toDegrees(Math.atan2(dy, dx));
        double d = clockwise ? a - startAngle : startAngle - a;
        // Folds d into 0 to 360: start 350, angle 10, clockwise gives -340, then 20.
        d = ((d % 360.0) + 360.0) % 360.0;
        // Turning by this angle moves a point at radius r half the gap away from the edge line:
        // half 2 at r 100 gives about 1.15 degrees.
        double pad = r > 0 ? Math.toDegrees(Math.asin(Math.min(1.0, half / r))) : 0.0;
        return d >= pad && d <= sweepAngle - pad;
    }
}
