/*
 * Lets the user view, add, edit, delete and reset a list of short phrases, capped at limit, and
 * keeps them in the "ime" preferences as a JSON string array. onCreate loads the stored array, or
 * a copy of PhraseStore.phrases when nothing is stored or parsing fails. It then builds the screen
 * through Screen's helpers and calls refreshList. refreshList writes the list back and redraws one
 * card per phrase, so every change is expected to pass through it or through save, which wraps it.
 * Row taps and header buttons go to listeners that are handed this activity.
 */
package com.drabero.fanyun;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.widget.EditText;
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
public final class PhrasesActivity extends Screen {
   public static final int REQUEST_CODE = 0;
   public static final int limit = 50;

   public List phrases = new ArrayList();

   @Override
   public final void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // The defaults are copied first, so a stored array that fails to parse below never leaves
      // the list empty by accident.
      this.phrases = new ArrayList(PhraseStore.phrases);
      String stored = this.getSharedPreferences("ime", Context.MODE_PRIVATE).getString("phrases", null);
      if (stored != null) {
         try {
            JSONArray array = new JSONArray(stored);
            // A stored "[]" still clears the list, so deleting every phrase survives a restart
            // instead of bringing the defaults back.
            this.phrases.clear();
            for (int i = 0; i < array.length(); i++) {
               this.phrases.add(array.getString(i));
            }
         } catch (Exception e) {
            // Any failure, even after some elements were already added, drops the partial list and
            // falls back to a fresh copy of the defaults.
            this.phrases = new ArrayList(PhraseStore.phrases);
         }
      }

      // list must run before refreshList, because refreshList uses the listBox and countView that
      // list creates. The 0 dp hint gap leaves the spacing to the count line's own 14 dp top
      // padding.
      this.list(this.screen("常用语", "点一条短语可编辑或删除。仅保存在本机。", 0.0F,
         this.button("恢复默认", new PhrasesButtonListener(this, 1)), this.button("添加", new PhrasesButtonListener(this, 0))));
      this.refreshList();
   }

   public final void refresh() {
      this.refreshList();
   }

   /**
    * Stores phrases and rebuilds every row from them. Rows capture list positions, so this runs
    * after every change.
    */
   public final void refreshList() {
      // apply writes in the background, and the rows below are drawn from the in-memory list, not
      // from storage.
      this.getSharedPreferences("ime", Context.MODE_PRIVATE).edit().putString("phrases", new JSONArray(this.phrases).toString()).apply();
      listBox.removeAllViews();
      // With 3 phrases the counter ends in 3/50.
      countView.setText("全部短语 " + this.phrases.size() + "/" + limit);
      // The placeholder is the only child when the list is empty, since the loop below then adds
      // no cards.
      if (this.phrases.isEmpty()) {
         this.empty(listBox, "还没有常用语");
      }

      for (int i = 0; i < this.phrases.size(); i++) {
         String text = (String)this.phrases.get(i);
         TextView item = new TextView(this);
         item.setText(text);
         item.setTextSize(15.0F);
         item.setTextColor(this.textColor);
         item.setPadding(this.dp(14.0F), this.dp(13.0F), this.dp(14.0F), this.dp(13.0F));
         item.setOnClickListener(new ItemActionListener(this, text, i, 1));
         this.card(item);
      }
   }

   /** Stores and redraws; a failure shows a retry toast and returns false. */
   public final boolean save() {
      try {
         this.refreshList();
         return true;
      } catch (Exception e) {
         Toast.makeText(this, "保存失败，请重试", Toast.LENGTH_SHORT).show();
         return false;
      }
   }

   /**
    * Opens the phrase dialog: null adds (refused with a toast at the limit), an index edits that
    * phrase. DialogShowListener attaches the save handler so blank input keeps the dialog open.
    */
   public final void editPhrase(Integer index) {
      // Only adds are refused at the limit; an existing phrase can still be edited with 50 stored.
      if (index == null && this.phrases.size() >= limit) {
         Toast.makeText(this, "最多 " + limit + " 条", Toast.LENGTH_SHORT).show();
         return;
      }
      EditText input = new EditText(this);
      // Caps typed or pasted text at 100 characters.
      input.setFilters(new InputFilter.LengthFilter[] {new InputFilter.LengthFilter(100)});
      input.setHint("输入常用语");
      if (index != null) {
         // index must be a current position in phrases, or get throws before the dialog opens.
         input.setText((String)this.phrases.get(index.intValue()));
      }
      AlertDialog dialog = (new AlertDialog.Builder(this)).setTitle(index == null ? "添加常用语" : "编辑常用语").setView(input).setNegativeButton("取消", null).setPositiveButton("保存", null).create();
      dialog.setOnShowListener(new DialogShowListener(dialog, input, this, index));
      dialog.show();
   }
}
