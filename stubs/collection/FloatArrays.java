// Stand-in: kotlin.collections.CollectionsKt (take, sortedWith, plus).
package collection;

import java.util.Comparator;
import java.util.List;
import kotlin.collections.CollectionsKt;

public final class FloatArrays {
    private FloatArrays() {
    }

    public static <T> List<T> take(Iterable<? extends T> items, int n) {
        return CollectionsKt.take(items, n);
    }

    public static <T> List<T> sortedWith(Iterable<? extends T> items, Comparator<? super T> comparator) {
        return CollectionsKt.sortedWith(items, comparator);
    }

    public static <T> List<T> plus(Iterable<? extends T> items, T element) {
        return CollectionsKt.plus(items, element);
    }
}
