/*
 * Prefix completion over a sorted word list. range binary-searches the list for the prefix and
 * extends the result over every following word that starts with it. complete maps that index range
 * to words, orders them with a WordOrder built from the index, and keeps the first 40.
 */
package app.ui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.comparisons.ComparisonsKt;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;

/**
 * Sorted word list with prefix lookup. words must be in ascending natural String order, or
 * range misses matches.
 */
public final class PrefixIndex {
    public final List<String> words;
    public final Map<String, Double> freqs;

    /**
     * Stores both references as given; the list is neither copied nor re-sorted.
     */
    public PrefixIndex(List<String> words, HashMap index) {
        this.words = words;
        this.freqs = index;
    }

    public static List<String> complete(PrefixIndex prefixIndex, String prefix) {
        IntRange range = prefixIndex.range(prefix);
        ArrayList arrayList = new ArrayList(CollectionsKt.collectionSizeOrDefault(range, 10));
        IntIterator it = range.iterator();
        while (it.hasNext()) {
            int i = it.nextInt();
            arrayList.add(prefixIndex.words.get(i));
        }
        // At most 40 words come back, however large the range is.
        return CollectionsKt.take(CollectionsKt.sortedWith(arrayList, new WordOrder(0, prefixIndex)), 40);
    }

    public final IntRange range(String str) {
        int lowerBound;
        int upperBound;
        if (str.length() == 0) {
            // An empty prefix matches every word.
            return RangesKt.until(0, this.words.size());
        }
        int size = this.words.size();
        if (size < 0) {
            throw new IllegalArgumentException("fromIndex (0) is greater than toIndex (" + size + ").");
        }
        if (size > this.words.size()) {
            throw new IndexOutOfBoundsException("toIndex (" + size + ") is greater than size (" + this.words.size() + ").");
        }
        // binary search: index of a match, or -(insertion point + 1)
        int low = 0;
        int high = size - 1;
        while (true) {
            if (low > high) {
                lowerBound = -(low + 1);
                break;
            }
            lowerBound = (low + high) >>> 1;
            int cmp = ComparisonsKt.compareValues(this.words.get(lowerBound), str);
            if (cmp < 0) {
                low = lowerBound + 1;
            } else if (cmp > 0) {
                high = lowerBound - 1;
            } else {
                break;
            }
        }
        // Whether the search found a match or not, lowerBound becomes the first position at or
        // after the prefix. Example: with words ab, ac, b and prefix "a", the search ends at -1,
        // which gives 0. The scan then stops at "b", so the range is 0 until 2.
        if (lowerBound < 0) {
            lowerBound = -lowerBound - 1;
        }
        // A linear walk over the matches: words equal to or extending the prefix all sort right
        // after its insertion point.
        for (upperBound = lowerBound; upperBound < this.words.size() && this.words.get(upperBound).startsWith(str); upperBound++) {
        }
        return RangesKt.until(lowerBound, upperBound);
    }
}
