/*
 * Holds a word's text, integer rank, float weight and two flags. Construction throws if text is
 * null, and SortKeyComparator kinds 1 and 2 order Candidate values of this type by weight, highest
 * first.
 */
package app.ui;

import kotlin.jvm.internal.Intrinsics;


public final class WordEntry {
    public final String text;
    public final int rank;
    public final float weight;
    public final boolean simplified;
    public final boolean traditional;

    public WordEntry(String text, int rank, float weight, boolean simplified, boolean traditional) {
        Intrinsics.checkNotNullParameter(text, "text");
        this.text = text;
        this.rank = rank;
        this.weight = weight;
        this.simplified = simplified;
        this.traditional = traditional;
    }
}
