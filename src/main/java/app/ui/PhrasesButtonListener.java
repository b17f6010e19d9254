/*
 * Click handler for the phrases screen's buttons, where index chooses the action. Index 0 opens
 * the editor with no target, and 1 reloads the working list from PhraseStore and redraws. Any
 * other index closes the activity.
 */
package app.ui;

import android.view.View;

import com.drabero.fanyun.PhrasesActivity;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public final class PhrasesButtonListener implements View.OnClickListener {
   public final int index;
   public final PhrasesActivity activity;

   public PhrasesButtonListener(PhrasesActivity activity, int index) {
      this.index = index;
      this.activity = activity;
   }

   @Override
   public final void onClick(View view) {
      PhrasesActivity activity = this.activity;
      switch(this.index) {
      case 0:
         Intrinsics.checkNotNullParameter(activity, "this$0");
         activity.editPhrase(null);
         break;
      case 1:
         Intrinsics.checkNotNullParameter(activity, "this$0");
         // toMutableList builds a new list, so later edits to activity.phrases leave
         // PhraseStore.phrases itself unchanged.
         activity.phrases = CollectionsKt.toMutableList(PhraseStore.phrases);
         activity.refresh();
         break;
      default:
         Intrinsics.checkNotNullParameter(activity, "this$0");
         activity.finish();
      }

   }
}
