package app.ui;

import util.HashUtils;

/**
 * Four-float value type whose equals, hashCode and toString cover every field in declaration
 * order.
 */
public final class HubWedge {
   public final float outerRadius;
   public final float inset;
   public final float tangent;
   public final float angleDegrees;

   public HubWedge(float outerRadius, float inset, float tangent, float angleDegrees) {
      this.outerRadius = outerRadius;
      this.inset = inset;
      this.tangent = tangent;
      this.angleDegrees = angleDegrees;
   }

   /**
    * Float.compare makes NaN fields compare equal and keeps 0.0 distinct from -0.0, matching how
    * Float.hashCode treats them.
    */
   public boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof HubWedge)) {
         return false;
      } else {
         HubWedge that = (HubWedge)other;
         if (Float.compare(this.outerRadius, that.outerRadius) != 0) {
            return false;
         } else if (Float.compare(this.inset, that.inset) != 0) {
            return false;
         } else if (Float.compare(this.tangent, that.tangent) != 0) {
            return false;
         } else {
            return Float.compare(this.angleDegrees, that.angleDegrees) == 0;
         }
      }
   }

   /**
    * Combines fields in order: the outerRadius hash times 31, then mixFloat for inset and tangent,
    * then the angleDegrees hash added last. Field order affects the result.
    */
   public int hashCode() {
      int hash = Float.hashCode(this.outerRadius) * 31;
      hash = HashUtils.mixFloat(this.inset, hash, 31);
      hash = HashUtils.mixFloat(this.tangent, hash, 31);
      return Float.hashCode(this.angleDegrees) + hash;
   }

   public String toString() {
      return "HubWedge(outerRadius=" + this.outerRadius + ", inset=" + this.inset + ", tangent=" + this.tangent + ", angleDegrees=" + this.angleDegrees + ")";
   }
}
