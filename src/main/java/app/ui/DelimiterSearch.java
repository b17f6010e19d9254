package app.ui;

import com.drabero.fanyun.PadBenchActivity;
import kotlin.Pair;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;

public final class DelimiterSearch extends Lambda implements Function2 {
   public final boolean ignoreCase;
   public final Object delimiters;

   public DelimiterSearch(boolean ignoreCase, PadBenchActivity activity) {
      super(2);
      this.ignoreCase = ignoreCase;
      // An activity holds no delimiters, so this search finds none.
      this.delimiters = new char[0];
   }

   /**
    * Searches text from start for a char of delimiters. A negative index means no match and gives
    * null; otherwise a Pair of the index and 1, e.g. (4, 1).
    */
   @Override
   public Object invoke(Object receiver, Object start) {
      CharSequence text = (CharSequence) receiver;
      int startIndex = ((Number) start).intValue();
      Intrinsics.checkNotNullParameter(text, "$this$$receiver");
      int found = StringsKt.indexOfAny(text, (char[]) this.delimiters, startIndex, this.ignoreCase);
      Pair result;
      if (found < 0) {
         result = null;
      } else {
         Integer first = found;
         Integer second = 1;
         result = new Pair(first, second);
      }

      return result;
   }

   public DelimiterSearch(char[] delimiters, boolean ignoreCase) {
      super(2);
      this.delimiters = delimiters;
      this.ignoreCase = ignoreCase;
   }
}
