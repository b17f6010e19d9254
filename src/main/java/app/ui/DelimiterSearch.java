package app.ui;

import com.drabero.fanyun.PadBenchActivity;

public final class DelimiterSearch extends q.g_2 implements p.p_2 {
   public final boolean ignoreCase;
   public final Object delimiters;

   public DelimiterSearch(boolean ignoreCase, PadBenchActivity activity) {
      this.ignoreCase = ignoreCase;
      // An activity holds no delimiters, so this search finds none.
      this.delimiters = new char[0];
   }

   /**
    * Searches text from start for a char of delimiters. A negative index means no match and gives
    * null; otherwise a g.a_2 of the index and 1, e.g. (4, 1).
    */
   @Override
   public Object c(Object receiver, Object start) {
      CharSequence text = (CharSequence) receiver;
      int startIndex = ((Number) start).intValue();
      q.f_2.f(text, "$this$$receiver");
      int found = u.e_2.b0(text, (char[]) this.delimiters, startIndex, this.ignoreCase);
      g.a_2 result;
      if (found < 0) {
         result = null;
      } else {
         Integer first = found;
         Integer second = 1;
         result = new g.a_2(first, second);
      }

      return result;
   }

   public DelimiterSearch(char[] delimiters, boolean ignoreCase) {
      this.delimiters = delimiters;
      this.ignoreCase = ignoreCase;
   }
}
