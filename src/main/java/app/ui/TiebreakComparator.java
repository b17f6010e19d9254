package app.ui;

import collection.Ranked;

import java.util.Comparator;
import java.util.Map;
import kotlin.comparisons.ComparisonsKt;

/** 在相等项之间追加尾比较的比较器。 */
public final class TiebreakComparator implements Comparator {
    /**
     * primary is consulted first; the kind-specific key is compared, ascending, only when primary
     * returns 0.
     */
    public final int kind;

    public final Comparator primary;

    public TiebreakComparator(Comparator delegate, int kind) {
        this.kind = kind;
        this.primary = delegate;
    }

    @Override
    public final int compare(Object a, Object b) {
        switch (kind) {
            case 0:
                int r = primary.compare(a, b);
                // With a month comparator as primary, entries order by month and then by day.
                return r != 0 ? r : ComparisonsKt.compareValues(Integer.valueOf(((CalendarEntry) a).day), Integer.valueOf(((CalendarEntry) b).day));
            case 1:
                int r1 = primary.compare(a, b);
                return r1 != 0 ? r1 : ComparisonsKt.compareValues(Integer.valueOf(((Ranked) a).rank), Integer.valueOf(((Ranked) b).rank));
            case 2:
                int r2 = primary.compare(a, b);
                return r2 != 0 ? r2 : ComparisonsKt.compareValues((Comparable) ((Map.Entry) a).getValue(), (Comparable) ((Map.Entry) b).getValue());
            // Any kind other than 0–2 falls back to comparing map keys.
            default:
                int r3 = primary.compare(a, b);
                return r3 != 0 ? r3 : ComparisonsKt.compareValues((Comparable) ((Map.Entry) a).getKey(), (Comparable) ((Map.Entry) b).getKey());
        }
    }
};
