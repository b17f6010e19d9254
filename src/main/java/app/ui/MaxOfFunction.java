/*
 * A function reference object for the double overload of maxOf, shared through INSTANCE.
 */
package app.ui;

import kotlin.comparisons.ComparisonsKt;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.FunctionReferenceImpl;

public final class MaxOfFunction extends FunctionReferenceImpl implements Function2 {
   public static final MaxOfFunction INSTANCE = new MaxOfFunction(2, ComparisonsKt.class, "maxOf", "maxOf(DD)D", 1);

   public MaxOfFunction(int arity, Class owner, String name, String signature, int flags) {
      super(arity, owner, name, signature, flags);
   }

   @Override
   public final Object invoke(Object first, Object second) {
      // Both arguments are widened to double, so mixed number types compare; e.g. (3, 2.5f)
      // returns 3.0 boxed as a Double.
      double a = ((Number)first).doubleValue();
      double b = ((Number)second).doubleValue();
      return Math.max(a, b);
   }

}
