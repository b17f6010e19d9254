/*
 * Tests whether a touch point lies in an annular sector. The point is mapped back through the
 * OffsetScale, then passed to SectorMath.contains together with the center, the angles, the
 * direction, the radii and the gap.
 */
package app.ui;

import kotlin.jvm.internal.Intrinsics;


/** 扇环区域的命中测试。 */
public final class SectorHitArea extends HitTest {
    public final float centerX;
    public final float centerY;
    public final float startAngle;
    public final float sweepAngle;
    public final boolean clockwise;

    public final OffsetScale transform;
    public final int steps;
    public final float innerRadius;
    public final float outerRadius;
    public final float gap;

    public SectorHitArea(float centerX, float centerY, float startAngle, float sweepAngle, boolean clockwise, OffsetScale tx, int steps, float innerRadius, float outerRadius, float gap) {
        super();
        Intrinsics.checkNotNullParameter(tx, "tx");
        this.centerX = centerX;
        this.centerY = centerY;
        this.startAngle = startAngle;
        this.sweepAngle = sweepAngle;
        this.clockwise = clockwise;
        this.transform = tx;
        this.steps = steps;
        this.innerRadius = innerRadius;
        this.outerRadius = outerRadius;
        this.gap = gap;
    }

    @Override // app.ui.HitTest
    public final boolean hit(float x, float y) {
        // Only the point is unscaled; the center, angles, radii and gap are passed exactly as
        // stored.
        return SectorMath.contains(this.transform.unscaleX(x), this.transform.unscaleY(y), getCenterX(), getCenterY(), this.startAngle, this.sweepAngle, this.clockwise, this.innerRadius, this.outerRadius, this.gap);
    }

    public final float getCenterX() {
        return centerX;
    }

    public final float getCenterY() {
        return centerY;
    }

    public final OffsetScale getTransform() {
        return transform;
    }

    /** innerRadius 固定为 0；defaults 含 0x200 位时 gap 取 0。 */
    public SectorHitArea(float centerX, float centerY, float startAngle, float sweepAngle, boolean clockwise, OffsetScale tx, int steps, float outerRadius, float gap, int defaults) {
        // Only bit 0x200 of defaults is read; for example, defaults 0x201 still sets gap to 0,
        // while 0x001 keeps gap.
        this(centerX, centerY, startAngle, sweepAngle, clockwise, tx, steps, 0.0F, outerRadius, (defaults & 0x200) != 0 ? 0.0F : gap);
    }
};
