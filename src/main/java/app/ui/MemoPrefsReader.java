/*
 * Static helper; each call parses the stored string afresh into a new list.
 */
package app.ui;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/** Reads the memos, a JSON array of strings under "memos"; missing or unreadable gives none. */
public final class MemoPrefsReader {
   private MemoPrefsReader() {
   }

   public static List<String> readMemos(SharedPreferences prefs) {
      ArrayList<String> memos = new ArrayList<>();
      try {
         JSONArray array = new JSONArray(prefs.getString("memos", "[]"));
         for (int i = 0; i < array.length(); i++) {
            memos.add(array.getString(i));
         }
      } catch (Exception e) {
         // Clearing drops entries read before the failure, so a partly bad array yields no memos,
         // never some.
         memos.clear();
      }
      return memos;
   }
}
