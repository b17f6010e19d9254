/*
 * Static helpers with no state; the int arithmetic in the mix steps wraps on overflow without
 * error.
 */
package util;

import android.graphics.Paint;

/** hashCode steps, (hash of value + h) * m, and a Paint of given flags and colour. */
public final class HashUtils {
    private HashUtils() {
    }

    public static int mixString(String value, int h, int m) {
        // A null string counts as 0: mixString(null, 3, 31) is (0 + 3) * 31 = 93.
        return ((value == null ? 0 : value.hashCode()) + h) * m;
    }

    public static int mixFloat(float value, int h, int m) {
        return (Float.hashCode(value) + h) * m;
    }

    public static Paint createPaint(int flags, int color) {
        Paint paint = new Paint(flags);
        paint.setColor(color);
        return paint;
    }
}
