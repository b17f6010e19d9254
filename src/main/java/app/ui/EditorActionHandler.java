/*
 * Handles the send action of the try-it field. Sending shows the trimmed text in a toast and
 * clears the field.
 */
package app.ui;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.drabero.fanyun.MainActivity;

/**
 * The try-it field's send action: the typed text is "sent", shown in a toast and cleared. Other
 * actions are left to the field.
 */
public final class EditorActionHandler implements TextView.OnEditorActionListener {
   public final EditText field;
   public final MainActivity activity;

   public EditorActionHandler(EditText field, MainActivity activity) {
      this.field = field;
      this.activity = activity;
   }

   @Override
   public final boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
      if (actionId != EditorInfo.IME_ACTION_SEND) {
         return false;
      }
      // The text is trimmed first, so a field holding only spaces is neither toasted nor cleared,
      // yet the send still counts as handled.
      String text = this.field.getText().toString().trim();
      if (text.length() > 0) {
         // A duration of 0 is Toast.LENGTH_SHORT.
         Toast.makeText(this.activity, MainActivity.localize("已发送：", "Sent: ") + text, 0).show();
         this.field.setText("");
      }
      return true;
   }
}
