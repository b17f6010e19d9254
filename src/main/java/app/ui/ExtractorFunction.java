/*
 * Reusable one-argument projections chosen by kind. Kinds 0 and 2 take a list and read its first
 * KeyLabel, falling back to an empty string; kinds 1 and 3 return one KeyLabel's text; the
 * remaining kinds take a MediaItem and return a Boolean from its photo field. The seven static
 * instances cover kinds 0 to 6, and kind is their only state.
 */
package app.ui;

import java.util.List;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;

/**
 * The kind selects which projection invoke applies. Any kind other than 0 to 5 falls into the default
 * branch, not only 6.
 */
public final class ExtractorFunction extends Lambda implements Function1 {

    public static final ExtractorFunction FIRST_INITIAL = new ExtractorFunction(0);
    public static final ExtractorFunction TEXT = new ExtractorFunction(1);
    public static final ExtractorFunction FIRST_TEXT = new ExtractorFunction(2);
    public static final ExtractorFunction LABEL = new ExtractorFunction(3);
    public static final ExtractorFunction HAS_BACKDROP = new ExtractorFunction(4);
    public static final ExtractorFunction HAS_PHOTO = new ExtractorFunction(5);
    public static final ExtractorFunction HAS_MOVIE = new ExtractorFunction(6);
    public final int kind;

    public ExtractorFunction(int kind) {
        super(1);
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object obj) {
        // No branch checks its argument's type: a list given to kind 1, or a KeyLabel given to
        // kind 4, throws ClassCastException.
        switch (kind) {
            case 0: { // FIRST_INITIAL
                KeyLabel labels = (KeyLabel) CollectionsKt.firstOrNull((List) obj);
                // Example: a list whose first label reads "ni" yields "n"; an empty list, a null
                // element or null text all yield "".
                String str = labels != null ? labels.text : null;
                Character firstChar = str != null ? StringsKt.firstOrNull(str) : null;
                // Returns "" as well when StringsKt.firstOrNull yields no character for the text.
                return firstChar != null ? firstChar.toString() : "";
            }
            case 1: // TEXT
                // Returns the text as is, null included, unlike the empty-string fallback of kinds
                // 0 and 2.
                return ((KeyLabel) obj).text;
            case 2: { // FIRST_TEXT
                KeyLabel labels = (KeyLabel) CollectionsKt.firstOrNull((List) obj);
                String text = labels != null ? labels.text : null;
                return text != null ? text : "";
            }
            case 3: // LABEL
                return ((KeyLabel) obj).text;
            case 4: // HAS_BACKDROP
                return ((MediaItem) obj).photo != null;
            case 5: // HAS_PHOTO
                return ((MediaItem) obj).photo != null;
            default: // HAS_MOVIE
                return ((MediaItem) obj).photo != null;
        }
    }
}
