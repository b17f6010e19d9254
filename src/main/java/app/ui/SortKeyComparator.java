/*
 * One Comparator class whose order depends on the integer kind given at construction. compare
 * switches on kind and casts both arguments to the type that kind expects, so a kind used with the
 * wrong element type throws ClassCastException. Kinds 0, 9 and 12 sort ascending; every other kind
 * compares b against a and so sorts descending. All values go through compareValues, which ranks
 * null below any non-null value, so in the descending kinds nulls come last.
 */
package app.ui;

import tuple.Candidate;
import tuple.Pair;

import java.util.Comparator;
import java.util.Map;
import kotlin.comparisons.ComparisonsKt;

public final class SortKeyComparator implements Comparator {
    /**
     * Selects the case; any value not listed, including a negative one, falls to the default
     * comparison of Float pair seconds.
     */
    public final int kind;

    public SortKeyComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public final int compare(Object a, Object b) {
        switch (kind) {
            // Compares months only, so entries in the same month tie.
            case 0 -> {
                return ComparisonsKt.compareValues(((CalendarEntry) a).month, ((CalendarEntry) b).month);
            }
            case 1 -> {
                Candidate a0 = (Candidate) a;
                Candidate b0 = (Candidate) b;
                // Kinds 1 and 2 are identical: each Candidate value is cast to WordEntry, and the
                // heaviest weight comes first.
                return ComparisonsKt.compareValues(((WordEntry) b0.value).weight, ((WordEntry) a0.value).weight);
            }
            case 2 -> {
                Candidate a2 = (Candidate) a;
                Candidate b2 = (Candidate) b;
                return ComparisonsKt.compareValues(((WordEntry) b2.value).weight, ((WordEntry) a2.value).weight);
            }
            case 3 -> {
                // Kinds 3 to 8 and 15 need Double seconds, so a Pair holding a Float fails the
                // cast; kinds 11 and 24 and the default expect Float.
                return ComparisonsKt.compareValues((Double) ((Pair) b).second, (Double) ((Pair) a).second);
            }
            case 4 -> {
                return ComparisonsKt.compareValues((Double) ((Pair) b).second, (Double) ((Pair) a).second);
            }
            case 5 -> {
                return ComparisonsKt.compareValues((Double) ((Pair) b).second, (Double) ((Pair) a).second);
            }
            case 6 -> {
                return ComparisonsKt.compareValues((Double) ((Pair) b).second, (Double) ((Pair) a).second);
            }
            case 7 -> {
                return ComparisonsKt.compareValues((Double) ((Pair) b).second, (Double) ((Pair) a).second);
            }
            case 8 -> {
                return ComparisonsKt.compareValues((Double) ((Pair) b).second, (Double) ((Pair) a).second);
            }
            case 9 -> {
                // Ascending by the sortKey of each SyllableToken.
                return ComparisonsKt.compareValues(((SyllableToken) a).sortKey(), ((SyllableToken) b).sortKey());
            }
            case 10 -> {
                // Kinds 10 and 18 both put the highest FuzzyHit score first.
                return ComparisonsKt.compareValues(((FuzzyHit) b).score, ((FuzzyHit) a).score);
            }
            case 11 -> {
                return ComparisonsKt.compareValues((Float) ((Pair) b).second, (Float) ((Pair) a).second);
            }
            case 12 -> {
                // Ascending by Character key, so entries run in char code order.
                return ComparisonsKt.compareValues((Character) ((Map.Entry) a).getKey(), (Character) ((Map.Entry) b).getKey());
            }
            case 13 -> {
                return ComparisonsKt.compareValues((Double) ((Map.Entry) b).getValue(), (Double) ((Map.Entry) a).getValue());
            }
            case 14 -> {
                // Sorts by value times key length, largest first; ("ab", 1.5) scores 3.0 and so
                // comes before ("abc", 0.9) at 2.7.
                return ComparisonsKt.compareValues(((Number) ((Map.Entry) b).getValue()).doubleValue() * ((String) ((Map.Entry) b).getKey()).length(), ((Number) ((Map.Entry) a).getValue()).doubleValue() * ((String) ((Map.Entry) a).getKey()).length());
            }
            case 15 -> {
                return ComparisonsKt.compareValues((Double) ((Pair) b).second, (Double) ((Pair) a).second);
            }
            case 16 -> {
                return ComparisonsKt.compareValues((Double) ((Map.Entry) b).getValue(), (Double) ((Map.Entry) a).getValue());
            }
            case 17 -> {
                // Used by PinyinDictionary.hints: the highest Float value comes first.
                return ComparisonsKt.compareValues((Float) ((Map.Entry) b).getValue(), (Float) ((Map.Entry) a).getValue());
            }
            case 18 -> {
                return ComparisonsKt.compareValues(((FuzzyHit) b).score, ((FuzzyHit) a).score);
            }
            case 19 -> {
                return ComparisonsKt.compareValues((Float) ((Map.Entry) b).getValue(), (Float) ((Map.Entry) a).getValue());
            }
            case 20 -> {
                return ComparisonsKt.compareValues((Float) ((Map.Entry) b).getValue(), (Float) ((Map.Entry) a).getValue());
            }
            case 21 -> {
                return ComparisonsKt.compareValues((Float) ((Map.Entry) b).getValue(), (Float) ((Map.Entry) a).getValue());
            }
            case 22 -> {
                // Longest first String comes first; equal lengths tie.
                return ComparisonsKt.compareValues(((String) ((Pair) b).first).length(), ((String) ((Pair) a).first).length());
            }
            case 23 -> {
                // Largest Comparable value first; both values must be comparable with each other.
                return ComparisonsKt.compareValues((Comparable) ((Map.Entry) b).getValue(), (Comparable) ((Map.Entry) a).getValue());
            }
            case 24 -> {
                return ComparisonsKt.compareValues((Float) ((Pair) b).second, (Float) ((Pair) a).second);
            }
            default -> {
                return ComparisonsKt.compareValues((Float) ((Pair) b).second, (Float) ((Pair) a).second);
            }
        }
    }
}
