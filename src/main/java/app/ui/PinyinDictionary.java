/*
 * Read-only word lookup in which each word is stored once in words and referenced by integer id
 * from parallel arrays. keys and keyStarts split valueIds and scores into one slice per key,
 * serving syllables, scores and hints. altKeys, altStarts and altIds form a second slice index for
 * byInitials. sortOrder lists ids by word text so lowerBound can binary-search it for contains and
 * for the prefix completions of lookup. Every binary search assumes its table is sorted in
 * String.compareTo order, and nothing here modifies the arrays after construction.
 */
package app.ui;

import tuple.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.collections.EmptySet;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.CharsKt;
import kotlin.text.StringsKt;

public final class PinyinDictionary implements Dictionary {

    /**
     * Shared zero-length results returned on a miss, so a miss allocates nothing.
     */
    public static final String[] EMPTY_STRINGS = new String[0];

    public static final float[] EMPTY_FLOATS = new float[0];

    /** 所有词 text，id → text */
    public final String[] words;

    /** 已排序的去重 key 表，作为二分查找用的主索引 */
    public final String[] keys;

    /** keys 对应在数据区间的开始下标，长度为 keys.length + 1 以方便计算范围 */
    public final int[] keyStarts;

    /** 每个邻接项对应的 wordId，与 scores 平行且按 key 分组排列 */
    public final int[] valueIds;

    /** 同上，与 valueIds 平行的分数 */
    public final float[] scores;

    /** 按词文本排序后的 id 顺序，用于前缀查找 */
    public final int[] sortOrder;

    /** 与 sortOrder 平行的分数 */
    public final float[] sortScores;

    /** 字符 → 集合的索引 */
    public final HashMap<Character, Set<String>> charIndex;

    /**
     * Sorted table searched by byInitials. altStarts works like keyStarts and needs one more
     * offset than altKeys has entries; altIds holds the word ids of each slice.
     */
    public final String[] altKeys;
    public final int[] altStarts;
    public final int[] altIds;

    public PinyinDictionary(
            String[] words,
            String[] keys,
            int[] keyStarts,
            int[] valueIds,
            float[] scores,
            int[] sortOrder,
            float[] sortScores,
            HashMap<Character, Set<String>> charIndex,
            String[] altKeys,
            int[] altStarts,
            int[] altIds
    ) {
        this.words = words;
        this.keys = keys;
        this.keyStarts = keyStarts;
        this.valueIds = valueIds;
        this.scores = scores;
        this.sortOrder = sortOrder;
        this.sortScores = sortScores;
        this.charIndex = charIndex;
        this.altKeys = altKeys;
        this.altStarts = altStarts;
        this.altIds = altIds;
    }

    @Override
    public final Set initialsOf(char ch) {
        // Returns the stored set itself, or an empty set, but never null.
        Set<String> set = charIndex.get(ch);
        return set != null ? set : EmptySet.INSTANCE;
    }

    @Override
    public final String[] syllables(String key) {
        Intrinsics.checkNotNullParameter(key, "key");
        // A negative index means the key is absent. Example: keys ["a","b"] with keyStarts [0,2,5]
        // give "b" the slice 2..4, so three words.
        int idx = ArraysKt.binarySearch(keys, key, 0, keys.length);
        if (idx < 0) {
            return EMPTY_STRINGS;
        }
        int start = keyStarts[idx];
        int end = keyStarts[idx + 1];
        String[] out = new String[end - start];
        for (int i = 0; i < out.length; i++) {
            out[i] = words[valueIds[start + i]];
        }
        return out;
    }

    @Override
    public final float[] scores(String key) {
        Intrinsics.checkNotNullParameter(key, "key");
        int idx = ArraysKt.binarySearch(keys, key, 0, keys.length);
        if (idx < 0) {
            return EMPTY_FLOATS;
        }
        int start = keyStarts[idx];
        int end = keyStarts[idx + 1];
        // Throws if end exceeds the length of scores; the result is a fresh copy, so callers
        // cannot alter the stored scores.
        ArraysKt.copyOfRangeToIndexCheck(end, scores.length);
        return Arrays.copyOfRange(scores, start, end);
    }

    @Override
    public final String[] byInitials(String key) {
        Intrinsics.checkNotNullParameter(key, "key");
        int idx = ArraysKt.binarySearch(altKeys, key, 0, altKeys.length);
        if (idx < 0) {
            return EMPTY_STRINGS;
        }
        int start = altStarts[idx];
        int end = altStarts[idx + 1];
        String[] out = new String[end - start];
        for (int i = 0; i < out.length; i++) {
            out[i] = words[altIds[start + i]];
        }
        return out;
    }

    @Override
    public final boolean contains(String word) {
        int lo = lowerBound(word);
        // lowerBound gives the first position whose word is not smaller, so the word is present
        // exactly when that position holds it.
        return lo < sortOrder.length && Intrinsics.areEqual(words[sortOrder[lo]], word);
    }

    @Override
    public final List continuations(char ch) {
        return lookup(String.valueOf(ch));
    }

