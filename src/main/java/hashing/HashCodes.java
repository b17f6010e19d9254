package hashing;

/** hashCode step: (hash of value + h) * m. */
public final class HashCodes {
    private HashCodes() {
    }

    public static int combine(float value, int h, int m) {
        return (Float.hashCode(value) + h) * m;
    }
}
