package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;

import com.drabero.fanyun.MemoActivity;
import com.drabero.fanyun.PhrasesActivity;
import kotlin.jvm.internal.Intrinsics;

/**
 * Opens a dialog for a list item. A kind of 0 opens a memo delete confirmation whose positive
 * button hands the stored index to DeleteConfirmListener. Any other kind opens a phrase dialog
 * titled with the text, offering two options handled by DeletePhraseListener.
 */
public final class ItemActionListener implements View.OnClickListener {
   public final Activity activity;
   public final int kind;
   public final int position;
   public final String text;

   public ItemActionListener(Activity activity, String text, int position, int kind) {
      this.kind = kind;
      this.activity = activity;
      this.text = text;
      this.position = position;
   }

   public final void onClick(View view) {
      int position = this.position;
      String text = this.text;
      Activity activity = this.activity;
      switch (this.kind) {
         case 0:
            MemoActivity memoActivity = (MemoActivity)activity;
            Intrinsics.checkNotNullParameter(memoActivity, "this$0");
            Intrinsics.checkNotNullParameter(text, "$memo");
            (new AlertDialog.Builder(memoActivity)).setTitle("删除这条备忘？").setMessage(text).setNegativeButton("取消", null).setPositiveButton("删除", new DeleteConfirmListener(memoActivity, position, 0)).show();
            break;
         default:
            PhrasesActivity phrasesActivity = (PhrasesActivity)activity;
            Intrinsics.checkNotNullParameter(phrasesActivity, "this$0");
            Intrinsics.checkNotNullParameter(text, "$phrase");
            (new AlertDialog.Builder(phrasesActivity)).setTitle(text).setItems(new String[]{"编辑", "删除"}, new DeletePhraseListener(phrasesActivity, position, text)).show();
      }

   }
}
