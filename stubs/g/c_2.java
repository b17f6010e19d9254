// Stand-in: kotlin.Result, a = exceptionOrNull.
package g;

public final class c_2 {
    private c_2() {
    }

    public static Throwable a(Object result) {
        return result instanceof b_2 ? ((b_2) result).exception : null;
    }
}
