package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.drabero.fanyun.MemoActivity;
import com.drabero.fanyun.PhrasesActivity;
import kotlin.jvm.internal.Intrinsics;

/**
 * One handler for two screens, chosen by kind. 0 confirms deleting a memo; any other value opens a
 * phrase menu. activity must match kind, or the cast throws.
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
            (new AlertDialog.Builder((Context)memoActivity)).setTitle((CharSequence)"删除这条备忘？").setMessage((CharSequence)text).setNegativeButton((CharSequence)"取消", (DialogInterface.OnClickListener)null).setPositiveButton((CharSequence)"删除", (DialogInterface.OnClickListener)(new DeleteConfirmListener((Activity)memoActivity, position, 0))).show();
            break;
         default:
            PhrasesActivity phrasesActivity = (PhrasesActivity)activity;
            Intrinsics.checkNotNullParameter(phrasesActivity, "this$0");
            Intrinsics.checkNotNullParameter(text, "$phrase");
            (new AlertDialog.Builder((Context)phrasesActivity)).setTitle((CharSequence)text).setItems((CharSequence[])new String[]{"编辑", "删除"}, (DialogInterface.OnClickListener)(new DeletePhraseListener(phrasesActivity, position, text))).show();
      }

   }
}
