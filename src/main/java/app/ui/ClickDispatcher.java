/*
 * One click listener class with two uses, chosen by kind. Kind 0 treats the target as a
 * MainActivity and shows its privacy policy with the flag true; any other kind treats the target
 * as a no-argument function and calls it.
 */
package app.ui;

import android.view.View;

import com.drabero.fanyun.MainActivity;
import kotlin.jvm.functions.Function0;


/**
 * Kind 0 reopens the privacy policy of a MainActivity view-only; kind 1 runs a Function0.
 */
public final class ClickDispatcher implements View.OnClickListener {
   public final int kind;
   public final Object target;

   public ClickDispatcher(int kind, Object target) {
      this.kind = kind;
      this.target = target;
   }

   @Override
   public final void onClick(View view) {
      if (this.kind == 0) {
         ((MainActivity)this.target).showPrivacyPolicy(true);
      } else {
         ((Function0)this.target).invoke();
      }
   }
}
