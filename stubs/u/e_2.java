// Stand-in: kotlin.text.StringsKt (X firstOrNull, Y lastIndex, b0 indexOfAny, f0 split, j0 trim).
package u;

import java.util.List;
import kotlin.text.StringsKt;

public final class e_2 {
    private e_2() {
    }

    public static Character X(CharSequence text) {
        return StringsKt.firstOrNull(text);
    }

    public static int Y(CharSequence text) {
        return StringsKt.getLastIndex(text);
    }

    public static int b0(CharSequence text, char[] chars, int startIndex, boolean ignoreCase) {
        return StringsKt.indexOfAny(text, chars, startIndex, ignoreCase);
    }

    public static List<String> f0(CharSequence text, char[] delimiters) {
        return StringsKt.split(text, delimiters, false, 0);
    }

    public static CharSequence j0(CharSequence text) {
        return StringsKt.trim(text);
    }
}
