/*
 * An Item value type keyed by an int index. equals compares only index, and hashCode is the
 * index's own hash, so equal keys land in the same hash bucket.
 */
package app.ui;

public final class CandidateKey extends Item {
    public final int index;

    public CandidateKey(int index) {
        this.index = index;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CandidateKey)) {
            return false;
        }
        CandidateKey other = (CandidateKey) o;
        return this.index == other.index;
    }

    @Override
    public final int hashCode() {
        return Integer.hashCode(this.index);
    }

    @Override
    public final String toString() {
        return "CandidateKey(index=" + this.index + ")";
    }
}
