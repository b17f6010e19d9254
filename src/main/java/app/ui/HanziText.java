package app.ui;

import kotlin.jvm.internal.Intrinsics;


/**
 * Item wrapping one non-null string, with equality and hash based only on that string.
 */
public final class HanziText extends Item {
   public final String text;

   public HanziText(String text) {
      super();
      Intrinsics.checkNotNullParameter(text, "text");
      this.text = text;
   }

   public final String getText() {
      return this.text;
   }

   /**
    * Two instances are equal exactly when their strings are equal. This matches hashCode, which
    * uses the string's own hash.
    */
   public boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof HanziText)) {
         return false;
      } else {
         HanziText that = (HanziText)other;
         if (!Intrinsics.areEqual(this.text, that.text)) {
            return false;
         } else {
            return true;
         }
      }
   }

   public int hashCode() {
      return this.text.hashCode();
   }

   public String toString() {
      return "Hanzi(text=" + this.text + ")";
   }
}
