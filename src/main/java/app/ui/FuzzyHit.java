/*
 * Immutable value holding one fuzzy pinyin candidate: its text, pinyin, a float score, a list of
 * syllables and a set of integer marks. equals and hashCode both cover all five fields, so hits
 * with the same content count as one in hash sets and maps. SortKeyComparator kinds 10 and 18
 * order hits by score, highest first.
 */
package app.ui;

import util.HashUtils;

import java.util.List;
import java.util.Set;
import kotlin.jvm.internal.Intrinsics;

/** 一条模糊音候选，score 用于排序 */
public final class FuzzyHit {
    public final String text;
    public final String pinyin;
    public final float score;
    public final List<String> syllables;
    public final Set<Integer> marks;

    public FuzzyHit(String text, String pinyin, float score, List<String> syllables, Set<Integer> marks) {
        Intrinsics.checkNotNullParameter(text, "text");
        this.text = text;
        this.pinyin = pinyin;
        this.score = score;
        this.syllables = syllables;
        this.marks = marks;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof FuzzyHit)) {
            return false;
        }
        FuzzyHit hit = (FuzzyHit) other;
        if (!Intrinsics.areEqual(this.text, hit.text)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.pinyin, hit.pinyin)) {
            return false;
        }
        // Float.compare treats two NaN scores as equal and 0.0 and -0.0 as different, unlike ==.
        if (Float.compare(this.score, hit.score) != 0) {
            return false;
        }
        if (!Intrinsics.areEqual(this.syllables, hit.syllables)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.marks, hit.marks)) {
            return false;
        }
        return true;
    }

    /**
     * Mixes the same five fields that equals compares, in the same order, carrying the running
     * value forward with factor 31 at each step.
     */
    @Override
    public final int hashCode() {
        int result = this.text.hashCode() * 31;
        result = HashUtils.mixString(this.pinyin, result, 31);
        result = HashUtils.mixFloat(this.score, result, 31);
        result = (this.syllables.hashCode() + result) * 31;
        return this.marks.hashCode() + result;
    }

    @Override
    public final String toString() {
        return "FuzzyHit(text=" + text + ", pinyin=" + pinyin + ", score=" + score + ", syllables=" + syllables + ", marks=" + marks + ")";
    }
}
