// Stand-in: kotlin.Unit, INSTANCE named c (its own type, since kotlin.Unit is final).
package g;

public final class f_2 {
    public static final f_2 c = new f_2();

    private f_2() {
    }

    @Override
    public String toString() {
        return kotlin.Unit.INSTANCE.toString();
    }
}
