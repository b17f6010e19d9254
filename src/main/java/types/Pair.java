package types;

/** Two values, as tuple.Pair holds them. */
public final class Pair<A, B> extends tuple.Pair<A, B> {
    public Pair(A first, B second) {
        super(first, second);
    }
}
