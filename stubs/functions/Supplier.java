// Stand-in: kotlin.jvm.functions.Function0 (invoke).
package functions;

public interface Supplier<R> extends kotlin.jvm.functions.Function0<R> {
}
