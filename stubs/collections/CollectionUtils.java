// Stand-in: kotlin.collections.CollectionsKt.toMutableList (always an ArrayList).
package collections;

import java.util.ArrayList;
import kotlin.collections.CollectionsKt;

public final class CollectionUtils {
    private CollectionUtils() {
    }

    public static <T> ArrayList<T> toMutableList(Iterable<T> items) {
        return (ArrayList<T>) CollectionsKt.toMutableList(items);
    }
}
