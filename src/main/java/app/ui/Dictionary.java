/*
 * The lookup contract the candidate code queries. Exact pinyin keys return parallel word and score
 * arrays, while prefix, initials and single-character queries return words, tails, continuations
 * or reading initials. EnterAction.hanziForInitial uses initialsOf to match context words against
 * a typed initial.
 */
package app.ui;

import java.util.List;
import java.util.Set;
import kotlin.Pair;

/** Word lookups by pinyin key (syllables joined by spaces) and by initials. */
public interface Dictionary {
    /** Words for the exact key, best first. */
    String[] syllables(String key);

    /** Scores parallel to syllables(key). */
    float[] scores(String key);

    /** Tails of the best words that start with prefix. */
    List<String> lookup(String prefix);

    boolean contains(String word);

    /** Words whose syllables have these initials (joined by spaces). */
    String[] byInitials(String initials);

    String[] predict(String prefix, int limit, boolean anyLength);

    List<String> continuations(char ch);

    /** Initials the character is read with. */
    Set<String> initialsOf(char ch);

    /** Best words with their scores for keys starting with prefix. */
    Pair<String, Float>[] hints(String prefix, int limit, boolean anyLength);
}
