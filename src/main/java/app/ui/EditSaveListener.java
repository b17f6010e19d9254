/*
 * Saves an edited memo from the dialog's input. It stops on empty text and closes the dialog only
 * when the save succeeds.
 */
package app.ui;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import com.drabero.fanyun.MemoActivity;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class EditSaveListener implements View.OnClickListener {
   public final EditText input;
   public final MemoActivity activity;
   public final int position;
   public final AlertDialog dialog;

   public EditSaveListener(int position, AlertDialog dialog, EditText input, MemoActivity activity) {
      this.input = input;
      this.activity = activity;
      this.position = position;
      this.dialog = dialog;
   }

   public final void onClick(View view) {
      EditText input = this.input;
      Intrinsics.checkNotNullParameter(input, "$editInput");
      MemoActivity activity = this.activity;
      Intrinsics.checkNotNullParameter(activity, "this$0");
      // Trimming first means input of only whitespace counts as empty.
      String memo = StringsKt.trim(input.getText().toString()).toString();
      if (memo.length() == 0) {
         // setError shows the message on the field and leaves the dialog open for correction.
         input.setError("请输入内容");
      } else {
         // The list entry is replaced before saving, and the dialog is dismissed only if saveMemos
         // reports success.
         activity.memos.set(this.position, memo);
         if (activity.saveMemos()) {
            this.dialog.dismiss();
         }
      }

   }
}
