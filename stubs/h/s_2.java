// Stand-in: kotlin.collections.EmptyList, INSTANCE named a (its own type, since EmptyList is final).
package h;

import java.io.Serializable;
import java.util.AbstractList;
import java.util.RandomAccess;

public final class s_2<E> extends AbstractList<E> implements RandomAccess, Serializable {
    public static final s_2 a = new s_2<>();

    private s_2() {
    }

    @Override
    public E get(int index) {
        throw new IndexOutOfBoundsException("Empty list doesn't contain element at index " + index + ".");
    }

    @Override
    public int size() {
        return 0;
    }
}
