/*
 * A screen that shows keyboard backgrounds in a three-column grid for the group named by group,
 * with two horizontally scrolling chip rows that switch groups. Every action writes through the
 * preferences or SavedIds and then calls refresh, which rebuilds both chip rows and the grid from
 * scratch, so the screen keeps no state of its own beyond group. Picking a tile writes bgidx and
 * deletes the user's backdrop file. The Custom group instead opens the system document picker, and
 * onActivityResult copies the chosen file to that same backdrop path.
 */
package com.drabero.fanyun;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import kotlin.Pair;

import app.ui.KeyboardView;
import app.ui.SavedIds;

/**
 * Keyboard background picker. The backgrounds are grouped by the tabs and filters of SavedIds; a
 * tap writes bgidx to the "ime" preferences (where the keyboard reads it) and records it as
 * recent, a long press saves or unsaves it. Saved and recent ids are kept by SavedIds under
 * "bgfavs" and "bgrecent".
 */
public final class BgPickActivity extends Screen {
   /** Number of built-in backgrounds, ids 0..26. */
   public static final int COUNT = 27;
   /**
    * Maximum length of the recent list; pick trims the oldest ids beyond it.
    */
   public static final int RECENT_MAX = 12;
   /**
    * Request code that onActivityResult matches to recognise the media picker's result.
    */
   public static final int PICK_MEDIA = 1;

   /** English label of the tab or filter shown. */
   public String group = "Featured";
   /**
    * These three rows are created in onCreate; refresh and fillChips use them, so refresh cannot
    * run before onCreate has built them.
    */
   public LinearLayout tabRow;
   public LinearLayout filterRow;
   public LinearLayout grid;

