// Stand-in: kotlin.text.StringsKt (P isBlank, T startsWith).
package u;

import kotlin.text.StringsKt;

public final class m_2 {
    private m_2() {
    }

    public static boolean P(CharSequence text) {
        return StringsKt.isBlank(text);
    }

    public static boolean T(String text, String prefix) {
        return StringsKt.startsWith(text, prefix, false);
    }
}
