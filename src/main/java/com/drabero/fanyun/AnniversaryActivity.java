/*
 * A screen that loads the stored dated entries in onCreate, keeps them sorted in entries, and
 * draws one card per entry in refreshList. Tapping a row or the add button opens editEntry's
 * dialog, whose save button is handed to AnniversarySaveListener. The delete mark confirms and
 * then goes through saveEntries. saveEntries is the single write path: it sorts a new list, writes
 * it back under the same key, then replaces entries and redraws, so the list on screen and the
 * stored JSON keep the same order. The keyboard's date card reads the same key.
 */
package com.drabero.fanyun;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.ui.AnniversarySaveListener;
import app.ui.CalendarEntry;
import app.ui.CalendarKind;
import app.ui.SortKeyComparator;
import app.ui.TiebreakComparator;

/**
 * Birthdays and anniversaries, at most {@link #limit}, listed by month then day. They are stored as
 * a JSON array of {id, title, year, month, day, kind} under "anniversaries" in the "ime" preferences.
 */
public final class AnniversaryActivity extends Screen {
   /**
    * Checked only when adding in editEntry, so an existing entry can still be edited while the
    * list is full.
    */
   public static final int limit = 50;

   public final int deleteColor = -2534577;
   /**
    * Replaced as a whole by onCreate and saveEntries; the delete handler copies it before removing
    * anything.
    */
   public List<CalendarEntry> entries = new ArrayList<>();

