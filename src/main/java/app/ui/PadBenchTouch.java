/*
 * Runnable carrying one touch position; the bench's state is checked when it runs, not when it is
 * created.
 */
package app.ui;

import com.drabero.fanyun.PadBenchActivity;

/** Hands one pad touch to the bench as a sample of its forward calibration. */
public final class PadBenchTouch implements Runnable {
   public final PadBenchActivity bench;
   public final float x;
   public final float y;

   public PadBenchTouch(PadBenchActivity bench, float x, float y) {
      this.bench = bench;
      this.x = x;
      this.y = y;
   }

   @Override
   public final void run() {
      // A touch still in flight when the forward session ended, or after a singular fit of all
      // targets, is no sample.
      if (this.bench.calibrating && !this.bench.reverseMode && this.bench.touchPoints.size() < this.bench.calibrationTargets.size()) {
         this.bench.recordTouch(this.x, this.y);
      }
   }
}
