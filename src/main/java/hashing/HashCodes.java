package hashing;

/** hashCode step: (hash of value + h) * m, as util.HashUtils computes it. */
public final class HashCodes {
    private HashCodes() {
    }

    public static int combine(float value, int h, int m) {
        return util.HashUtils.mixFloat(value, h, m);
    }
}
