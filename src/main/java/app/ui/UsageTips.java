/*
 * Holds the fixed list of tips and, at class load, builds four weighted lists, one per display
 * mode, kept in tipsByWeight by mode number. Each list first filters the tips by the mode's two
 * bits. It then lays out tiers from weight 1 up to the highest weight present, so a tip of weight
 * w occurs w times. Both collections are built once in the static initialiser, and nothing here
 * changes them later.
 */
package app.ui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.ranges.IntRange;

public abstract class UsageTips {

    /**
     * Effective weights follow the masks: entries with mask 56 or 48 get weight 1, while ring,
     * pinyin_swipe, resize, move and hands keep weight 3. Only photo_move and photo_zoom are
     * photo-only, and only hands is single-fan-only.
     */
    public static final List<UsageTip> tips = CollectionsKt.listOf(new UsageTip[]{
            new UsageTip("pinyin", "\u5168\u62fc\uff1a\u70b9\u58f0\u6bcd\u3001\u97f5\u6bcd\uff0c\u518d\u9009\u5019\u9009\u5b57", "Full pinyin: initial, final, then a candidate", false, false, 0, 56),
            new UsageTip("ring", "\u6cbf\u5019\u9009\u73af\u5212\u52a8\u67e5\u770b\u66f4\u591a\u5019\u9009", "Slide along the candidate ring for more words", false, false, 3, 24),
            new UsageTip("simple", "\u7b80\u62fc\u53ef\u8fde\u7eed\u70b9\u58f0\u6bcd\uff0c\u518d\u4ece\u5019\u9009\u73af\u9009\u8bcd", "In initial-only mode, tap initials and pick a word", false, false, 0, 56),
            new UsageTip("pinyin_swipe", "\u58f0\u6bcd\u533a\u5de6\u5212\u8fdb\u5165\u97f5\u6bcd\u533a\uff0c\u97f5\u6bcd\u533a\u53f3\u5212\u8fd4\u56de\u58f0\u6bcd\u533a", "Swipe left from initials to finals, and right from finals to initials", false, false, 3, 24),
            new UsageTip("vowels", "\u97f5\u6bcd\u6309\u9996\u5143\u97f3\u5206\u8272\uff0c\u53ef\u9009\u9879\u968f\u58f0\u6bcd\u53d8\u5316", "Finals use vowel colors and depend on the initial", false, false, 0, 56),
            new UsageTip("sheet_page", "\u7b26\u53f7\u8868\u60c5\u9875\u5de6\u5212\u4e0b\u9875\uff0c\u53f3\u5212\u4e0a\u9875", "Symbols/emoji: swipe left for next, right for previous", false, false, 0, 56),
            new UsageTip("sheet_exit", "\u7b26\u53f7\u8868\u60c5\u7b2c\u4e00\u9875\u3001abc\u548c123\u53f3\u5212\u8fd4\u56de", "Swipe right on the first symbols/emoji page, abc or 123 to go back", false, false, 0, 56),
            new UsageTip("space", "\u529f\u80fd\u5217\u7a7a\u683c\u952e\uff1a\u6709\u5b8c\u6574\u97f3\u8282\u65f6\u9009\u9996\u5019\u9009", "Space picks the first candidate for a completed syllable", false, false, 0, 56),
            new UsageTip("paste", "\u70b9\u7c98\u8d34\u952e\ud83d\udccb\u63d2\u5165\u526a\u8d34\u677f\u6587\u5b57", "Tap Paste \ud83d\udccb to insert clipboard text", false, false, 0, 56),
            new UsageTip("resize", "\u957f\u6309\u5019\u9009\u73af\uff0c\u5411\u5916\u653e\u5927\u3001\u5411\u5185\u7f29\u5c0f", "Hold the candidate ring; pull out to grow, in to shrink", false, false, 3, 24),
            new UsageTip("move", "\u957f\u6309\u5019\u9009\u73af\u4ee5\u5916\u533a\u57df\uff0c\u518d\u62d6\u52a8\u5e73\u79fb\u952e\u76d8", "Hold anywhere except the candidate ring, then drag to move the keyboard", false, false, 3, 24),
            new UsageTip("hands", "\u53cc\u51fb\u6247\u9762\u65c1\u7a7a\u767d\u5904\u5207\u6362\u5de6\u53f3\u624b", "Double-tap the blank side beside the fan to switch hands", false, true, 3, 8),
            new UsageTip("theme", "\u8bbe\u7f6e\u2192\u5916\u89c2\u2192\u4e3b\u9898\uff0c\u53ef\u5207\u6362\u952e\u76d8\u914d\u8272", "Settings \u2192 Appearance \u2192 Theme changes keyboard colors", false, false, 0, 56),
            new UsageTip("background", "\u8bbe\u7f6e\u2192\u5916\u89c2\u2192\u952e\u76d8\u80cc\u666f\uff0c\u53ef\u9009\u672c\u5730\u7167\u7247", "Settings \u2192 Appearance \u2192 Backdrop includes your own photo", false, false, 0, 56),
            new UsageTip("photo_move", "\u957f\u6309\u62d6\u52a8\u9732\u51fa\u7684\u80cc\u666f\u53ef\u79fb\u52a8\u7167\u7247", "Hold and drag exposed background to move the photo", true, false, 0, 48),
            new UsageTip("photo_zoom", "\u53cc\u6307\u7f29\u653e\u80cc\u666f\u7167\u7247", "Pinch to zoom the background photo", true, false, 0, 48)
    });
    /**
     * Indexed by mode number 0 to 3; each element is a list of UsageTip with repeats, sized 24,
     * 26, 21 and 23 for modes 0 to 3.
     */
    public static final ArrayList tipsByWeight;

