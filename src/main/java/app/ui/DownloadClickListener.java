/*
 * Opens the stored url with an ACTION_VIEW intent from the given activity when the dialog button
 * is pressed; which button was pressed does not change what happens.
 */
package app.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.drabero.fanyun.MainActivity;

/**
 * Download button of the New version dialog: opens url in the browser. Kind 2 is the only kind
 * callers pass.
 */
public final class DownloadClickListener implements DialogInterface.OnClickListener {
   public final Activity activity;
   public final String url;
   public final int kind;

   public DownloadClickListener(Activity activity, String url, int kind) {
      this.activity = activity;
      this.url = url;
      this.kind = kind;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      // Any failure to start the activity, such as no app handling the link, is caught and shown
      // as a short toast in the current language, and the dialog is left as it is.
      try {
         this.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(this.url)));
      } catch (Exception e) {
         Toast.makeText(this.activity, MainActivity.localize("无法打开下载页面", "Cannot open the download page"), Toast.LENGTH_SHORT).show();
      }
   }
}
