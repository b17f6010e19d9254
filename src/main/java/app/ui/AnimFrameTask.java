/*
 * A zero-argument callback bound to one media index on the IME, where mode picks the result. Mode
 * 0 returns the Bitmap to draw now for that media. Any other mode returns the delay in
 * milliseconds until the next frame is due, boxed as a Long. Both paths fetch the media through
 * ime.loadMedia(index). When the media is missing or stopped they return null or 0, and mode 0
 * also returns null while it is not loaded, so a caller can poll both to drive an animation.
 */
package app.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Movie;
import android.graphics.PorterDuff;
import android.os.SystemClock;

import com.drabero.fanyun.FanYunIME;
import kotlin.NoWhenBranchMatchedException;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class AnimFrameTask extends Lambda implements Function0 {
   /**
    * Selects the result: 0 for the current frame bitmap, anything else for the next-frame delay.
    */
   public final int mode;
   public final FanYunIME ime;
   public final int index;

   public AnimFrameTask(FanYunIME ime, int index, int mode) {
      super(0);
      this.mode = mode;
      this.ime = ime;
      this.index = index;
   }

   @Override
   public final Object invoke() {
      switch (this.mode) {
         case 0:
            {
               // current frame of the media at this index
               FanYunIME ime = this.ime;
               int index = this.index;
               MediaLoader media = ime.loadMedia(index);
               Bitmap bitmap = null;
               // Only loaded, running media yields a bitmap; anything else falls through to return
               // null.
               if (media != null && media.loaded && !media.stopped) {
                  // Branches on the declaration order of media.type. Ordinal 0 returns firstFrame,
                  // 1 renders the Movie into the thumbnail, and 2 indexes the decoded frames list.
                  int ordinal = media.type.ordinal();
                  if (ordinal != 0) {
                     int minDuration = 1;
                     if (ordinal != 1) {
                        if (ordinal != 2) {
                           // Ordinals beyond the first three are rejected with NoWhenBranchMatchedException.
                           throw new NoWhenBranchMatchedException();
                        }
                        if (!media.frames.isEmpty()) {
                           // Elapsed time since lastUpdate, in whole frameDelay steps, wrapped by
                           // the frame count; e.g. 350 ms elapsed with a 100 ms delay and 3 frames
                           // gives 3 % 3, which is frame 0.
                           int frame = (int) ((SystemClock.uptimeMillis() - media.lastUpdate) / media.frameDelay % media.frames.size());
                           bitmap = (Bitmap) media.frames.get(frame);
                        }
                     } else {
                        Bitmap thumbnail = media.thumbnail;
                        if (thumbnail != null) {
                           Movie movie = media.movie;
                           if (movie != null) {
                              int duration = movie.duration();
                              // A duration of 0 falls back to a 1 ms period, so the int modulo
                              // below never divides by zero.
                              int period = duration >= 1 ? duration : minDuration;
                              movie.setTime((int) ((SystemClock.uptimeMillis() - media.startTime) % period));
                              Canvas canvas = new Canvas(thumbnail);
                              // The thumbnail bitmap is reused each call, so it is cleared to
                              // transparent first or the previous frame's pixels would show
                              // through.
                              canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                              canvas.save();
                              // Scales the movie's native size onto the thumbnail; e.g. a 200x100
                              // movie drawn into a 100x50 thumbnail scales by 0.5 on both axes.
                              canvas.scale((float) thumbnail.getWidth() / movie.width(),
                                      (float) thumbnail.getHeight() / movie.height());
                              movie.draw(canvas, 0.0F, 0.0F, null);
                              canvas.restore();
                              bitmap = thumbnail;
                           }
                        }
                     }
                  } else {
                     bitmap = media.firstFrame;
                  }
               }

               return bitmap;
            }
         default:
            {
               // delay in milliseconds before the next frame is due
               FanYunIME ime = this.ime;
               int index = this.index;
               MediaLoader media = ime.loadMedia(index);
               long delay = 0L;
               if (media != null && !media.stopped) {
                  if (!media.loaded) {
                     // Media that is still loading is asked for again after 200 ms.
                     delay = 200L;
                  } else {
                     MediaType type = media.type;
                     if (type != MediaType.STILL) {
                        if (type == MediaType.GIF) {
                           // GIF media ticks at a fixed 100 ms, while other non-still types with
                           // frames use their own frameDelay.
                           delay = 100L;
                        } else if (!media.frames.isEmpty()) {
                           delay = media.frameDelay;
                        }
                     }
                  }
               }

               // 0 covers missing, stopped, STILL and frameless media.
               return delay;
            }
      }
   }
}
