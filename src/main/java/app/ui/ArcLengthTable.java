/*
 * Tabulates arc length against curve parameter once, then serves apply (parameter to length) and
 * invert (length to parameter) from the same table by interpolation. Both share the identity
 * shortcut at ratio 1 and straight-line extension outside the table, so each undoes the other up
 * to interpolation error.
 */
package app.ui;

import kotlin.ranges.RangesKt;


/**
 * Cumulative arc length of an ellipse with the given axis ratio, tabulated over 96 steps
 * with Simpson's rule.
 */
public final class ArcLengthTable {
   public final float axisRatio;
   public final int steps;
   public final float length;
   public final float stepSize;
   public final float totalLength;
   /**
    * table[i] is the arc length up to i * stepSize; table[0] stays 0 and each later entry is
    * larger because speed is positive.
    */
   public final float[] table;

   public ArcLengthTable(float axisRatio, float length) {
      // The 0.01 floor keeps speed above zero, so the table strictly increases, which the binary
      // search in invert needs.
      this.axisRatio = RangesKt.coerceAtLeast(axisRatio, 0.01F);
      this.steps = 96;
      float clampedLength = RangesKt.coerceAtLeast(length, 0.01F);
      this.length = clampedLength;
      this.stepSize = clampedLength / (float)96;
      this.table = new float[97];

      int next;
      for(int step = 0; step < 96; step = next) {
         float size = this.stepSize;
         float from = (float)step * size;
         float to = from + size;
         float startSpeed = this.speed(from);
         float midSpeed = this.speed((from + to) / 2.0F);
         float endSpeed = this.speed(to);
         float[] table = this.table;
         next = step + 1;
         // Simpson's rule for one step (weights 1, 4, 1 on start, middle and end speed, times
         // width over 6), added to the running total.
         table[next] = table[step] + (startSpeed + midSpeed * 4.0F + endSpeed) * this.stepSize / 6.0F;
      }

      this.totalLength = this.table[this.steps];
   }

   /** Maps an arc length back to the curve parameter by binary search in the table. */
   public final float invert(float value) {
      float result = this.axisRatio;
      if (result == 1.0F) {
         result = value;
      } else if (value <= 0.0F) {
         // Below zero the mapping continues as a straight line with the slope at 0, where speed
         // equals axisRatio.
         result = value / result;
      } else {
         float total = this.totalLength;
         if (value >= total) {
            result = this.length + value - total;
         } else {
            int low = 0;
            int high = this.steps;

            // Keeps table[low] < value <= table[high]; this holds at the start because table[0] is
            // 0 and table[steps] is totalLength.
            while(low + 1 < high) {
               int mid = low + high >>> 1;
               if (this.table[mid] < value) {
                  low = mid;
               } else {
                  high = mid;
               }
            }

            float lowValue = this.table[low];
            // A value halfway between table[10] and table[11] gives 10.5 * stepSize.
            result = ((float)low + (value - lowValue) / (this.table[high] - lowValue)) * this.stepSize;
         }
      }

      return result;
   }

   /** Maps a curve parameter to its arc length by linear interpolation in the table. */
   public final float apply(float value) {
      float result = this.axisRatio;
      if (result == 1.0F) {
         result = value;
      } else if (value <= 0.0F) {
         result = value * result;
      } else {
         result = this.length;
         if (value >= result) {
            result = this.totalLength + value - result;
         } else {
            float position = value / this.stepSize;
            // The cap keeps index + 1 inside the table when rounding makes position reach 96 just
            // below length.
            int index = RangesKt.coerceAtMost((int)position, this.steps - 1);
            float lowValue = this.table[index];
            result = lowValue + (this.table[index + 1] - lowValue) * (position - (float)index);
         }
      }

      return result;
   }

   public final float speed(float angle) {
      float sin = (float)Math.sin((double)angle);
      float cos = (float)Math.cos((double)angle);
      return (float)Math.sqrt((double)(this.axisRatio * this.axisRatio * cos * cos + sin * sin));
   }
}
