// Stand-in: kotlin.text.StringsKt (K toDoubleOrNull, L toFloatOrNull).
package u;

import kotlin.text.StringsKt;

public final class k_2 {
    private k_2() {
    }

    public static Double K(String text) {
        return StringsKt.toDoubleOrNull(text);
    }

    public static Float L(String text) {
        return StringsKt.toFloatOrNull(text);
    }
}
