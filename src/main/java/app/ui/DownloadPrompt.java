/*
 * A Runnable that shows an AlertDialog with the stored title and message on the given activity.
 * The positive button hands the activity and url to a DownloadClickListener. The negative button
 * has no listener, so pressing it only dismisses the dialog. Nothing is shown once the activity is
 * finishing.
 */
package app.ui;

import android.app.AlertDialog;

import com.drabero.fanyun.MainActivity;

public final class DownloadPrompt implements Runnable {
    public final MainActivity activity;
    public final String title;
    public final String message;
    public final String url;

    public DownloadPrompt(MainActivity activity, String title, String message, String url) {
        this.activity = activity;
        this.title = title;
        this.message = message;
        this.url = url;
    }

    @Override
    public final void run() {
        String str = this.title;
        String str2 = this.message;
        String str3 = this.url;
        if (!this.activity.isFinishing()) {
            new AlertDialog.Builder(this.activity).setTitle(str).setMessage(str2).setPositiveButton(MainActivity.localize("下载", "Download"), new DownloadClickListener(this.activity, str3, 2)).setNegativeButton(MainActivity.localize("稍后", "Later"), (android.content.DialogInterface.OnClickListener)null).show();
        }
    }
}
