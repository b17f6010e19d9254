// Stand-in: kotlin.jvm.functions.Function0, invoke named a().
package p;

public interface a_2<R> extends kotlin.jvm.functions.Function0<R> {
    R a();

    @Override
    default R invoke() {
        return a();
    }
}
