/*
 * Tests a point against a rectangle by first mapping it back through the OffsetScale with unscaleX
 * and unscaleY, then checking the result against bounds with RectF.contains. Bounds and the point
 * are therefore compared in the same unscaled space.
 */
package app.ui;

import android.graphics.RectF;

import kotlin.jvm.internal.Intrinsics;

public final class ShapeHitTest extends HitTest {
	public final RectF bounds;
	public final OffsetScale transform;
	public ShapeHitTest(RectF bounds, OffsetScale tx) {
		Intrinsics.checkNotNullParameter(tx, "tx");
		this.bounds = bounds;
		this.transform = tx;
	}
	@Override
	public final boolean hit(float lxc, float lyc) {
		OffsetScale tx = this.transform;
		float lx = tx.unscaleX(lxc);
		float ly = tx.unscaleY(lyc);
		// RectF.contains includes the left and top edges but excludes the right and bottom, and an
		// empty rectangle contains nothing.
		return this.bounds.contains(lx, ly);
	}
}
