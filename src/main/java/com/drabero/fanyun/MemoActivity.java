/*
 * Manages a short list of text memos kept in the "ime" preferences. onCreate loads them into the
 * memos list and builds a header, a single-line input with an Add button, a count line and an
 * empty container, then calls refreshList to fill the container. refreshList always rebuilds every
 * row from memos, so the screen is drawn from that list alone. addMemo checks new text and puts it
 * at the front, then saveMemos writes the whole list back as a JSON array and redraws. Row taps,
 * delete marks, the back arrow and the Add button go to listener objects that receive this
 * activity, and rows also pass their position.
 */
package com.drabero.fanyun;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;



import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;


import app.ui.ItemActionListener;
import app.ui.MemoButtonListener;
import app.ui.MemoEditClickListener;
import app.ui.MemoPrefsReader;
import app.ui.MemoSubmitListener;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class MemoActivity extends Activity {
   public static final int defaultIndex = 0;

   /**
    * Packed ARGB colours set once in the constructor; deleteColor tints the remove mark on each
    * row.
    */
   public final int accentColor;
   public final int textColor;
   public final int hintColor;
   public final int deleteColor;
   /**
    * Starts empty and is replaced in onCreate by a changeable copy of the stored memos; the newest
    * entry sits at index 0.
    */
   public ArrayList memos;
   /**
    * Assigned in onCreate before refreshList first runs; the methods that use them throw
    * UninitializedPropertyAccessException if they are still null.
    */
   public EditText inputField;
   public LinearLayout listBox;
   public TextView countView;

   public MemoActivity() {
      this.accentColor = -13668386;
      this.textColor = -13877653;
      this.hintColor = -7695194;
      this.deleteColor = -2534577;
      this.memos = new ArrayList();
   }

   /**
    * Truncating dp-to-pixel conversion: at density 1.5, dp(13) is 19.5, which becomes 19.
    */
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

      SharedPreferences prefs = this.getSharedPreferences("ime", Context.MODE_PRIVATE);
      // Throws NullPointerException if getSharedPreferences returned null.
      Intrinsics.checkNotNullExpressionValue(prefs, "<get-prefs>(...)");
      // toMutableList produces a list the activity can change, cast to the ArrayList type of the
      // field.
      this.memos = (ArrayList) CollectionsKt.toMutableList(MemoPrefsReader.readMemos(prefs));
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
      // The back arrow and the Add button share MemoButtonListener; only the int, 0 or 1, tells
      // them apart.
      back.setOnClickListener(new MemoButtonListener(this, 0));
      header.addView(back);
      TextView title = new TextView(this);
      title.setText("备忘录");
      title.setTextSize(21.0F);
      title.setTextColor(this.textColor);
      title.setTypeface(title.getTypeface(), 1);
      header.addView(title);
      content.addView(header);
      TextView hint = new TextView(this);
      hint.setText("记下怕忘的事——键盘弹出时，日历卡会轮换提醒你。仅保存在本机。");
      hint.setTextSize(13.0F);
      hint.setTextColor(this.hintColor);
      hint.setPadding(0, this.dp(4.0F), 0, this.dp(14.0F));
      content.addView(hint);
      LinearLayout inputRow = new LinearLayout(this);
      inputRow.setOrientation(0);
      inputRow.setGravity(16);
      GradientDrawable inputBackground = new GradientDrawable();
      inputBackground.setColor(-1);
      inputBackground.setCornerRadius(this.getResources().getDisplayMetrics().density * 12);
      inputRow.setBackground(inputBackground);
      inputRow.setPadding(this.dp(14.0F), 0, this.dp(4.0F), 0);
      EditText input = new EditText(this);
      input.setHint("写一条备忘，例如：明天交报告");
      input.setTextSize(15.0F);
      input.setTextColor(textColor);
      input.setHintTextColor(this.hintColor);
      input.setBackground(null);
      input.setSingleLine(true);
      // Input is capped at 100 characters, pasted text included.
      input.setFilters(new InputFilter.LengthFilter[] {new InputFilter.LengthFilter(100)});
      input.setImeOptions(EditorInfo.IME_ACTION_DONE);
      input.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1.0F));
      input.setOnEditorActionListener(new MemoSubmitListener(this));
      inputField = input;
      inputRow.addView(input);
      TextView addButton = new TextView(this);
      addButton.setText("添加");
      addButton.setTextSize(15.0F);
      addButton.setTextColor(this.accentColor);
      addButton.setTypeface(addButton.getTypeface(), 1);
      addButton.setPadding(this.dp(12.0F), this.dp(15.0F), this.dp(10.0F), this.dp(15.0F));
      addButton.setOnClickListener(new MemoButtonListener(this, 1));
      inputRow.addView(addButton);
      content.addView(inputRow);
      TextView count = new TextView(this);
      count.setTextSize(12.0F);
      count.setTextColor(hintColor);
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
      // Must run after listBox and countView are assigned above, or it throws.
      this.refreshList();
   }

   /**
    * Removes every existing row and recreates one per memo, so a single call brings the screen in
    * line after any change to memos.
    */
   public final void refreshList() {
      if (listBox == null) {
         Intrinsics.throwUninitializedPropertyAccessException("listBox");
         throw null;
      }

      listBox.removeAllViews();
      if (countView == null) {
         Intrinsics.throwUninitializedPropertyAccessException("countView");
         throw null;
      }

      // The count reads, for example, 全部事项 3/30; the 30 matches the cap that addMemo enforces.
      countView.setText("全部事项 " + this.memos.size() + "/30");
      // An empty list gets a centred placeholder, and the loop below then adds nothing.
      if (this.memos.isEmpty()) {
         if (listBox == null) {
            Intrinsics.throwUninitializedPropertyAccessException("listBox");
            throw null;
         }

         TextView empty = new TextView(this);
         empty.setText("还没有备忘事项");
         empty.setTextSize(14.0F);
         empty.setTextColor(this.hintColor);
         empty.setGravity(17);
         empty.setPadding(0, this.dp(30.0F), 0, this.dp(10.0F));
         listBox.addView(empty);
      }

      int index = 0;

      for(Iterator iterator = this.memos.iterator(); iterator.hasNext(); ++index) {
         Object element = iterator.next();
         // index goes negative only if the int counter wraps past Integer.MAX_VALUE, and then an
         // ArithmeticException is thrown.
         if (index < 0) {
            CollectionsKt.throwIndexOverflow();
            throw null;
         }

         // The position is copied for each row, so every listener keeps the index it was created
         // with. Those indexes hold only until memos changes, and each change is followed by a
         // full rebuild.
         int i = index;
         String text = (String)element;
         LinearLayout row = new LinearLayout(this);
         row.setOrientation(0);
         row.setGravity(16);
         GradientDrawable rowBackground = new GradientDrawable();
         rowBackground.setColor(-1);
         rowBackground.setCornerRadius(this.getResources().getDisplayMetrics().density * 12);
         row.setBackground(rowBackground);
         row.setPadding(this.dp(14.0F), this.dp(13.0F), this.dp(2.0F), this.dp(13.0F));
         TextView item = new TextView(this);
         item.setText(text);
         item.setTextSize(15.0F);
         item.setTextColor(this.textColor);
         item.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1.0F));
         // Tapping the text passes its position to MemoEditClickListener.
         item.setOnClickListener(new MemoEditClickListener(this, i));
         row.addView(item);
         TextView del = new TextView(this);
         del.setText("✕");
         del.setTextSize(15.0F);
         del.setTextColor(this.deleteColor);
         del.setPadding(this.dp(12.0F), 0, this.dp(12.0F), 0);
         // The delete mark's listener receives both the text and the position, plus a trailing 0.
         del.setOnClickListener(new ItemActionListener(this, text, i, 0));
         row.addView(del);
         if (listBox == null) {
            Intrinsics.throwUninitializedPropertyAccessException("listBox");
            throw null;
         }

         LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
         lp.topMargin = this.dp(10.0F);
         listBox.addView(row, lp);
      }

   }

   /**
    * Trims the input, rejects empty text with an error on the field, and rejects a new memo once
    * 30 are stored, with a toast. Otherwise it inserts the text at the top, clears the field and
    * saves. For example, "  buy milk " with 5 stored memos becomes "buy milk" at index 0, leaving
    * 6 memos.
    */
   public final void addMemo() {
      if (inputField == null) {
         Intrinsics.throwUninitializedPropertyAccessException("input");
         throw null;
      }

      String text = StringsKt.trim(inputField.getText().toString()).toString();
      if (text.length() == 0) {
         if (inputField == null) {
            Intrinsics.throwUninitializedPropertyAccessException("input");
            throw null;
         }

         inputField.setError("请输入内容");
      } else if (this.memos.size() >= 30) {
         Toast.makeText(this, "最多 30 条", Toast.LENGTH_SHORT).show();
      } else {
         // Index 0 puts the newest memo first, both in the list and on screen.
         this.memos.add(0, text);
         if (inputField == null) {
            Intrinsics.throwUninitializedPropertyAccessException("input");
            throw null;
         }

         inputField.setText("");
         this.saveMemos();
      }

   }

   /**
    * Writes the whole list as one JSON string under "memos" in the "ime" preferences, then
    * redraws. It returns true only if neither step threw; otherwise it shows a toast and returns
    * false. For example, memos ["b", "a"] is stored as ["b","a"].
    */
   public final boolean saveMemos() {
      boolean saved = false;
      try {
         // apply updates the in-memory preferences at once and writes to disk in the background,
         // returning no result.
         this.getSharedPreferences("ime", Context.MODE_PRIVATE).edit().putString("memos", new JSONArray(this.memos).toString()).apply();
         // refreshList runs inside the try, so an exception while redrawing also gives the toast
         // and a false result.
         this.refreshList();
         saved = true;
      } catch (Exception e) {
         Toast.makeText(this, "保存失败，请重试", Toast.LENGTH_SHORT).show();
      }

      return saved;
   }
}