   @Override
   public final void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      ArrayList<CalendarEntry> loaded = new ArrayList<>();
      try {
         // A missing key reads as an empty array, so a first run shows the empty state.
         JSONArray array = new JSONArray(this.getSharedPreferences("ime", Context.MODE_PRIVATE).getString("anniversaries", "[]"));
         for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            CalendarEntry e = new CalendarEntry(o.getString("id"), o.getString("title"), o.getInt("year"), o.getInt("month"), o.getInt("day"), CalendarKind.valueOf(o.getString("kind")));
            // Entries that fail isValid are skipped one at a time without affecting the others.
            if (e.isValid()) {
               loaded.add(e);
            }
         }
      } catch (Exception e) {
         // Any parse failure, such as a missing field or a kind name that CalendarKind.valueOf
         // rejects, discards everything read so far, so the screen starts empty rather than partly
         // filled.
         loaded.clear();
      }
      this.entries = sorted(loaded);

      this.list(this.screen("生日和纪念日", "记下亲友的生日和重要纪念日，按月日排列。点一条可编辑。仅保存在本机。", 0.0F,
         this.button("添加", v -> this.editEntry(null))));
      this.refreshList();
   }

   /** A copy ordered by month, then day (SortKeyComparator 0 with TiebreakComparator 0). */
   private static List<CalendarEntry> sorted(List<CalendarEntry> list) {
      ArrayList<CalendarEntry> copy = new ArrayList<>(list);
      Collections.sort(copy, new TiebreakComparator(new SortKeyComparator(0), 0));
      return copy;
   }

   public final void refreshList() {
      // Every row is rebuilt from entries on each call; no row is updated in place.
      listBox.removeAllViews();
      // The counter shows size over limit, for example 3/50 with three entries.
      countView.setText("全部 " + this.entries.size() + "/" + limit);
      if (this.entries.isEmpty()) {
         // With no entries the loop below adds nothing, so only the empty notice remains.
         this.empty(listBox, "还没有生日或纪念日");
      }

      for (CalendarEntry entry : this.entries) {
         LinearLayout row = new LinearLayout(this);
         row.setOrientation(0);
         row.setGravity(16);
         row.setPadding(this.dp(14.0F), this.dp(13.0F), this.dp(2.0F), this.dp(13.0F));
         TextView date = new TextView(this);
         // Months are stored 1-based; editEntry converts them for the 0-based DatePicker.
         date.setText(entry.month + "月" + entry.day + "日");
         date.setTextSize(15.0F);
         date.setTextColor(this.accentColor);
         date.setPadding(0, 0, this.dp(12.0F), 0);
         row.addView(date);
         TextView item = new TextView(this);
         item.setText(entry.title + "  ·  " + (entry.kind == CalendarKind.BIRTHDAY ? "生日" : "纪念日") + " " + entry.year);
         item.setTextSize(15.0F);
         item.setTextColor(this.textColor);
         // Zero width with weight 1 lets the title take all the space between the date and the
         // delete mark.
         item.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1.0F));
         row.addView(item);
         // Each lambda captures its own entry, so a tap edits exactly that row's entry.
         row.setOnClickListener(v -> this.editEntry(entry));
         TextView del = new TextView(this);
         del.setText("✕");
         del.setTextSize(15.0F);
         del.setTextColor(this.deleteColor);
         del.setPadding(this.dp(12.0F), 0, this.dp(12.0F), 0);
         // Deletion asks first, and it works on a copy: entries only changes if saveEntries
         // succeeds.
         del.setOnClickListener(v -> new AlertDialog.Builder(this).setTitle("删除这一条？").setMessage(entry.title).setNegativeButton("取消", null).setPositiveButton("删除", (d, which) -> {
            ArrayList<CalendarEntry> next = new ArrayList<>(this.entries);
            // List.remove(Object) drops the first element equal to entry.
            next.remove(entry);
            this.saveEntries(next);
         }).show());
         row.addView(del);
         this.card(row);
      }
   }

   /**
    * The add/edit dialog: name field, kind Spinner (生日 / 纪念日) and DatePicker. Its save button is
    * AnniversarySaveListener, which keeps the dialog open with an error on invalid input. Adding
    * past the limit only shows a toast.
    */
   public final void editEntry(CalendarEntry original) {
      // Only new entries are refused at the limit; editing passes original and skips this check.
      if (original == null && this.entries.size() >= limit) {
         Toast.makeText(this, "最多 " + limit + " 条", Toast.LENGTH_SHORT).show();
         return;
      }
      LinearLayout form = new LinearLayout(this);
      form.setOrientation(1);
      form.setPadding(this.dp(20.0F), this.dp(8.0F), this.dp(20.0F), 0);
      EditText name = new EditText(this);
      name.setHint("名称，例如：妈妈的生日");
      name.setSingleLine(true);
      form.addView(name);
      Spinner kind = new Spinner(this);
      kind.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, new String[] {"生日", "纪念日"}));
      form.addView(kind);
      DatePicker date = new DatePicker(this);
      form.addView(date);
      if (original != null) {
         name.setText(original.title);
         // The spinner index follows the adapter array: 0 is birthday, 1 is every other kind.
         kind.setSelection(original.kind == CalendarKind.BIRTHDAY ? 0 : 1);
         // DatePicker months are 0-based: a stored month 3 is passed as 2.
         date.updateDate(original.year, original.month - 1, original.day);
      } else {
         Calendar today = Calendar.getInstance();
         // Calendar.MONTH is already 0-based, so today's values go in unchanged.
         date.updateDate(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
      }
      ScrollView scroll = new ScrollView(this);
      scroll.addView(form);
      AlertDialog dialog = new AlertDialog.Builder(this).setTitle(original == null ? "添加生日或纪念日" : "编辑").setView(scroll).setNegativeButton("取消", null).setPositiveButton("保存", null).create();
      dialog.show();
      // The handler is set after show() so that a click does not close the dialog by itself.
      dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new AnniversarySaveListener(dialog, date, name, kind, this, original));
   }

   /** Sorts, stores and redraws; a failure shows a retry toast and returns false. */
   public final boolean saveEntries(List<CalendarEntry> next) {
      try {
         // Sorting before writing keeps the stored order equal to the order in entries and on
         // screen.
         List<CalendarEntry> list = sorted(next);
         JSONArray array = new JSONArray();
         for (CalendarEntry e : list) {
            array.put(new JSONObject().put("id", e.id).put("title", e.title).put("year", e.year).put("month", e.month).put("day", e.day).put("kind", e.kind.name()));
         }
         // apply() writes to disk in the background, but the in-memory preferences change at once,
         // so a later read sees the new list.
         this.getSharedPreferences("ime", Context.MODE_PRIVATE).edit().putString("anniversaries", array.toString()).apply();
         // entries is replaced only after every JSON object was built, so a JSON error leaves the
         // old list in place.
         this.entries = list;
         this.refreshList();
         return true;
      } catch (Exception e) {
         Toast.makeText(this, "保存失败，请重试", Toast.LENGTH_SHORT).show();
         return false;
      }
   }
}
