/*
 * Compares words by their value in the index's freqs map, higher first, reading a missing word as
 * 0.0.
 */
package app.ui;

import java.util.Comparator;

/** Orders words of a PrefixIndex by frequency, most frequent first. */
public final class WordOrder implements Comparator<String> {
    public final int kind;
    public final PrefixIndex index;

    public WordOrder(int kind, PrefixIndex index) {
        this.kind = kind;
        this.index = index;
    }

    @Override
    public final int compare(String a, String b) {
        Double fa = index.freqs.get(a);
        Double fb = index.freqs.get(b);
        // The arguments are swapped so the larger frequency sorts first; equal frequencies compare
        // as 0.
        return Double.compare(fb == null ? 0.0 : fb, fa == null ? 0.0 : fa);
    }
}
