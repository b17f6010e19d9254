/*
 * Replaces the positive button's handler once the phrase dialog is shown, because
 * AlertDialog.getButton returns the button only after show(). The new handler, a
 * PhraseSaveListener, gets the dialog, the input field, the activity and the target index. It then
 * owns what a press of that button does, including whether the dialog closes.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.drabero.fanyun.PhrasesActivity;
import kotlin.jvm.internal.Intrinsics;

public final class DialogShowListener implements DialogInterface.OnShowListener {
   public final AlertDialog dialog;
   public final EditText input;
   /**
    * May be null; it is passed on unchanged to PhraseSaveListener.
    */
   public final Integer target;
   public final PhrasesActivity activity;

   public DialogShowListener(AlertDialog dialog, EditText input, PhrasesActivity activity, Integer target) {
      this.dialog = dialog;
      this.input = input;
      this.target = target;
      this.activity = activity;
   }

   @Override
   public final void onShow(DialogInterface shown) {
      EditText input = this.input;
      Intrinsics.checkNotNullParameter(input, "$input");
      PhrasesActivity activity = this.activity;
      Intrinsics.checkNotNullParameter(activity, "this$0");
      AlertDialog dialog = this.dialog;
      // replaces the positive button's handler so the dialog is not dismissed automatically
      dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new PhraseSaveListener(dialog, input, activity, this.target));
   }
}