    @Override
    public final List lookup(String prefix) {
        Intrinsics.checkNotNullParameter(prefix, "prefix");
        // An empty prefix yields no completions rather than the whole dictionary.
        if (prefix.length() == 0) {
            return EmptyList.INSTANCE;
        }
        int lo = lowerBound(prefix);
        if (lo >= sortOrder.length || !StringsKt.startsWith(words[sortOrder[lo]], prefix, false)) {
            return EmptyList.INSTANCE;
        }
        // Every word made of prefix followed by a char below U+FFFF sorts before this bound, so
        // lo..hi spans the prefix's matches.
        int hi = lowerBound(prefix + '\uFFFF');
        // 最多保留 40 个按分数降序排列的补全
        List<Pair<Float, String>> pool = new ArrayList<>(41);
        for (int i = lo; i < hi; i++) {
            String cand = words[sortOrder[i]];
            // Since cand starts with prefix, equal length means cand is the prefix itself, which
            // is never offered.
            if (cand.length() == prefix.length()) {
                continue;
            }
            float score = sortScores[i];
            // Once 40 are held, a score not above the lowest is dropped, so ties keep the earlier,
            // alphabetically smaller word.
            if (pool.size() == 40) {
                float tail = pool.get(pool.size() - 1).first;
                if (score <= tail) {
                    continue;
                }
            }
            int j = pool.size();
            pool.add(new Pair<>(0f, ""));
            // Insertion step that shifts only strictly lower scores, so equal scores stay in
            // arrival order.
            while (j > 0 && pool.get(j - 1).first < score) {
                pool.set(j, pool.get(j - 1));
                j--;
            }
            // Only the part after the prefix is kept; for prefix "ab", words "abc" (5) and "abd"
            // (8) give ["d","c"].
            pool.set(j, new Pair<>(score, cand.substring(prefix.length())));
            if (pool.size() > 40) pool.remove(40);
        }
        List<String> tails = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(pool, 10));
        for (Pair<Float, String> p : pool) {
            tails.add(p.second);
        }
        return tails;
    }

    @Override
    public final String[] predict(String prefix, int limit, boolean anyLength) {
        Intrinsics.checkNotNullParameter(prefix, "prefix");
        // Uses the same ranking as hints and drops the scores.
        kotlin.Pair<String, Float>[] entries = hints(prefix, limit, anyLength);
        String[] arr = new String[entries.length];
        for (int i = 0; i < arr.length; i++) {
            arr[i] = entries[i].getFirst();
        }
        return arr;
    }

    @SuppressWarnings("unchecked")
    @Override
    public final kotlin.Pair<String, Float>[] hints(String prefix, int limit, boolean anyLength) {
        Intrinsics.checkNotNullParameter(prefix, "prefix");
        int keyLo = 0;
        int keyHi = this.keys.length;
        // Finds the first key not smaller than prefix; any keys starting with prefix follow it in
        // one run.
        while (keyLo < keyHi) {
            int mid = (keyLo + keyHi) >>> 1;
            if (this.keys[mid].compareTo(prefix) < 0) {
                keyLo = mid + 1;
            } else {
                keyHi = mid;
            }
        }
        boolean endsWithSpace = !anyLength
                && prefix.length() > 0
                && CharsKt.equals(prefix.charAt(StringsKt.getLastIndex(prefix)), ' ', false);
        HashMap<String, Float> best = new HashMap<>(256);
        for (int k = keyLo; k < keys.length; k++) {
            String key = keys[k];
            if (!StringsKt.startsWith(key, prefix, false)) {
                break;
            }
            boolean exactSyllable = key.length() == prefix.length();
            // 未要求任意长度时，遇到继续延长最后一个音节的 key 即停止
            boolean stop = !anyLength && (exactSyllable ? endsWithSpace : (!endsWithSpace && key.charAt(prefix.length()) != ' '));
            // Example with anyLength false and prefix "ni": key "ni" is taken, "ni hao" is taken
            // because a space sorts below letters, and "nian" ends the scan. With prefix "ni ", a
            // key equal to the prefix ends the scan, while longer keys are taken.
            if (stop) {
                break;
            }
            for (int i = keyStarts[k]; i < keyStarts[k + 1]; i++) {
                String word = words[valueIds[i]];
                float s = scores[i];
                Float prev = best.get(word);
                // A word reached through several keys keeps its highest score.
                if (prev == null || s > prev) {
                    best.put(word, s);
                }
            }
        }
        Set<Map.Entry<String, Float>> byWord = best.entrySet();
        Intrinsics.checkNotNullExpressionValue(byWord, "<get-entries>(...)");
        // Kind 17 puts the highest score first. Ties come in HashMap order, which is unspecified,
        // and take throws for a negative limit.
        List<Map.Entry<String, Float>> ranked = CollectionsKt.take(CollectionsKt.sortedWith(byWord, new SortKeyComparator(17)), limit);
        List<kotlin.Pair<String, Float>> result = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(ranked, 10));
        for (Map.Entry<String, Float> e : ranked) {
            result.add(new kotlin.Pair<>(e.getKey(), e.getValue()));
        }
        return result.toArray(new kotlin.Pair[0]);
    }

    /**
     * Returns the first sortOrder position whose word is not smaller than the given one, or
     * sortOrder.length if there is none; for words a, b, d, "c" gives 2.
     */
    public final int lowerBound(String word) {
        int lo = 0;
        int hi = sortOrder.length;
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            if (words[sortOrder[mid]].compareTo(word) < 0) {
                lo = mid + 1;
            } else {
                hi = mid;
            }
        }
        return lo;
    }

}
