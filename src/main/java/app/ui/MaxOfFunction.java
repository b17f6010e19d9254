package app.ui;

public final class MaxOfFunction extends q.d_2 implements p.p_2 {
   public static final MaxOfFunction INSTANCE = new MaxOfFunction(2, j.a_2.class, "maxOf", "maxOf(DD)D", 1);

   public MaxOfFunction(int arity, Class owner, String name, String signature, int flags) {
      super(arity, owner, name, signature, flags);
   }

   /**
    * Accepts any Number and compares as doubles, so 3 and 2.5 give 3.0; NaN on either side gives
    * NaN.
    */
   @Override
   public final Object c(Object first, Object second) {
      double a = ((Number)first).doubleValue();
      double b = ((Number)second).doubleValue();
      return Math.max(a, b);
   }

}
