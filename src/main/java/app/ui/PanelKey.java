package app.ui;

import kotlin.jvm.internal.Intrinsics;


/**
 * Item wrapping one non-null CandidateKind. Equality compares the panel by reference.
 */
public final class PanelKey extends Item {
   public final CandidateKind panel;

   public PanelKey(CandidateKind panel) {
      super();
      Intrinsics.checkNotNullParameter(panel, "panel");
      this.panel = panel;
   }

   public boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof PanelKey)) {
         return false;
      } else {
         PanelKey that = (PanelKey)other;
         // Compared with != rather than equals, so only the same CandidateKind instance matches.
         // hashCode uses that instance's hash.
         if (this.panel != that.panel) {
            return false;
         } else {
            return true;
         }
      }
   }

   public int hashCode() {
      return this.panel.hashCode();
   }

   public String toString() {
      return "PanelKey(panel=" + this.panel + ")";
   }
}
