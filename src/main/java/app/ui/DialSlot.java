package app.ui;

import util.HashUtils;

/**
 * Four-float value type with value equality and a readable toString.
 */
public final class DialSlot {
   public final float radius;
   public final float thickness;
   public final float start;
   public final float end;

   public DialSlot(float radius, float thickness, float start, float end) {
      this.radius = radius;
      this.thickness = thickness;
      this.start = start;
      this.end = end;
   }

   /**
    * Float.compare treats NaN as equal to NaN and tells 0.0 from -0.0, which keeps equals
    * consistent with Float.hashCode.
    */
   public boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof DialSlot)) {
         return false;
      } else {
         DialSlot that = (DialSlot)other;
         if (Float.compare(this.radius, that.radius) != 0) {
            return false;
         } else if (Float.compare(this.thickness, that.thickness) != 0) {
            return false;
         } else if (Float.compare(this.start, that.start) != 0) {
            return false;
         } else {
            return Float.compare(this.end, that.end) == 0;
         }
      }
   }

   /**
    * Starts from the radius hash times 31, folds in thickness and then start through mixFloat, and
    * adds the end hash last. Reordering these steps changes every hash.
    */
   public int hashCode() {
      int hash = Float.hashCode(this.radius) * 31;
      hash = HashUtils.mixFloat(this.thickness, hash, 31);
      hash = HashUtils.mixFloat(this.start, hash, 31);
      return Float.hashCode(this.end) + hash;
   }

   public String toString() {
      return "DialSlot(radius=" + this.radius + ", thickness=" + this.thickness + ", start=" + this.start + ", end=" + this.end + ")";
   }
}
