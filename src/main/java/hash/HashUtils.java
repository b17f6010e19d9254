package hash;

/** hashCode steps: (hash of value + h) * m, as util.HashUtils computes them. */
public final class HashUtils extends util.HashUtils {
    private HashUtils() {
    }
}
