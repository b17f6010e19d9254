/*
 * Runs once the memo-edit dialog is on screen and swaps its positive button's click handling for
 * an EditSaveListener carrying the same index, dialog, input and activity.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.drabero.fanyun.MemoActivity;
import kotlin.jvm.internal.Intrinsics;

public final class EditDialogShowListener implements DialogInterface.OnShowListener {
   public final MemoActivity activity;
   public final AlertDialog dialog;
   public final EditText input;
   public final int position;

   public EditDialogShowListener(int position, AlertDialog dialog, EditText input, MemoActivity activity) {
      this.dialog = dialog;
      this.input = input;
      this.activity = activity;
      this.position = position;
   }

   /**
    * The work is done on show because an AlertDialog's buttons exist only after show; before that,
    * getButton returns null.
    */
   public final void onShow(DialogInterface dialogInterface) {
      EditText input = this.input;
      // checkNotNullParameter throws if a captured value is null, and the string is only the name
      // used in the error.
      Intrinsics.checkNotNullParameter(input, "$editInput");
      MemoActivity activity = this.activity;
      Intrinsics.checkNotNullParameter(activity, "this$0");
      AlertDialog dialog = this.dialog;
      // Replace the positive button's handler so the dialog stays open on invalid input
      dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new EditSaveListener(this.position, dialog, input, activity));
   }
}
