package app.util;

/** hashCode step: (hash of value + h) * m, as util.HashUtils computes it. */
public final class HashUtils {
    private HashUtils() {
    }

    public static int combine(float value, int h, int m) {
        return util.HashUtils.mixFloat(value, h, m);
    }
}
