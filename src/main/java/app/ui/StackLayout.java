/*
 * Arithmetic for stacking items of given heights. The constructor computes the total content
 * length once. positions maps a scroll amount to one coordinate per item. Coordinates decrease
 * from the first item, each one lower than the one before by that item's height plus spacing.
 */
package app.ui;

import kotlin.collections.ArraysKt;
import kotlin.ranges.RangesKt;

public final class StackLayout {
    public final float[] heights;
    public final float spacing;
    public final boolean centered;
    public final float offset;
    public final float padding;
    public final float extent;
    public final float contentLength;

    public StackLayout(float[] heights, float spacing, boolean centered, float offset, float padding, float extent) {
        this.heights = heights;
        this.spacing = spacing;
        this.centered = centered;
        this.offset = offset;
        this.padding = padding;
        this.extent = extent;
        float s = ArraysKt.sum(heights);
        // Example: heights 10 and 20, spacing 5 and padding 3 give 5 + 30 - 3 = 32. With no
        // heights the sum is negative and is clamped to 0.
        this.contentLength = RangesKt.coerceAtLeast((heights.length - 1) * spacing + s - padding, 0.0F);
    }

    public final float[] positions(float scroll) {
        float[] f = new float[heights.length];
        // The centered start is the sum of heights plus half of (extent - padding), plus the gaps,
        // minus scroll; it ignores offset. The uncentered start is extent minus that half, minus
        // offset, plus scroll. Example: extent 100, padding 20, offset 0 and scroll 0 start
        // uncentered at 60, and heights 10 and 20 with spacing 5 then give 60 and 45.
        float position = centered ? ArraysKt.sum(heights) + (extent - padding) / 2 + (heights.length - 1) * spacing - scroll : extent - (extent - padding) / 2 - offset + scroll;
        int i = 0;
        int count = heights.length;
        while (i < count) {
            f[i] = position;
            position -= heights[i] + spacing;
            i += 1;
        }
        return f;
    }
}
