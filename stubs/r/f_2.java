// Stand-in: kotlin.ranges.IntRange(start, endInclusive) with its step.
package r;

public final class f_2 extends d_2 {
    public f_2(int start, int endInclusive, int step) {
        super(start, endInclusive, step);
    }
}