    static {
        // One filtered list per mode: bit 0 allows photo tips, bit 1 hides single-fan tips
        ArrayList lists = new ArrayList(4);
        for (int i = 0; i < 4; i++) {
            Iterator iter = tips.iterator();
            Collection tipsWithFlags = new ArrayList();
            while (iter.hasNext()) {
                Object tip = iter.next();
                UsageTip t = (UsageTip) tip;
                // A tip is kept unless it is photo-only in a mode without bit 0, or
                // single-fan-only in a mode with bit 1. Example: mode 0 drops photo_move and
                // photo_zoom, leaving 14 tips; mode 2 also drops hands, leaving 13.
                if (!((t.photoOnly && (i & 1) == 0) || ((t.singleFanOnly && (i & 2) != 0)))) {
                    tipsWithFlags.add(tip);
                }
            }
            lists.add(tipsWithFlags);
        }
        // The second pass walks the four filtered lists in the same order, so perMode keeps the
        // same mode indexes.
        Iterator iter = lists.iterator();
        ArrayList perMode = new ArrayList(4);

        for (int j = 0; j < 4; j++) {
            Iterable modeTips = (Iterable) iter.next();
            Iterator iter2 = modeTips.iterator();
            // An empty mode list would throw NoSuchElementException here; with the tips above,
            // every mode keeps at least 13 entries.
            if (!iter2.hasNext()) {
                throw new NoSuchElementException();
            }

            Object obj = iter2.next();
            int maxWeight = ((UsageTip) obj).weight;
            while (iter2.hasNext()) {
                Object tip = iter2.next();
                int w = ((UsageTip) tip).weight;
                if (maxWeight < w) {
                    maxWeight = w;
                }
            }

            // Each tier repeats the tips whose weight reaches it, so heavier tips occur more often
            IntRange tierRange = new IntRange(1, maxWeight);
            Collection tips2 = new ArrayList();
            IntIterator tierIter = tierRange.iterator();
            while (tierIter.hasNext()) {
                int tier = tierIter.nextInt();
                ArrayList tierTips = new ArrayList();
                for (Object tip : modeTips) {
                    // Example for mode 0: tier 1 adds all 14 tips, and tiers 2 and 3 each add the
                    // five weight-3 tips, giving 24 entries in which each weight-3 tip occurs
                    // three times.
                    if (((UsageTip) tip).weight >= tier) {
                        tierTips.add(tip);
                    }
                }
                CollectionsKt.addAll(tips2, tierTips);
            }

            perMode.add(tips2);
        }

        tipsByWeight = perMode;
    }
}
