// Stand-in: the Kotlin file class that owns a referenced function (used only as q.e_2.class).
package q;

public final class e_2 {
    private e_2() {
    }
}
