package hash;

/** hashCode steps: (hash of value + h) * m. */
public final class HashUtils {
    private HashUtils() {
    }

    public static int mixString(String value, int h, int m) {
        return ((value == null ? 0 : value.hashCode()) + h) * m;
    }

    public static int mixFloat(float value, int h, int m) {
        return (Float.hashCode(value) + h) * m;
    }
}
