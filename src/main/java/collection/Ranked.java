/*
 * Holds one immutable int, the rank, set once by the constructor.
 */
package collection;

/** An item with its position in the list it came from (sort tiebreak). */
public class Ranked {
    public final int rank;

    public Ranked(int rank) {
        this.rank = rank;
    }
}
