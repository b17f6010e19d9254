/*
 * Immutable pair of a pause flag and the session's bench, both fixed at construction.
 */
package app.ui;

import com.drabero.fanyun.PadBenchActivity;

/**
 * An open calibration session of the pad bench. It is paused in reverse mode, where the screen is
 * tapped and the pad's own touches are not samples.
 */
public final class PadController {
   public final boolean paused;
   public final Object host;

   public PadController(boolean paused, PadBenchActivity host) {
      this.paused = paused;
      this.host = host;
   }
}
