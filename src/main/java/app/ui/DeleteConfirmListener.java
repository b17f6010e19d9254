/*
 * Confirms a deletion by removing the entry at a fixed list index from the owning activity and
 * then updating it. A kind of 0 means the activity is a MemoActivity. Any other kind means it is a
 * PhrasesActivity.
 */
package app.ui;

import android.app.Activity;
import android.content.DialogInterface;

import com.drabero.fanyun.MemoActivity;
import com.drabero.fanyun.PhrasesActivity;
import kotlin.jvm.internal.Intrinsics;

public final class DeleteConfirmListener implements DialogInterface.OnClickListener {
   public final int kind;
   public final Activity activity;
   public final int position;

   public DeleteConfirmListener(Activity activity, int position, int kind) {
      this.kind = kind;
      this.activity = activity;
      this.position = position;
   }

   public final void onClick(DialogInterface dialog, int which) {
      int position = this.position;
      Activity activity = this.activity;
      // Any kind other than 0 is handled as phrases, and the cast throws if the activity is not of
      // the matching type.
      switch (this.kind) {
         case 0:
            MemoActivity memoActivity = (MemoActivity)activity;
            Intrinsics.checkNotNullParameter(memoActivity, "this$0");
            // position is the index captured when the dialog was built, so it must still be in
            // range for memos.
            memoActivity.memos.remove(position);
            memoActivity.saveMemos();
            break;
         default:
            PhrasesActivity phrasesActivity = (PhrasesActivity)activity;
            Intrinsics.checkNotNullParameter(phrasesActivity, "this$0");
            phrasesActivity.phrases.remove(position);
            phrasesActivity.refreshList();
      }

   }
}
