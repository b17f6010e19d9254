package com.drabero.fanyun;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

import app.ui.DialogShowListener;
import app.ui.ItemActionListener;
import app.ui.PhraseStore;
import app.ui.PhrasesButtonListener;

/**
 * Common phrases, at most {@link #limit}, in MemoActivity's style. They are stored as a JSON array
 * under "phrases" in the "ime" preferences; a first start holds PhraseStore.phrases.
 */
public final class PhrasesActivity extends Activity {
   public static final int REQUEST_CODE = 0;
   public static final int limit = 50;

   public final int accentColor = -13668386;
   public final int textColor = -13877653;
   public final int hintColor = -7695194;
   public List phrases = new ArrayList();
   public LinearLayout listBox;
   public TextView countView;

   public final int dp(float value) {
      return (int)(this.getResources().getDisplayMetrics().density * value);
   }

   @Override
   public final void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      ActionBar actionBar = this.getActionBar();
      if (actionBar != null) {
         actionBar.hide();
      }

      this.phrases = new ArrayList(PhraseStore.phrases);
      String stored = this.getSharedPreferences("ime", 0).getString("phrases", null);
      if (stored != null) {
         try {
            JSONArray array = new JSONArray(stored);
            this.phrases.clear();
            for (int i = 0; i < array.length(); i++) {
               this.phrases.add(array.getString(i));
            }
         } catch (Exception e) {
            this.phrases = new ArrayList(PhraseStore.phrases);
         }
      }

      LinearLayout content = new LinearLayout(this);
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
      back.setOnClickListener(new PhrasesButtonListener(this, 2));
      header.addView(back);
      TextView title = new TextView(this);
      title.setText("常用语");
      title.setTextSize(21.0F);
      title.setTextColor(this.textColor);
      title.setTypeface(title.getTypeface(), 1);
      title.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1.0F));
      header.addView(title);
      header.addView(this.headerButton("恢复默认", new PhrasesButtonListener(this, 1)));
      header.addView(this.headerButton("添加", new PhrasesButtonListener(this, 0)));
      content.addView(header);
      TextView hint = new TextView(this);
      hint.setText("点一条短语可编辑或删除。仅保存在本机。");
      hint.setTextSize(13.0F);
      hint.setTextColor(this.hintColor);
      hint.setPadding(0, this.dp(4.0F), 0, 0);
      content.addView(hint);
      TextView count = new TextView(this);
      count.setTextSize(12.0F);
      count.setTextColor(this.hintColor);
      count.setPadding(this.dp(2.0F), this.dp(14.0F), 0, 0);
      countView = count;
      content.addView(count);
      LinearLayout box = new LinearLayout(this);
      box.setOrientation(1);
      listBox = box;
      LinearLayout.LayoutParams listParams = new LinearLayout.LayoutParams(-1, -2);
      listParams.topMargin = this.dp(6.0F);
      content.addView(box, listParams);
      ScrollView scroll = new ScrollView(this);
      scroll.addView(content);
      scroll.setFillViewport(true);
      this.setContentView(scroll);
      this.refreshList();
   }

   private TextView headerButton(String text, PhrasesButtonListener listener) {
      TextView button = new TextView(this);
      button.setText(text);
      button.setTextSize(15.0F);
      button.setTextColor(this.accentColor);
      button.setTypeface(button.getTypeface(), 1);
      button.setPadding(this.dp(10.0F), this.dp(12.0F), this.dp(4.0F), this.dp(12.0F));
      button.setOnClickListener(listener);
      return button;
   }

   public final void refresh() {
      this.refreshList();
   }

   /**
    * Stores phrases and rebuilds every row from them. Rows capture list positions, so this runs
    * after every change.
    */
   public final void refreshList() {
      this.getSharedPreferences("ime", 0).edit().putString("phrases", new JSONArray(this.phrases).toString()).apply();
      listBox.removeAllViews();
      countView.setText("全部短语 " + this.phrases.size() + "/" + limit);
      if (this.phrases.isEmpty()) {
         TextView empty = new TextView(this);
         empty.setText("还没有常用语");
         empty.setTextSize(14.0F);
         empty.setTextColor(this.hintColor);
         empty.setGravity(17);
         empty.setPadding(0, this.dp(30.0F), 0, this.dp(10.0F));
         listBox.addView(empty);
      }

      for (int i = 0; i < this.phrases.size(); i++) {
         String text = (String)this.phrases.get(i);
         TextView item = new TextView(this);
         item.setText(text);
         item.setTextSize(15.0F);
         item.setTextColor(this.textColor);
         GradientDrawable rowBackground = new GradientDrawable();
         rowBackground.setColor(-1);
         rowBackground.setCornerRadius(this.getResources().getDisplayMetrics().density * 12);
         item.setBackground(rowBackground);
         item.setPadding(this.dp(14.0F), this.dp(13.0F), this.dp(14.0F), this.dp(13.0F));
         item.setOnClickListener(new ItemActionListener(this, text, i, 1));
         LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
         lp.topMargin = this.dp(10.0F);
         listBox.addView(item, lp);
      }
   }

   /** Stores and redraws; a failure shows a retry toast and returns false. */
   public final boolean save() {
      try {
         this.refreshList();
         return true;
      } catch (Exception e) {
         Toast.makeText(this, "保存失败，请重试", 0).show();
         return false;
      }
   }

   /**
    * Opens the phrase dialog: null adds (refused with a toast at the limit), an index edits that
    * phrase. DialogShowListener attaches the save handler so blank input keeps the dialog open.
    */
   public final void editPhrase(Integer index) {
      if (index == null && this.phrases.size() >= limit) {
         Toast.makeText(this, "最多 " + limit + " 条", 0).show();
         return;
      }
      EditText input = new EditText(this);
      input.setFilters(new InputFilter.LengthFilter[] {new InputFilter.LengthFilter(100)});
      input.setHint("输入常用语");
      if (index != null) {
         input.setText((String)this.phrases.get(index.intValue()));
      }
      AlertDialog dialog = (new AlertDialog.Builder(this)).setTitle(index == null ? "添加常用语" : "编辑常用语").setView(input).setNegativeButton("取消", null).setPositiveButton("保存", null).create();
      dialog.setOnShowListener(new DialogShowListener(dialog, input, this, index));
      dialog.show();
   }
}
