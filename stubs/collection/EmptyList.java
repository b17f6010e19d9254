// Stand-in: kotlin.collections.EmptyList (INSTANCE).
package collection;

import java.util.List;

public final class EmptyList {
    public static final List INSTANCE = kotlin.collections.EmptyList.INSTANCE;

    private EmptyList() {
    }
}
