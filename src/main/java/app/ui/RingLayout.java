/*
 * Derives the geometry of a ring layout from a width and height. It places the center at mid-width
 * and 71% of the height, scales the radii from the smaller of two size fractions, and sets the
 * title, footer and dial positions. polarToXY turns an angle and radius into a point around that
 * center.
 */
package app.ui;

import android.graphics.RectF;

public final class RingLayout {
    public final float width;
    public final float height;
    public final float radius;
    public final float innerRadius;
    public final float outerRadius;
    public final float middleRadius;
    public final float minRadius;
    public final float centerX;
    public final float centerY;
    public final FloatPoint dialCenter;
    public final RectF titleRect;
    public final RectF footerRect;

    public final float startAngle;
    public final float endAngle;

    {
        // Set in an instance initializer, which runs before the constructor body.
        startAngle = 200f;
        endAngle = 340f;
    }

    public RingLayout(float width, float height) {
        this.width = width;
        this.height = height;
        centerX = width * 0.5f;
        centerY = height * 0.71f;
        minRadius = Math.min(width * 0.075f, height * 0.085f);
        // Example: 1000 by 800 gives radius min(360, 368) = 360, then inner 396, outer 468 and
        // middle 432.
        radius = Math.min(width * 0.36f, height * 0.46f);
        innerRadius = radius * 1.1f;
        outerRadius = radius * 1.3f;
        middleRadius = (innerRadius + outerRadius) / 2f;
        titleRect = new RectF(width * 0.15f, height * 0.84f, width * 0.85f, height * 0.92f);
        footerRect = new RectF(width * 0.895f, height * 0.48f, width * 0.965f, height * 0.80f);
        dialCenter = new FloatPoint(width * 0.79f, (titleRect.top + titleRect.bottom) / 2f);
    }

    /**
     * Angle in degrees from the positive x axis; 270 gives (centerX, centerY - radius).
     */
    public final float[] polarToXY(float angleDeg, float radius) {
        return new float[]{
                centerX + radius * (float) Math.cos(Math.toRadians(angleDeg)),
                centerY + radius * (float) Math.sin(Math.toRadians(angleDeg))
        };
    }
}
