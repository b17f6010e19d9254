/*
 * Preference listener that reacts only to the bgidx and theme keys. When a keyboard view exists,
 * it posts a PrefsApplyTask to that view so the new value is applied from the view's message
 * queue.
 */
package app.ui;

import android.content.SharedPreferences;
import android.view.View;

import com.drabero.fanyun.FanYunIME;

public final class PrefsChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
    public final FanYunIME ime;

    public PrefsChangeListener(FanYunIME fanYunIME) {
        this.ime = fanYunIME;
    }

    @Override // android.content.SharedPreferences.OnSharedPreferenceChangeListener
    public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String str) {
        // A null key names no setting, so nothing is applied.
        if (str == null) {
            return;
        }
        int mode;
        if (str.equals("bgidx")) {
            mode = 0;
        } else if (str.equals("theme")) {
            mode = 1;
        } else {
            return;
        }
        View view = this.ime.keyboardView;
        if (view == null) {
            return;
        }
        // Posting defers the change rather than touching the view from inside the listener
        // callback.
        view.post(new PrefsApplyTask(this.ime, sharedPreferences, mode));
    }
}