   @Override
   public final void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      LinearLayout content = this.screen(MainActivity.localize("键盘背景", "Keyboard background"),
         MainActivity.localize("点按选用，长按收藏。", "Tap to use, hold to save."), 8.0F);
      // Views are added top to bottom in call order: tabs, then filters, then the grid.
      tabRow = this.chipRow(content);
      filterRow = this.chipRow(content);
      grid = new LinearLayout(this);
      grid.setOrientation(1);
      content.addView(grid);
      this.refresh();
   }

   /**
    * Wraps a horizontal row in a HorizontalScrollView added to parent and returns the inner row,
    * so chips wider than the screen scroll instead of being cut off.
    */
   private LinearLayout chipRow(LinearLayout parent) {
      LinearLayout row = new LinearLayout(this);
      row.setOrientation(0);
      HorizontalScrollView scroll = new HorizontalScrollView(this);
      scroll.setHorizontalScrollBarEnabled(false);
      scroll.addView(row);
      parent.addView(scroll);
      return row;
   }

   public final int current() {
      // -1 when no background was ever picked; then no tile gets the selection stroke.
      return this.getSharedPreferences("ime", Context.MODE_PRIVATE).getInt("bgidx", -1);
   }

   /** The ids of a group, named by the English label of its tab or filter. */
   public final List<Integer> idsFor(String label) {
      // Any label not listed here falls to the default branch and shows every built-in id, 0 to
      // COUNT - 1.
      switch (label) {
         case "Featured":
            return sortedIds(SavedIds.featuredIds);
         case "Light":
            return sortedIds(SavedIds.lightIds);
         case "Dark":
            return sortedIds(SavedIds.darkIds);
         case "Gradient":
            return sortedIds(SavedIds.gradientIds);
         case "Texture":
            return sortedIds(SavedIds.textureIds);
         case "Pattern":
            return sortedIds(SavedIds.patternIds);
         case "Quick":
            // Quick ids are copied in their own order and not sorted.
            return new ArrayList<>(SavedIds.quickIds);
         case "Match": {
            // Backgrounds that go with the current one; the general matches when it has none.
            List match = (List)SavedIds.categoryIndex.get(this.current());
            return new ArrayList<>(match != null ? match : SavedIds.matchIds);
         }
         case "Saved":
            // Saved ids keep the order SavedIds stores them in.
            return new ArrayList<>(SavedIds.loadIds(this, "bgfavs"));
         case "Recent": {
            List<Integer> recent = new ArrayList<>(SavedIds.loadIds(this, "bgrecent"));
            // pick keeps the latest id at the end, so reversing puts the most recent first.
            Collections.reverse(recent);
            return recent;
         }
         case "Custom":
            // Custom has no built-in ids, so refresh shows the file chooser in their place.
            return new ArrayList<>();
         default: {
            List<Integer> all = new ArrayList<>();
            for (int i = 0; i < COUNT; i++) {
               all.add(i);
            }
            return all;
         }
      }
   }

   /**
    * Copies the ids and sorts them ascending; the source collection is left as it is.
    */
   private static List<Integer> sortedIds(Collection ids) {
      List<Integer> list = new ArrayList<>(ids);
      Collections.sort(list);
      return list;
   }

   /** Shows the group with the given English label. */
   public final void select(String label) {
      this.group = label;
      this.refresh();
   }

   /**
    * Uses background id: writes bgidx, drops the user's own backdrop, which would cover it, and
    * moves id to the end of the recent list.
    */
   public final void pick(int id) {
      this.getSharedPreferences("ime", Context.MODE_PRIVATE).edit().putInt("bgidx", id).apply();
      new File(this.getFilesDir(), "backdrop").delete();
      // An id that is already recent is toggled out first and then toggled back in, which moves it
      // to the end: recent 3, 7, 5 with a pick of 7 becomes 3, 5, 7.
      if (SavedIds.loadIds(this, "bgrecent").contains(id)) {
         SavedIds.toggleId(this, "bgrecent", id);
      }
      SavedIds.toggleId(this, "bgrecent", id);
      List recent = SavedIds.loadIds(this, "bgrecent");
      // Toggling a present id removes it, so each pass drops the oldest entry at index 0 and
      // reloads, until at most RECENT_MAX remain; a 13th distinct pick drops the first.
      while (recent.size() > RECENT_MAX) {
         SavedIds.toggleId(this, "bgrecent", ((Number)recent.get(0)).intValue());
         recent = SavedIds.loadIds(this, "bgrecent");
      }
      this.refresh();
   }

   /** Saves or unsaves background id. */
   public final void toggleSaved(int id) {
      SavedIds.toggleId(this, "bgfavs", id);
      this.refresh();
   }

   /** Redraws the tab and filter chips and the grid of the selected group. */
   public final void refresh() {
      // Chips are redrawn on every refresh so that the highlight follows group.
      this.fillChips(tabRow, SavedIds.tabLabels);
      this.fillChips(filterRow, SavedIds.filterLabels);
      grid.removeAllViews();
      List<Integer> ids = this.idsFor(this.group);
      // An empty group shows a notice; for Custom the notice offers the chooser button below
      // instead.
      if (ids.isEmpty()) {
         this.empty(grid, "Custom".equals(this.group)
            ? MainActivity.localize("用自己的照片、GIF 或视频作键盘背景", "Use your own photo, GIF or video as the keyboard background")
            : MainActivity.localize("这里还没有背景", "No backgrounds here yet"));
         if ("Custom".equals(this.group)) {
            TextView choose = this.button(MainActivity.localize("选择照片 / GIF / 视频", "Choose photo / GIF / video"),
               v -> this.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
               .setType("*/*").putExtra(Intent.EXTRA_MIME_TYPES, new String[] {"image/*", "video/*"}), PICK_MEDIA));
            choose.setGravity(17);
            choose.setPadding(0, this.dp(10.0F), 0, this.dp(10.0F));
            grid.addView(choose);
         }
         return;
      }
      // Saved ids are read once per refresh and used for the star on each tile.
      List saved = SavedIds.loadIds(this, "bgfavs");
      int current = this.current();
      LinearLayout row = null;
      for (int i = 0; i < ids.size(); i++) {
         // A new row starts at every third tile; i = 0 creates the first one, so row is never null
         // when used.
         if (i % 3 == 0) {
            row = new LinearLayout(this);
            row.setOrientation(0);
            row.setBaselineAligned(false);
            LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-1, -2);
            rp.topMargin = this.dp(10.0F);
            grid.addView(row, rp);
         }
         int id = ids.get(i);
         TextView tile = new TextView(this);
         // Labels count from 1: id 0 shows as Background 1.
         tile.setText((saved.contains(id) ? "★ " : "") + MainActivity.localize("背景 ", "Background ") + (id + 1));
         tile.setTextSize(14.0F);
         // Each tile shows the colours the keyboard draws for its id.
         kotlin.Pair<Integer, Integer> colours = KeyboardView.BACKDROPS.get(id % KeyboardView.BACKDROPS.size());
         // Ids in darkIds get white text (-1 is opaque white); the others use the theme text
         // colour.
         tile.setTextColor(SavedIds.darkIds.contains(id) ? -1 : this.textColor);
         tile.setGravity(17);
         GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {colours.getFirst(), colours.getSecond()});
         // The corner radius is density times 12, the same as 12 dp.
         bg.setCornerRadius(this.getResources().getDisplayMetrics().density * 12);
         // The stroke marks the background currently in use.
         if (id == current) {
            bg.setStroke(this.dp(3.0F), this.accentColor);
         }
         tile.setBackground(bg);
         tile.setOnClickListener(v -> this.pick(id));
         tile.setOnLongClickListener(v -> {
            this.toggleSaved(id);
            // Returning true consumes the long press, so the click that would pick the tile does
            // not also fire.
            return true;
         });
         LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(0, this.dp(72.0F), 1.0F);
         // The first two columns get a 10 dp right margin and the third none, so the gaps stay
         // even.
         tp.rightMargin = i % 3 == 2 ? 0 : this.dp(10.0F);
         row.addView(tile, tp);
      }
      // Fills the last row so its tiles keep the width of the others.
      for (int i = ids.size(); i % 3 != 0; i++) {
         // With 8 ids the loop runs once, at i = 8, adding one blank third cell; with 9 ids it
         // does not run at all.
         LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(0, this.dp(72.0F), 1.0F);
         tp.rightMargin = i % 3 == 2 ? 0 : this.dp(10.0F);
         row.addView(new TextView(this), tp);
      }
   }

   /**
    * Copies the picked photo, GIF or video to files/backdrop, which the keyboard draws behind its keys
    * while its backdrop is on (bgidx 0 or more).
    */
   @Override
   protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
      // Other request codes, a cancelled picker or a result without a uri are ignored.
      if (requestCode != PICK_MEDIA || resultCode != RESULT_OK || data == null || data.getData() == null) {
         return;
      }
      try (InputStream in = this.getContentResolver().openInputStream(data.getData())) {
         // REPLACE_EXISTING lets a new pick overwrite an earlier backdrop.
         Files.copy(in, new File(this.getFilesDir(), "backdrop").toPath(), StandardCopyOption.REPLACE_EXISTING);
         // Math.max keeps a picked built-in id and turns -1 into 0, so the backdrop is switched
         // on: -1 becomes 0, and 5 stays 5.
         this.getSharedPreferences("ime", Context.MODE_PRIVATE).edit().putInt("bgidx", Math.max(this.current(), 0)).apply();
      } catch (IOException e) {
         Toast.makeText(this, MainActivity.localize("无法读取所选文件", "Could not read the chosen file"), Toast.LENGTH_SHORT).show();
      }
   }

   /**
    * Each label is a pair of Chinese and English text; the English half is what group stores and
    * compares, and localize picks the text that is shown.
    */
   private void fillChips(LinearLayout row, List labels) {
      row.removeAllViews();
      for (Object o : labels) {
         Pair label = (Pair)o;
         String en = (String)label.getSecond();
         TextView chip = new TextView(this);
         chip.setText(MainActivity.localize((String)label.getFirst(), en));
         chip.setTextSize(14.0F);
         // The selected chip has white text on the accent colour; the others have the theme text
         // colour on white.
         boolean selected = en.equals(this.group);
         chip.setTextColor(selected ? -1 : this.textColor);
         GradientDrawable bg = new GradientDrawable();
         bg.setColor(selected ? this.accentColor : -1);
         bg.setCornerRadius(this.dp(16.0F));
         chip.setBackground(bg);
         chip.setPadding(this.dp(14.0F), this.dp(7.0F), this.dp(14.0F), this.dp(7.0F));
         chip.setOnClickListener(v -> this.select(en));
         LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
         lp.rightMargin = this.dp(8.0F);
         lp.bottomMargin = this.dp(8.0F);
         row.addView(chip, lp);
      }
   }
}
