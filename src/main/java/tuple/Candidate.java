/*
 * Holds a value of any type next to the int rank handed to Ranked's constructor.
 */
package tuple;

import collection.Ranked;

/** A value with its original position (rank), so equal keys keep their order. */
public final class Candidate<T> extends Ranked {
    public final T value;

    public Candidate(int rank, T value) {
        super(rank);
        this.value = value;
    }
}
