package app.ui;

import android.view.KeyEvent;
import android.widget.TextView;

import com.drabero.fanyun.MemoActivity;
import kotlin.jvm.internal.Intrinsics;

/**
 * Adds a memo on any editor action, whatever the action id or key event.
 */
public final class MemoSubmitListener implements TextView.OnEditorActionListener {
   public final MemoActivity activity;

   public MemoSubmitListener(MemoActivity activity) {
      this.activity = activity;
   }

   public final boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
      MemoActivity activity = this.activity;
      Intrinsics.checkNotNullParameter(activity, "this$0");
      activity.addMemo();
      // Returning true consumes the action, so the editor's default handling for it does not run.
      return true;
   }
}
