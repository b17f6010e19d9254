// Stand-in: kotlin.NoWhenBranchMatchedException.
package d;

public class b_2 extends kotlin.NoWhenBranchMatchedException {
    public b_2() {
    }
}
