// Stand-in: kotlin.collections.CollectionsKt, T = addAll(Collection, Iterable).
package h;

import java.util.Collection;
import kotlin.collections.CollectionsKt;

public final class p_2 {
    private p_2() {
    }

    public static <T> boolean T(Collection<? super T> target, Iterable<? extends T> elements) {
        return CollectionsKt.addAll(target, elements);
    }
}
