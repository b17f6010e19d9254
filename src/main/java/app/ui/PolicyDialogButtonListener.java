/*
 * Click listener whose action is fixed by kind at construction, not by the button index passed in;
 * any kind other than 0 declines.
 */
package app.ui;

import android.content.Context;
import android.content.DialogInterface;

import com.drabero.fanyun.MainActivity;

import java.util.concurrent.Executors;

/**
 * Buttons of the blocking privacy dialog: 0 agrees, stores privacyAccepted and starts the update
 * check; 1 declines and closes the app.
 */
public final class PolicyDialogButtonListener implements DialogInterface.OnClickListener {
   public final MainActivity activity;
   public final int kind;

   public PolicyDialogButtonListener(MainActivity activity, int kind) {
      this.activity = activity;
      this.kind = kind;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      if (this.kind == 0) {
         // apply updates the preference in memory at once and writes it to disk in the background.
         this.activity.getSharedPreferences("ime", Context.MODE_PRIVATE).edit().putBoolean("privacyAccepted", true).apply();
         // A new single-thread executor runs the task off the UI thread.
         Executors.newSingleThreadExecutor().execute(new BackgroundTask(2, this.activity));
      } else {
         this.activity.finish();
      }
   }
}
