/*
 * Builds the app's setup screen in code: a logo, a title sized to the logo, help text, two
 * tappable settings rows, a privacy-policy link and a multi-line test field that fills the
 * leftover height. onCreate creates the views and keeps five of them in fields, and onResume,
 * which follows it, fills in their text, choosing Chinese or English through localize. If the
 * privacyAccepted flag in the "ime" preferences is not set, a policy dialog that cannot be
 * cancelled is shown. Once the flag is set, onCreate instead runs BackgroundTask on a one-shot
 * worker thread. Row clicks, link clicks and dialog buttons go to listener objects that hold this
 * activity.
 */
package com.drabero.fanyun;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.drabero.fanyun.rl.R;




import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;


import tuple.Pair;

import app.ui.BackgroundTask;
import app.ui.ClickDispatcher;
import app.ui.EditorActionHandler;
import app.ui.PolicyDialogButtonListener;
import app.ui.SettingsRowClickListener;
import kotlin.Result;
import kotlin.io.CloseableKt;
import kotlin.io.TextStreamsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

public final class MainActivity extends Activity {
   public static final int defaultIndex = 0;

   /**
    * Packed ARGB colours, assigned once in the constructor and reused by every view the activity
    * builds.
    */
   public final int backgroundColor;
   public final int accentColor;
   public final int textColor;
   public final int hintColor;

   /**
    * Assigned in onCreate and given their text in onResume, which throws
    * UninitializedPropertyAccessException if any is still null.
    */
   public TextView helpView;
   public TextView enableLabel;
   public TextView switchLabel;
   public EditText inputField;
   public TextView privacyLink;

   public MainActivity() {
      this.accentColor = -13668386;
      this.textColor = -13877653;
      this.hintColor = -7695194;
      this.backgroundColor = -723464;
   }

   /**
    * Converts dp to pixels and truncates toward zero: at density 2.625, dp(18) is 47.25, which
    * becomes 47.
    */
   public final int dp(float value) {
      return (int)(this.density() * value);
   }

   public final float density() {
      return this.getResources().getDisplayMetrics().density;
   }

   @Override
   public final void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // The screen draws its own title, so any action bar is hidden.
      ActionBar actionBar = this.getActionBar();
      if (actionBar != null) {
         actionBar.hide();
      }

