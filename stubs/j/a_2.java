// Stand-in: kotlin.comparisons file class owning maxOf (used only as j.a_2.class).
package j;

public final class a_2 {
    private a_2() {
    }
}
