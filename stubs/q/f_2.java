// Stand-in: kotlin.jvm.internal.Intrinsics (f checkNotNullParameter, b areEqual, c checkNotNull, g compare).
package q;

import kotlin.jvm.internal.Intrinsics;

public final class f_2 {
    private f_2() {
    }

    public static void f(Object value, String name) {
        Intrinsics.checkNotNullParameter(value, name);
    }

    public static boolean b(Object a, Object b) {
        return Intrinsics.areEqual(a, b);
    }

    public static void c(Object value) {
        Intrinsics.checkNotNull(value);
    }

    public static int g(int a, int b) {
        return Intrinsics.compare(a, b);
    }
}
