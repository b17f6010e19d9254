/*
 * Kotlin Function0 callback that does one of two onboarding actions, fixed by kind at
 * construction; any kind other than 0 shows the picker.
 */
package app.ui;

import android.content.Intent;
import android.provider.Settings;
import android.view.inputmethod.InputMethodManager;

import com.drabero.fanyun.MainActivity;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;


/**
 * Onboarding rows: 0 opens the system's input-method settings, 1 shows the input-method picker.
 */
public final class SettingsRowClickListener implements Function0 {
   public final MainActivity activity;
   public final int kind;

   public SettingsRowClickListener(MainActivity activity, int kind) {
      this.activity = activity;
      this.kind = kind;
   }

   @Override
   public final Object invoke() {
      if (this.kind == 0) {
         this.activity.startActivity(new Intent(Settings.ACTION_INPUT_METHOD_SETTINGS));
      } else {
         ((InputMethodManager)this.activity.getSystemService("input_method")).showInputMethodPicker();
      }
      // Unit.INSTANCE is what a Kotlin () -> Unit caller expects back.
      return Unit.INSTANCE;
   }
}
