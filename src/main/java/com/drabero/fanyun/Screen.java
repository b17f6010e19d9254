/*
 * Base activity that builds the shared list screen in code. screen sets a scrolling column with a
 * header and hint as the content view. list then appends a counter line and the list container.
 * Subclasses fill the container with card and empty rows and set countView's text. listBox and
 * countView stay null until list runs, so screen and then list must come before any card, empty or
 * count update.
 */
package com.drabero.fanyun;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** What PhrasesActivity, AnniversaryActivity and BgPickActivity share: MemoActivity's colours and scaffold. */
abstract class Screen extends Activity {
   public final int accentColor = -13668386;
   public final int textColor = -13877653;
   public final int hintColor = -7695194;
   public LinearLayout listBox;
   public TextView countView;

   /**
    * Truncates rather than rounds: at density 2.75, dp(14) is 38.5, cast to 38.
    */
   public final int dp(float value) {
      return (int)(this.getResources().getDisplayMetrics().density * value);
   }

   /**
    * Hides the action bar and shows a scrolling column of the header (back arrow, title, buttons)
    * and the hint, hintBottom dp above what follows. Returns the column.
    */
   final LinearLayout screen(String titleText, String hintText, float hintBottom, TextView... buttons) {
      // getActionBar gives null for themes without an action bar, hence the check.
      ActionBar actionBar = this.getActionBar();
      if (actionBar != null) {
         actionBar.hide();
      }

      LinearLayout content = new LinearLayout(this);
      // 1 is vertical orientation. The header below uses 0, horizontal, with gravity 16,
      // centre-vertical, so the arrow, title and buttons line up.
      content.setOrientation(1);
      content.setBackgroundColor(-723464);
      content.setPadding(this.dp(18.0F), this.dp(10.0F), this.dp(18.0F), this.dp(18.0F));
      LinearLayout header = new LinearLayout(this);
      header.setOrientation(0);
      header.setGravity(16);
      TextView back = new TextView(this);
      back.setText("‹");
      back.setTextSize(32.0F);
      back.setTextColor(this.textColor);
      back.setPadding(0, 0, this.dp(12.0F), 0);
      // The back arrow only finishes the activity.
      back.setOnClickListener(v -> this.finish());
      header.addView(back);
      TextView title = new TextView(this);
      title.setText(titleText);
      title.setTextSize(21.0F);
      title.setTextColor(this.textColor);
      title.setTypeface(title.getTypeface(), 1);
      // Width 0 with weight 1 gives the title all the space left after the arrow and buttons,
      // which pushes the buttons to the right edge.
      title.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1.0F));
      header.addView(title);
      // Buttons appear after the title in argument order.
      for (TextView button : buttons) {
         header.addView(button);
      }
      content.addView(header);
      TextView hint = new TextView(this);
      hint.setText(hintText);
      hint.setTextSize(13.0F);
      hint.setTextColor(this.hintColor);
      hint.setPadding(0, this.dp(4.0F), 0, this.dp(hintBottom));
      content.addView(hint);
      ScrollView scroll = new ScrollView(this);
      scroll.addView(content);
      // Fill viewport stretches the column to at least the screen height even when the list is
      // short.
      scroll.setFillViewport(true);
      // This replaces the activity's content, so a second call to screen discards the first column
      // and anything list added to it.
      this.setContentView(scroll);
      return content;
   }

   /** Adds the count line and listBox to the column. */
   final void list(LinearLayout content) {
      // Reassigns the shared fields. Calling list again orphans the earlier count line and
      // container, and later rows go to the new ones.
      countView = new TextView(this);
      countView.setTextSize(12.0F);
      countView.setTextColor(this.hintColor);
      countView.setPadding(this.dp(2.0F), this.dp(14.0F), 0, 0);
      content.addView(countView);
      listBox = new LinearLayout(this);
      listBox.setOrientation(1);
      // Full width, wrapped height (-1, -2).
      LinearLayout.LayoutParams listParams = new LinearLayout.LayoutParams(-1, -2);
      listParams.topMargin = this.dp(6.0F);
      content.addView(listBox, listParams);
   }

   /** A bold accent-coloured text button. */
   final TextView button(String text, View.OnClickListener listener) {
      TextView button = new TextView(this);
      button.setText(text);
      button.setTextSize(15.0F);
      button.setTextColor(this.accentColor);
      button.setTypeface(button.getTypeface(), 1);
      button.setPadding(this.dp(10.0F), this.dp(12.0F), this.dp(4.0F), this.dp(12.0F));
      button.setOnClickListener(listener);
      return button;
   }

   /** Adds the centred placeholder of an empty list. */
   final void empty(LinearLayout box, String text) {
      TextView empty = new TextView(this);
      empty.setText(text);
      empty.setTextSize(14.0F);
      empty.setTextColor(this.hintColor);
      // 17 centres the text both ways. The placeholder is a direct child of the vertical box, so
      // it is centred within its own row.
      empty.setGravity(17);
      empty.setPadding(0, this.dp(30.0F), 0, this.dp(10.0F));
      box.addView(empty);
   }

   /** Adds row to listBox as a white rounded card, 10 dp below the one before. */
   final void card(View row) {
      GradientDrawable rowBackground = new GradientDrawable();
      rowBackground.setColor(-1);
      // Uses the float density unrounded, unlike dp, so 12 dp at density 2.75 is exactly 33 px.
      rowBackground.setCornerRadius(this.getResources().getDisplayMetrics().density * 12);
      row.setBackground(rowBackground);
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
      // The margin applies to the first card too, so it sits 10 dp below the top of listBox, which
      // itself has a 6 dp top margin.
      lp.topMargin = this.dp(10.0F);
      listBox.addView(row, lp);
   }
}
