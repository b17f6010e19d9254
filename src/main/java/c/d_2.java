package c;

/** hashCode steps: (hash of value + h) * m, as util.HashUtils computes them. */
public final class d_2 {
    private d_2() {
    }

    public static int a(float value, int h, int m) {
        return util.HashUtils.mixFloat(value, h, m);
    }

    public static int b(String value, int h, int m) {
        return util.HashUtils.mixString(value, h, m);
    }
}
