// Stand-in: kotlin.jvm.internal.Lambda; arity is that of the FunctionN the subclass implements (1 first if several, as most act as (T)->Unit).
package q;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public abstract class g_2<R> extends kotlin.jvm.internal.Lambda<R> {
    protected g_2() {
        super(-1);
    }

    @Override
    public int getArity() {
        return this instanceof Function1 ? 1 : this instanceof Function0 ? 0 : this instanceof Function2 ? 2 : -1;
    }
}
