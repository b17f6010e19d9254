// Stand-in: kotlin.Pair(first, second).
package g;

import java.io.Serializable;

public final class a_2<A, B> implements Serializable {
    public final A first;
    public final B second;

    public a_2(A first, B second) {
        this.first = first;
        this.second = second;
    }
}
