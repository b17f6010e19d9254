package app.util;

/** hashCode step: (hash of value + h) * m. */
public final class HashUtils {
    private HashUtils() {
    }

    public static int combine(float value, int h, int m) {
        return (Float.hashCode(value) + h) * m;
    }
}
