/*
 * A Kotlin function reference that passes a String to lookup on the bound receiver, cast to
 * CharTable, and returns its result. The receiver is supplied to the constructor and read through
 * FunctionReferenceImpl's receiver field.
 */
package app.ui;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;

public final class TextLookupRef extends FunctionReferenceImpl implements Function1 {
   public final int mode;

   public TextLookupRef(int arity, Object receiver, Class owner, String name, String signature, int flags, int mode) {
      super(arity, receiver, owner, name, signature, flags);
      this.mode = mode;
   }

   @Override
   public final Object invoke(Object arg) {
      int mode = this.mode;
      String text = (String)arg;
      // Every mode runs the same lookup on this.receiver as a CharTable; mode only tells instances apart.
      switch(mode) {
      case 0:
         // checkNotNullParameter throws on a null argument before the cast or the lookup runs.
         Intrinsics.checkNotNullParameter(text, "p0");
         return ((CharTable)this.receiver).lookup(text);
      case 1:
         Intrinsics.checkNotNullParameter(text, "p0");
         return ((CharTable)this.receiver).lookup(text);
      default:
         Intrinsics.checkNotNullParameter(text, "p0");
         return ((CharTable)this.receiver).lookup(text);
      }
   }

}
