/*
 * A click listener for MemoActivity buttons: action 0 finishes the activity, and any other action
 * value calls addMemo on it.
 */
package app.ui;

import android.view.View;
import com.drabero.fanyun.MemoActivity;

public final class MemoButtonListener implements View.OnClickListener {
    public final int action;
    public final MemoActivity activity;

    public MemoButtonListener(MemoActivity activity, int i) {
        this.action = i;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        if (this.action == 0) {
            this.activity.finish();
        } else {
            this.activity.addMemo();
        }
    }
}
