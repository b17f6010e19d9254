/*
 * Runnable that pushes one stored appearance preference into the live keyboard view. Mode 0 reads
 * bgidx (default -1) into setBgIdx, and every other mode reads theme (default 0) into setThemeIdx.
 * PrefsChangeListener posts it to the keyboard view.
 */
package app.ui;

import android.content.SharedPreferences;

import com.drabero.fanyun.FanYunIME;

public final class PrefsApplyTask implements Runnable {
    public final int mode;
    public final FanYunIME ime;
    public final SharedPreferences preferences;

    public PrefsApplyTask(FanYunIME fanYunIME, SharedPreferences sharedPreferences, int mode) {
        this.mode = mode;
        this.ime = fanYunIME;
        this.preferences = sharedPreferences;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.mode) {
            case 0: {
                // keyboardView is read again when the task runs, because the view may be gone by
                // then, in which case nothing happens.
                KeyboardView view = this.ime.keyboardView;
                if (view != null) {
                    view.setBgIdx(this.preferences.getInt("bgidx", -1));
                }
                return;
            }
            default: {
                KeyboardView view = this.ime.keyboardView;
                if (view != null) {
                    view.setThemeIdx(this.preferences.getInt("theme", 0));
                }
                return;
            }
        }
    }
}
