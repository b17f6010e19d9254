package app.ui;

import kotlin.jvm.internal.Intrinsics;


/**
 * Item holding one non-null string. Two labels are equal when their strings are equal, and the
 * hash comes from that string.
 */
public final class InitialLabel extends Item {
   public final String initial;

   public InitialLabel(String initial) {
      super();
      // Rejects null at construction so equals and hashCode can use the field without checks.
      Intrinsics.checkNotNullParameter(initial, "initial");
      this.initial = initial;
   }

   public boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof InitialLabel)) {
         return false;
      } else {
         InitialLabel that = (InitialLabel)other;
         if (!Intrinsics.areEqual(this.initial, that.initial)) {
            return false;
         } else {
            return true;
         }
      }
   }

   public int hashCode() {
      return this.initial.hashCode();
   }

   public String toString() {
      return "Initial(initial=" + this.initial + ")";
   }
}
