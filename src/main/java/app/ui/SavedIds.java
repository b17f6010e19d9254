/*
 * Holds fixed label tables and integer id groupings, plus helpers that keep per-key id lists as
 * comma-separated strings in the "ime" SharedPreferences. loadIds parses a stored list. toggleId
 * reads that list, flips one id's membership and writes it back, so its result depends on the same
 * parsing rules.
 */
package app.ui;

import android.content.Context;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class SavedIds {

	/**
	 * Each Pair holds a Chinese label first and an English label second. List order is the display
	 * order.
	 */
	public static final List tabLabels = CollectionsKt.listOf(new Pair[]{
		new Pair("精选", "Featured"), new Pair("全部", "All"),
		new Pair("浅色", "Light"), new Pair("深色", "Dark"),
		new Pair("收藏", "Saved"), new Pair("最近", "Recent")
	});

	/**
	 * Ten filter labels in the same Chinese-then-English pair form.
	 */
	public static final List filterLabels = CollectionsKt.listOf(new Pair[]{
		new Pair("搭配", "Match"), new Pair("快捷", "Quick"),
		new Pair("全部", "All"), new Pair("渐变", "Gradient"),
		new Pair("纹理", "Texture"), new Pair("深色", "Dark"),
		new Pair("图案", "Pattern"), new Pair("收藏", "Saved"),
		new Pair("最近", "Recent"), new Pair("自定义", "Custom")
	});

	/**
	 * Kept as lists so their order is preserved. The groups below are sets, used only for
	 * membership.
	 */
	public static final List matchIds = CollectionsKt.listOf(new Integer[]{0, 3, 1, 2, 11, 13, 23, 17});

	public static final List quickIds = CollectionsKt.listOf(new Integer[]{0, 2, 3, 4, 6, 16, 19});

	public static final Set featuredIds = SetsKt.setOf(new Integer[]{0, 1, 2, 4, 7, 13, 16, 17, 18, 20, 21, 22});

	public static final Set darkIds = SetsKt.setOf(new Integer[]{3, 6, 9, 10, 11, 15, 19, 23});

	public static final Set lightIds = SetsKt.setOf(new Integer[]{0, 2, 3, 9, 21, 23, 24, 26});

	public static final Set patternIds = SetsKt.setOf(new Integer[]{16, 17, 18});

	public static final Set gradientIds = SetsKt.setOf(new Integer[]{4, 6, 11, 12, 19, 25});

	public static final Set textureIds = SetsKt.setOf(new Integer[]{7, 15, 20, 22});

	/**
	 * Maps an id to three related ids. Keys 5, 8, 12, 14 and any id above 23 are absent, so
	 * lookups for them return null.
	 */
	public static final Map categoryIndex = MapsKt.mapOf(new Pair[]{
		new Pair(0, CollectionsKt.listOf(new Integer[]{0, 9, 16})),
		new Pair(1, CollectionsKt.listOf(new Integer[]{2, 26, 16})),
		new Pair(2, CollectionsKt.listOf(new Integer[]{3, 26, 16})),
		new Pair(3, CollectionsKt.listOf(new Integer[]{4, 6, 19})),
		new Pair(4, CollectionsKt.listOf(new Integer[]{16, 21, 0})),
		new Pair(6, CollectionsKt.listOf(new Integer[]{6, 15, 4})),
		new Pair(7, CollectionsKt.listOf(new Integer[]{7, 20, 16})),
		new Pair(9, CollectionsKt.listOf(new Integer[]{4, 6, 15})),
		new Pair(10, CollectionsKt.listOf(new Integer[]{12, 4, 6})),
		new Pair(11, CollectionsKt.listOf(new Integer[]{16, 21, 0})),
		new Pair(13, CollectionsKt.listOf(new Integer[]{16, 17, 0})),
		new Pair(15, CollectionsKt.listOf(new Integer[]{11, 4, 15})),
		new Pair(16, CollectionsKt.listOf(new Integer[]{26, 3, 23})),
		new Pair(17, CollectionsKt.listOf(new Integer[]{16, 17, 9})),
		new Pair(18, CollectionsKt.listOf(new Integer[]{24, 16, 0})),
		new Pair(19, CollectionsKt.listOf(new Integer[]{20, 12, 4})),
		new Pair(20, CollectionsKt.listOf(new Integer[]{9, 23, 0})),
		new Pair(21, CollectionsKt.listOf(new Integer[]{9, 0, 26})),
		new Pair(22, CollectionsKt.listOf(new Integer[]{24, 3, 0})),
		new Pair(23, CollectionsKt.listOf(new Integer[]{25, 4, 22}))
	});

	// Reads a comma-separated id list stored under the given preference key
	public static List loadIds(Context context, String k) {
		String s = context.getSharedPreferences("ime", Context.MODE_PRIVATE).getString(k, "");
		if (s == null || s.length() == 0) {
			// A missing or empty entry yields the shared empty list, which cannot be modified.
			return EmptyList.INSTANCE;
		}
		Iterable parts = StringsKt.split(s, new char[]{','}, false, 0);
		ArrayList arrayList = new ArrayList();
		Iterator it = parts.iterator();
		while (it.hasNext()) {
			// Pieces are trimmed, and anything that isn't an integer is skipped: " 3, x,5" gives
			// [3, 5]. Duplicates are kept.
			Integer id = StringsKt.toIntOrNull(StringsKt.trim((String) it.next()).toString());
			if (id != null) {
				arrayList.add(id);
			}
		}
		return arrayList;
	}

	// Adds the id if absent, removes it if present, and writes the list back
	public static void toggleId(Context context, String k, int id) {
		List ids = loadIds(context, k);
		// Removal drops every copy of the id, not just the first.
		if (ids.contains(Integer.valueOf(id))) {
			ArrayList arrayList = new ArrayList();
			for (Object obj : ids) {
				if (((Number) obj).intValue() != id) {
					arrayList.add(obj);
				}
			}
			ids = arrayList;
		} else {
			ids = CollectionsKt.plus(ids, Integer.valueOf(id));
		}
		// A limit of -1 means the list is never truncated, and an emptied list is stored as "".
		// apply() saves asynchronously.
		context.getSharedPreferences("ime", Context.MODE_PRIVATE).edit().putString(k, CollectionsKt.joinToString(ids, ",", "", "", -1, "...", null)).apply();
	}
}
