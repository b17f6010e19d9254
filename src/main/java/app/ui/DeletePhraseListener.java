/*
 * Handles a choice from a phrase's item menu. Item 0 opens the phrase editor for the stored index.
 * Any other item opens a confirmation dialog that shows the phrase as its message. That dialog's
 * positive button hands the same index to a DeleteConfirmListener with mode 1, and its negative
 * button only closes it.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.drabero.fanyun.PhrasesActivity;
import kotlin.jvm.internal.Intrinsics;

public final class DeletePhraseListener implements DialogInterface.OnClickListener {
   public final PhrasesActivity activity;
   public final int index;
   public final String phrase;

   public DeletePhraseListener(PhrasesActivity activity, int index, String phrase) {
      this.activity = activity;
      this.index = index;
      this.phrase = phrase;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      PhrasesActivity activity = this.activity;
      Intrinsics.checkNotNullParameter(activity, "this$0");
      String phrase = this.phrase;
      Intrinsics.checkNotNullParameter(phrase, "$phrase");
      int index = this.index;
      if (which == 0) {
         activity.editPhrase(index);
      } else {
         (new AlertDialog.Builder(activity)).setTitle("\u5220\u9664\u8fd9\u6761\u77ed\u8bed\uff1f").setMessage(phrase).setNegativeButton("\u53d6\u6d88", null).setPositiveButton("\u5220\u9664", new DeleteConfirmListener(activity, index, 1)).show();
      }

   }
}
