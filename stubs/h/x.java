// Stand-in: kotlin.collections.MapsKt, L = mapOf(vararg Pair).
package h;

import java.util.Map;
import kotlin.Pair;
import kotlin.collections.MapsKt;

public final class x {
    private x() {
    }

    @SafeVarargs
    public static <K, V> Map<K, V> L(Pair<? extends K, ? extends V>... pairs) {
        return MapsKt.mapOf(pairs);
    }
}
