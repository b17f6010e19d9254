// Stand-in: kotlin stdlib file helpers (F SetsKt.setOf, h CloseableKt.closeFinally, C TextStreamsKt.readText, f CharsKt.checkRadix(10)).
package b;

import java.io.Closeable;
import java.io.Reader;
import java.util.Set;
import kotlin.collections.SetsKt;
import kotlin.io.CloseableKt;
import kotlin.io.TextStreamsKt;
import kotlin.text.CharsKt;

public final class a_2 {
    private a_2() {
    }

    @SafeVarargs
    public static <T> Set<T> F(T... elements) {
        return SetsKt.setOf(elements);
    }

    public static void h(Closeable closeable, Throwable cause) {
        CloseableKt.closeFinally(closeable, cause);
    }

    public static String C(Reader reader) {
        return TextStreamsKt.readText(reader);
    }

    public static int f() {
        return CharsKt.checkRadix(10);
    }
}
