package c;

/** hashCode steps: (hash of value + h) * m. */
public final class d_2 {
    private d_2() {
    }

    public static int a(float value, int h, int m) {
        return (Float.hashCode(value) + h) * m;
    }

    public static int b(String value, int h, int m) {
        return ((value == null ? 0 : value.hashCode()) + h) * m;
    }
}
