/*
 * Plain JUnit tests that load the packaged dictionary, syllable list and code table from the test
 * classpath. They check the engine's lookup, ranking, statistics and parsing rules without
 * Android. Each test builds its own objects from those files or from inline text, so the tests
 * share no state and can run in any order.
 */
package app.ui;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import kotlin.sequences.SequencesKt;
import org.junit.Test;

/** Rules of the engine the typing rests on, checked on the shipped assets without Android. */
public class EngineRulesTest {
    private static InputStream asset(String name) {
        // getResourceAsStream gives null when the file is absent, so a missing asset surfaces only
        // when the stream is first used.
        return EngineRulesTest.class.getClassLoader().getResourceAsStream("assets/" + name);
    }

    private static BufferedReader reader(String name) {
        return new BufferedReader(new InputStreamReader(asset(name), StandardCharsets.UTF_8));
    }

    private static BinaryDictionary dict() throws Exception {
        // The file is read whole into memory and the stream is closed before returning. The
        // dictionary works only from the wrapped byte array.
        try (InputStream in = asset("dict.bin")) {
            return new BinaryDictionary(ByteBuffer.wrap(in.readAllBytes()));
        }
    }

    @Test
    public void shippedDictionaryAnswersBySyllablesInitialsAndPrefix() throws Exception {
        BinaryDictionary d = dict();
        String[] words = d.syllables("ni hao");
        float[] scores = d.scores("ni hao");
        assertEquals(words.length, scores.length);
        // Checking adjacent pairs is enough: non-increasing neighbours mean the whole array runs
        // best first.
        for (int i = 1; i < scores.length; i++) assertTrue("best first", scores[i - 1] >= scores[i]);
        assertEquals("exact keys only", 0, d.syllables("ni ha").length);
        // These four initials must give no words at all.
        assertEquals(0, d.byInitials("n h q x").length);
        assertTrue(d.contains("\u4f60\u597d"));
        assertTrue(d.lookup("\u4f60").contains("\u597d"));
        assertTrue(d.initialsOf('\u4f60').contains("n"));
        // without anyLength a prefix takes its own words and phrases, not longer syllables (nian)
        List<String> same = asList(d.predict("ni", 200, false));
        List<String> any = asList(d.predict("ni", 200, true));
        assertTrue(same.contains("\u4f60") && same.contains("\u4f60\u597d"));
        assertFalse(same.contains("\u5e74"));
        assertTrue(any.contains("\u5e74"));
    }

    @Test
    public void usageStatsRoundTripKeepsSpacesTabsNewlinesAndBackslashes() {
        UsageStats s = new UsageStats();
        s.record("h:ni hao", "\u4f60\u597d");
        s.record("h:ni hao", "\u4f60\u597d");
        s.record("p:a\tb", "line\nbreak\r");
        s.record("s", "\\");
        s.record("e", "a\\sb \\t");
        StringWriter out = new StringWriter();
        s.write(out);
        // After write, the stats are no longer marked dirty.
        assertFalse(s.getDirty());
        String[] lines = out.toString().split("\n");
        // Five records give four lines, because the two identical records share one entry with
        // count 2. The output is split on newline, so the newline inside the third word must be
        // escaped when written, or it would add a line.
        assertEquals(4, lines.length);
        UsageStats back = new UsageStats();
        for (String line : lines) back.parseLine(line);
        // Parsing every line rebuilds an equal map, so tabs, CR and the literal backslash
        // sequences in the last records all survive the round trip.
        assertEquals(s.getMap(), back.getMap());
        assertEquals(2, back.count("h:ni hao", "\u4f60\u597d"));
        // A line without tabs is rejected outright. A third field that is not a number fails in
        // number parsing.
        assertThrows(IllegalArgumentException.class, () -> back.parseLine("no tabs here"));
        assertThrows(NumberFormatException.class, () -> back.parseLine("a\tb\tmany"));
    }

    @Test
    public void prefixIndexRangesAreContiguousAndCompletionsGoByFrequency() {
        PrefixIndex idx = TextReadersKt.readWords(new BufferedReader(new StringReader("that 3\nthe 5\nthe 9\nthere 7\nabc 1\nthx\n")));
        // Words come out sorted and unique: the second "the" line adds no entry, and "thx", which
        // has no count, is still kept.
        assertEquals(asList("abc", "that", "the", "there", "thx"), idx.words);
        assertEquals(1, idx.range("th").getFirst());
        assertEquals(4, idx.range("th").getLast());
        // "there" (7) leads "the" (5), so the later "the 9" line neither replaces nor adds to the
        // first count. "thx", with no count, comes last.
        assertEquals(asList("there", "the", "that", "thx"), PrefixIndex.complete(idx, "th"));
        assertTrue(idx.range("zz").isEmpty());
        // Ranges stop where the prefix stops matching: "ab" covers index 0 only.
        assertTrue(idx.range("ab").contains(0) && !idx.range("ab").contains(1));
        // The empty prefix spans all five words.
        assertEquals(5, idx.range("").getLast() + 1);
    }

    @Test
    public void t9SpellingsAndCandidateOrder() throws Exception {
        CharTable table = new CharTable(SequencesKt.asSequence(reader("syllables.txt").lines().iterator()));
        // On the phone keypad 6 holds m, n, o and 4 holds g, h, i. So "64" can spell mi but not
        // ma, whose a sits on 2.
        List<String> spelled = CandidateBuilder.INSTANCE.t9Pinyin(table, "64");
        assertTrue(spelled.contains("mi"));
        assertFalse(spelled.contains("ma"));
        // The count includes the apostrophe separator: 2 + 1 + 2 = 5. With the single syllable xi,
        // "xian" gives 2.
        assertEquals(5, CandidateBuilder.INSTANCE.consumedBy("xi'an", asList("xi", "an")));
        assertEquals(2, CandidateBuilder.INSTANCE.consumedBy("xian", asList("xi")));
        // whole-input words first; among words for the leading syllable the boosted (picked) one leads
        List<BufferCandidate> found = CandidateBuilder.INSTANCE.build(new LayoutLoader(dict()), InputScheme.ABC, "xian",
                asList(asList("xi", "an")), Collections.emptyList(), w -> w.equals("\u897f") ? 5 : 0);
        int firstShort = 0;
        while (found.get(firstShort).getConsumed() == 4) firstShort++;
        assertTrue(firstShort > 0);
        assertEquals("\u897f", found.get(firstShort).getText());
        // Everything after them consumes exactly the 2 letters of the first syllable.
        for (int i = firstShort; i < found.size(); i++) assertEquals(2, found.get(i).getConsumed());
    }

    @Test
    public void wubiTableIsReadSortedForItsBinarySearch() {
        CodeTable t = CodeTableParser.parse(reader("wubi86.tsv"));
        assertTrue(t.getCodes().size() > 100);
        // Neighbour checks prove the whole code list is in non-decreasing String order.
        for (int i = 1; i < t.getCodes().size(); i++) assertTrue(t.getCodes().get(i - 1).compareTo(t.getCodes().get(i)) <= 0);
        CodeTable small = CodeTableParser.parse(new BufferedReader(new StringReader("aawt\t\u5de5\u4f5c \u5de5\u505a\n\nlonely\n")));
        // The blank line and the tab-less line are both skipped. The text after the tab is split
        // on the space into one word list per code.
        assertEquals(asList("aawt"), small.getCodes());
        assertEquals(asList(asList("\u5de5\u4f5c", "\u5de5\u505a")), small.getWords());
    }
}
