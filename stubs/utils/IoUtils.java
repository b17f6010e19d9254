// Stand-in: kotlin.ranges.RangesKt (atLeast = coerceAtLeast, atMost = coerceAtMost).
package utils;

import kotlin.ranges.RangesKt;

public final class IoUtils {
    private IoUtils() {
    }

    public static float atLeast(float value, float minimum) {
        return RangesKt.coerceAtLeast(value, minimum);
    }

    public static int atMost(int value, int maximum) {
        return RangesKt.coerceAtMost(value, maximum);
    }
}