      LinearLayout content = new LinearLayout(this);
      content.setOrientation(1);
      content.setBackgroundColor(this.backgroundColor);
      content.setPadding(this.dp(18.0F), this.dp(10.0F), this.dp(18.0F), this.dp(18.0F));
      ImageView logo = new ImageView(this);
      logo.setImageResource(R.drawable.ic_launcher);
      float logoSize = (float)112;
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int)(this.density() * logoSize), (int)(this.density() * logoSize));
      params.gravity = 1;
      // A negative bottom margin pulls the title up 16 dp, so it overlaps the logo's lower edge.
      params.bottomMargin = -this.dp(16.0F);
      logo.setLayoutParams(params);
      content.addView(logo);
      TextView title = new TextView(this);
      title.setText("扇韵输入法");
      title.setTextColor(this.textColor);
      // Scale the title so its text spans a fixed fraction of the logo width.
      float titleWidth = this.density() * logoSize * 82.7F / 108.0F;
      // Text width grows in proportion to text size, so measuring at size 10 and scaling gives the
      // target size: at density 2 the target is 2 × 112 × 82.7 / 108 ≈ 171.5 px, and a title that
      // measures 100 px at size 10 ends up at size 17.15.
      title.setTextSize(10.0F);
      title.setTextSize(titleWidth * 10.0F / title.getPaint().measureText(title.getText().toString()));
      params = new LinearLayout.LayoutParams(-2, -2);
      params.gravity = 1;
      params.bottomMargin = (int)(this.density() * (float)14);
      title.setLayoutParams(params);
      content.addView(title);
      helpView = new TextView(this);
      helpView.setTextSize(14.0F);
      helpView.setTextColor(this.hintColor);
      helpView.setLineSpacing(this.density() * (float)2, 1.0F);
      helpView.setPadding(this.dp(2.0F), 0, this.dp(2.0F), this.dp(14.0F));
      content.addView(helpView);
      // Each row comes back with its label, so onResume can set the text later; the two rows'
      // listeners differ only in the int, 0 or 1.
      Pair enableRow = this.createSettingsRow(new SettingsRowClickListener(this, 0));
      LinearLayout enableRowView = (LinearLayout)enableRow.first;
      enableLabel = (TextView)enableRow.second;
      content.addView(enableRowView);
      Pair switchRow = this.createSettingsRow(new SettingsRowClickListener(this, 1));
      LinearLayout switchRowView = (LinearLayout)switchRow.first;
      switchLabel = (TextView)switchRow.second;
      // Only the second row gets a top margin, which spaces it 10 dp below the first.
      LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, -2);
      rowParams.topMargin = this.dp(10.0F);
      content.addView(switchRowView, rowParams);
      TextView policy = new TextView(this);
      policy.setTextSize(13.0F);
      policy.setTextColor(this.accentColor);
      policy.setGravity(1);
      policy.setPadding(0, this.dp(14.0F), 0, this.dp(12.0F));
      // ClickDispatcher is also used in createSettingsRow with a leading 1 and a function; here
      // the leading 0 goes with the activity itself.
      policy.setOnClickListener(new ClickDispatcher(0, this));
      privacyLink = policy;
      content.addView(policy);
      inputField = new EditText(this);
      inputField.setMinLines(3);
      GradientDrawable fieldBackground = new GradientDrawable();
      fieldBackground.setColor(-1);
      fieldBackground.setCornerRadius(this.density() * 12);
      inputField.setBackground(fieldBackground);
      inputField.setPadding(this.dp(14.0F), this.dp(12.0F), this.dp(14.0F), this.dp(12.0F));
      inputField.setTextSize(15.0F);
      inputField.setTextColor(textColor);
      inputField.setHintTextColor(this.hintColor);
      inputField.setInputType(InputType.TYPE_CLASS_TEXT);
      // The keyboard stays beside the field and offers a send action.
      inputField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_SEND);
      // The handler receives both the field and the activity.
      inputField.setOnEditorActionListener(new EditorActionHandler(inputField, this));
      // Height 0 with weight 1 makes the field take whatever vertical space the other views leave.
      content.addView(inputField, new LinearLayout.LayoutParams(-1, 0, 1.0F));
      ScrollView scroll = new ScrollView(this);
      // fillViewport stretches the content to at least the screen height, which gives the weighted
      // field room to grow beyond its three-line minimum.
      scroll.setFillViewport(true);
      scroll.setFitsSystemWindows(true);
      scroll.addView(content);
      this.setContentView(scroll);
      // A missing flag counts as not accepted, so the first launch shows the policy dialog.
      if (this.getSharedPreferences("ime", Context.MODE_PRIVATE).getBoolean("privacyAccepted", false)) {
         // A new single-thread executor runs the one task. Calling shutdown right away lets that
         // task finish, then the thread ends and the executor accepts no more work.
         ExecutorService executor = Executors.newSingleThreadExecutor();
         executor.execute(new BackgroundTask(2, this));
         executor.shutdown();
      } else {
         // false requests the Agree / Decline form of the dialog rather than the read-only one.
         this.showPrivacyPolicy(false);
      }

   }

   @Override
   public final void onResume() {
      super.onResume();
      // Each field is checked before use. A null field raises UninitializedPropertyAccessException
      // with the name passed here, so the throw after it never runs.
      if (helpView == null) {
         Intrinsics.throwUninitializedPropertyAccessException("helpView");
         throw null;
      }

      // The texts are set here and not in onCreate, so they are applied again each time the screen
      // returns to the foreground, and localize reads the current locale again.
      helpView.setText("扇韵是一款支持离线中英文输入的扇形键盘。点选声母、韵母和候选字即可输入，底行可切换拼音模式、abc、数字和符号，侧列有表情等功能。\n\n先启用并切换到扇韵，再在下方试着打字。\n");
      if (enableLabel == null) {
         Intrinsics.throwUninitializedPropertyAccessException("enableLabel");
         throw null;
      }

      enableLabel.setText(localize("1. 在系统设置中启用扇韵输入法", "1. Enable FanYun in system settings"));
      if (switchLabel == null) {
         Intrinsics.throwUninitializedPropertyAccessException("switchLabel");
         throw null;
      }

      switchLabel.setText(localize("2. 切换到扇韵输入法", "2. Switch to FanYun"));
      if (inputField == null) {
         Intrinsics.throwUninitializedPropertyAccessException("field");
         throw null;
      }

      inputField.setHint(localize("3. 在这里试着打字", "3. Type here to try it"));
      if (privacyLink == null) {
         Intrinsics.throwUninitializedPropertyAccessException("privacyLink");
         throw null;
      }

      privacyLink.setText(localize("隐私政策", "Privacy policy"));
   }

   @Override
   public final void onTrimMemory(int level) {
      super.onTrimMemory(level);
      // Higher levels such as COMPLETE also request a collection.
      if (level >= TRIM_MEMORY_MODERATE) {
         System.gc();
      }

   }

   // Picks the Chinese text when the device language is Chinese, the English one otherwise.
   public static String localize(String zh, String en) {
      // Only the language code is compared, so every Chinese region, for example zh-TW, gets the
      // Chinese text.
      return Intrinsics.areEqual(Locale.getDefault().getLanguage(), "zh") ? zh : en;
   }

   /**
    * Builds a white rounded card with a label on the left and a bold chevron on the right, and
    * sends clicks anywhere on the row to onClick. It returns the row with its still-empty label,
    * so the caller can set the text later.
    */
   public final Pair createSettingsRow(Function0 onClick) {
      TextView label = new TextView(this);
      label.setTextSize(15.0F);
      label.setTextColor(this.textColor);
      // Width 0 with weight 1 lets the label take up the spare width, which pushes the chevron to
      // the right edge.
      label.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1.0F));
      LinearLayout row = new LinearLayout(this);
      row.setOrientation(0);
      row.setGravity(16);
      GradientDrawable bg = new GradientDrawable();
      bg.setColor(-1);
      bg.setCornerRadius(this.density() * (float)12);
      row.setBackground(bg);
      row.setPadding(this.dp(16.0F), this.dp(15.0F), this.dp(14.0F), this.dp(15.0F));
      row.addView(label);
      TextView chevron = new TextView(this);
      chevron.setText("›");
      chevron.setTextSize(24.0F);
      chevron.setTextColor(this.accentColor);
      chevron.setTypeface(chevron.getTypeface(), 1);
      row.addView(chevron);
      row.setOnClickListener(new ClickDispatcher(1, onClick));
      return new Pair(row, label);
   }

   /**
    * Shows the policy text from the bundled asset in a scrolling dialog. With viewOnly true it
    * offers only Close; otherwise it cannot be cancelled and offers Agree and Decline & exit, each
    * going to PolicyDialogButtonListener.
    */
   public final void showPrivacyPolicy(boolean viewOnly) {
      float scale = this.getResources().getDisplayMetrics().density;
      TextView text = new TextView(this);
      Object result;
      // result ends up as either the whole asset text as a String or a Result.Failure; any
      // Throwable from opening or reading the asset lands in the outer catch.
      try {
         InputStream stream = this.getAssets().open("privacy_policy.txt");
         // The charset is fixed to UTF-8 and not left to the platform default. The reader wraps
         // the asset stream, so closing the reader also closes the stream.
         BufferedReader reader = new BufferedReader(new InputStreamReader(stream, Charsets.UTF_8), 8192);
         try {
            result = TextStreamsKt.readText(reader);
         } catch (Throwable e) {
            CloseableKt.closeFinally(reader, e);
            // The reader is closed first, then the error goes to the outer catch, which turns it
            // into a Result.Failure.
            throw e;
         }

         // On success the reader is closed here with no pending error.
         CloseableKt.closeFinally(reader, null);
      } catch (Throwable e) {
         result = new Result.Failure(e);
      }

      String fallback = localize("无法加载隐私政策。", "Failed to load the privacy policy.");
      CharSequence message;
      // Any failure shows the localized fallback sentence, so the dialog is never left empty.
      if (result instanceof Result.Failure) {
         message = fallback;
      } else {
         message = (CharSequence)result;
      }

      text.setText(message);
      text.setTextSize(14.0F);
      // Padding is 20 dp on the sides and 12 dp above and below, converted with the density read
      // at the top of the method.
      int horizontal = (int)(scale * (float)20);
      int vertical = (int)(scale * (float)12);
      text.setPadding(horizontal, vertical, horizontal, vertical);
      AlertDialog.Builder builder = (new AlertDialog.Builder(this)).setTitle(localize("扇韵隐私政策", "FanYun Privacy Policy"));
      ScrollView scroll = new ScrollView(this);
      scroll.addView(text);
      builder = builder.setView(scroll);
      if (viewOnly) {
         // Even with a null listener, the dialog still closes when Close is pressed.
         builder.setPositiveButton(localize("关闭", "Close"), null);
      } else {
         // setCancelable(false) blocks the back key and taps outside the dialog, leaving the two
         // buttons as the only way to close it. Their listeners differ only in the int: 0 for
         // Agree and 1 for Decline.
         builder.setCancelable(false).setPositiveButton(localize("同意", "Agree"), new PolicyDialogButtonListener(this, 0)).setNegativeButton(localize("不同意并退出", "Decline & exit"), new PolicyDialogButtonListener(this, 1));
      }

      builder.show();
   }
}
