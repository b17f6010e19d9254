package app.ui;

/**
 * Item wrapping one InputScheme. Equality compares the scheme by reference, and the hash uses the
 * scheme's hashCode.
 */
public final class LayoutOption extends Item {
   public final InputScheme scheme;

   public LayoutOption(InputScheme scheme) {
      this.scheme = scheme;
   }

   public boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof LayoutOption)) {
         return false;
      } else {
         LayoutOption that = (LayoutOption)other;
         // Reference comparison is used here, so two different scheme objects never match, even if
         // they are equal in value.
         if (this.scheme != that.scheme) {
            return false;
         } else {
            return true;
         }
      }
   }

   public int hashCode() {
      return this.scheme.hashCode();
   }

   public String toString() {
      return "LayoutOption(scheme=" + this.scheme + ")";
   }
}
