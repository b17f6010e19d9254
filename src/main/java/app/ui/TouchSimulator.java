/*
 * A Runnable that injects one synthetic touch into a KeyboardView at a position given as fractions
 * of the view's size. It updates the view's touch marker and down time, then dispatches a
 * MotionEvent built from them, recycles the event and redraws. Running a DOWN before a MOVE or UP
 * makes the later events carry that DOWN's downTime.
 */
package app.ui;

import android.os.SystemClock;
import android.view.MotionEvent;
import kotlin.jvm.internal.Intrinsics;

public final class TouchSimulator implements Runnable {
   public final KeyboardView view;
   public final int action;
   public final float xFraction;
   public final float yFraction;

   public TouchSimulator(KeyboardView view, int action, float xFraction, float yFraction) {
      this.view = view;
      this.action = action;
      this.xFraction = xFraction;
      this.yFraction = yFraction;
   }

   @Override
   public final void run() {
      KeyboardView view = this.view;
      Intrinsics.checkNotNullParameter(view, "$v");
      float width = (float)view.getWidth();
      // e.g. an xFraction of 0.25 on a view 400 px wide gives x = 100.
      float x = this.xFraction * width;
      float height = (float)view.getHeight();
      float y = this.yFraction * height;
      int action = this.action;
      if (action == MotionEvent.ACTION_DOWN) {
         view.downTime = SystemClock.uptimeMillis();
      }

      view.touchX = x;
      view.touchY = y;
      // ACTION_UP or ACTION_CANCEL clears the touch marker
      if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
         // -1 on touchX clears the marker; touchY keeps its last value.
         view.touchX = -1.0F;
      }

      long downTime = view.downTime;
      long eventTime = SystemClock.uptimeMillis();
      MotionEvent event = MotionEvent.obtain(downTime, eventTime, action, x, y, 0);
      view.dispatchTouchEvent(event);
      // The event came from obtain()'s pool, so it is handed back once dispatched.
      event.recycle();
      view.invalidate();
   }
}
