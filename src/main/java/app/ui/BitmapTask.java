/*
 * Hands a decoded bitmap to the input method's keyboard view as a Runnable, so the hand-off can be
 * posted to the thread that runs it; the mode is stored, but run always sets the share QR image.
 */
package app.ui;

import android.graphics.Bitmap;

import com.drabero.fanyun.FanYunIME;

/** Hands a bitmap decoded off the main thread to the keyboard view; mode 2 is the share image. */
public final class BitmapTask implements Runnable {
    public final int mode;
    public final FanYunIME ime;
    public final Bitmap bitmap;

    public BitmapTask(FanYunIME ime, Bitmap bitmap, int mode) {
        this.mode = mode;
        this.ime = ime;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        KeyboardView view = ime.keyboardView;
        // When no keyboard view exists at that moment, the bitmap is dropped and not kept for
        // later.
        if (view != null) {
            view.setShareQr(bitmap);
        }
    }
}
