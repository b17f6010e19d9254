package app.ui;

import android.app.AlertDialog;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;

import com.drabero.fanyun.MemoActivity;
import kotlin.jvm.internal.Intrinsics;

/**
 * Opens a dialog for editing the memo at a fixed index, prefilled with its current text and
 * limited to 100 characters.
 */
public final class MemoEditClickListener implements View.OnClickListener {
   public final MemoActivity activity;
   public final int position;

   public MemoEditClickListener(MemoActivity activity, int position) {
      this.activity = activity;
      this.position = position;
   }

   public final void onClick(View view) {
      MemoActivity activity = this.activity;
      Intrinsics.checkNotNullParameter(activity, "this$0");
      EditText input = new EditText(activity);
      input.setFilters(new InputFilter.LengthFilter[]{new InputFilter.LengthFilter(100)});
      int position = this.position;
      input.setText((CharSequence)activity.memos.get(position));
      // The positive button is given no listener here, because the default handler would close the
      // dialog before validation.
      AlertDialog dialog = (new AlertDialog.Builder(activity)).setTitle("编辑备忘").setView(input).setNegativeButton("取消", null).setPositiveButton("保存", null).create();
      // The show listener must be set before show so that it runs for this showing and installs
      // the validating save handler.
      dialog.setOnShowListener(new EditDialogShowListener(position, dialog, input, activity));
      dialog.show();
   }
}
