/*
 * Saves the text typed into the phrase dialog. The trimmed input is appended to the activity's
 * phrases, or written over the entry at index, and the dialog closes only if the activity's save
 * returns true.
 */
package app.ui;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import com.drabero.fanyun.PhrasesActivity;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;


public final class PhraseSaveListener implements View.OnClickListener {

    public final EditText input;

    /**
     * Null adds a new phrase; otherwise it is the position of the phrase being edited.
     */
    public final Integer index;

    public final PhrasesActivity activity;

    public final AlertDialog dialog;

    public PhraseSaveListener(AlertDialog dialog, EditText input, PhrasesActivity activity, Integer index) {
        this.input = input;
        this.index = index;
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        Intrinsics.checkNotNullParameter(input, "$input");
        Intrinsics.checkNotNullParameter(activity, "this$0");
        String text = StringsKt.trim(input.getText().toString()).toString();
        // Input that is empty or only whitespace is rejected after trimming, and nothing changes.
        if (text.length() == 0) {
            input.setError("请输入内容");
            return;
        }
        if (index == null) {
            // The list changes before save runs, so it keeps the change even when save returns
            // false.
            activity.phrases.add(text);
        } else {
            activity.phrases.set(index.intValue(), text);
        }
        if (activity.save()) {
            dialog.dismiss();
        }
    }
};
