/*
 * Tests whether a touch point falls inside a rectangle after mapping the point back through the
 * OffsetScale.
 */
package app.ui;

import android.graphics.RectF;
import kotlin.jvm.internal.Intrinsics;

/** 矩形区域的命中测试。 */
public final class RectHitArea extends HitTest {
    public final RectF bounds;

    public final boolean inverted;

    public final OffsetScale transform;

    public RectHitArea(RectF bounds, boolean inverted, OffsetScale tx) {
        super();
        Intrinsics.checkNotNullParameter(tx, "tx");
        this.bounds = bounds;
        this.inverted = inverted;
        this.transform = tx;
    }

    @Override // app.ui.HitTest
    public final boolean hit(float x, float y) {
        // RectF.contains includes the left and top edges, excludes the right and bottom ones, and
        // is false for an empty rectangle.
        return this.bounds.contains(this.transform.unscaleX(x), this.transform.unscaleY(y));
    }
};
