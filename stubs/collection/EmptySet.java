// Stand-in: kotlin.collections.EmptySet (INSTANCE).
package collection;

import java.util.Set;

public final class EmptySet {
    public static final Set INSTANCE = kotlin.collections.EmptySet.INSTANCE;

    private EmptySet() {
    }
}
