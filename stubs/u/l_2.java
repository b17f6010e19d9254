// Stand-in: kotlin.text.StringsKt, M = toIntOrNull.
package u;

import kotlin.text.StringsKt;

public final class l_2 {
    private l_2() {
    }

    public static Integer M(String text) {
        return StringsKt.toIntOrNull(text);
    }
}
