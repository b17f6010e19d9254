/*
 * Wraps one of three payloads behind a private constructor; the public constructor chosen decides
 * which, and only the dictionary one sets dict. suggest, join, hints and fuzzy read only through
 * dict and give empty results or null without it, so on the history and layout instances they
 * return nothing. fuzzy explores respellings depth-first using variants.
 */
package app.ui

import org.json.JSONObject

/**
 * Holds [contents] for one of three uses: the initial -> key label map read from layout.json, the
 * panel history (a list of PanelSnapshot), or a dictionary, over which it is the language model.
 */
class LayoutLoader private constructor(val contents: Any, private val dict: Dictionary?) {
    constructor() : this(ArrayList<PanelSnapshot>(), null)
    /**
     * associateWith keeps the json.keys() order and gives a map typed read-only.
     */
    constructor(json: JSONObject) : this(json.keys().asSequence().associateWith { json.getString(it) }, null)
    constructor(dict: Dictionary) : this(dict, dict)

    /**
     * Only the no-argument instance holds a list; on the other two the cast throws
     * ClassCastException.
     */
    fun clear() {
        (contents as MutableList<*>).clear()
    }

    /**
     * full: words read exactly [pinyins]; longer: words that go on past them; shorter: words for
     * their leading syllables; rare: the reading's words far below its best.
     */
    fun suggest(pinyins: List<String>): PhraseList {
        val d = dict ?: return PhraseList(emptyList(), emptyList(), emptyList(), emptyList())
        val key = pinyins.joinToString(" ")
        val words = d.syllables(key)
        val scores = d.scores(key)
        val top = scores.maxOrNull() ?: 0f
        val full = ArrayList<String>()
        val rare = ArrayList<String>()
        // Scores line up with words by index. With top 100 and RARE 50, a score of 1.5 gives 75 <
        // 100 and is rare; a score of 2 gives 100 and stays full.
        for (i in words.indices) (if (scores[i] * RARE < top) rare else full).add(words[i])
        val longer = d.predict("$key ", 12, false).toList()
        val shorter = ArrayList<String>()
        // Longest proper prefix first, three words each: for ni hao ma it asks for "ni hao" then
        // "ni".
        for (n in pinyins.size - 1 downTo 1) shorter.addAll(d.syllables(pinyins.subList(0, n).joinToString(" ")).take(3))
        return PhraseList(full, longer, shorter, rare)
    }

    /** The syllables as hanzi, taking the longest dictionary word at each step; null when one has none. */
    fun join(pinyins: List<String>): String? {
        val d = dict ?: return null
        if (pinyins.isEmpty()) return null
        val out = StringBuilder()
        var i = 0
        while (i < pinyins.size) {
            var n = pinyins.size - i
            var word: String? = null
            while (n > 0 && word == null) {
                val size = n
                // A match must have exactly n characters, one per syllable; for wo ai ni it tries
                // all three, then wo ai, then wo.
                word = d.syllables(pinyins.subList(i, i + n).joinToString(" ")).firstOrNull { it.length == size }
                if (word == null) n--
            }
            // One syllable with no one-character word makes the whole join null, never a partial
            // string.
            if (word == null) return null
            out.append(word)
            i += n
        }
        return out.toString()
    }

    /** The best [limit] words (with scores) that read [pinyins] and at most [extra] more syllables. */
    fun hints(pinyins: List<String>, limit: Int, extra: Int): List<Pair<String, Float>> {
        val d = dict ?: return emptyList()
        // All readings are fetched and filtered by length before limit, so too-long words never
        // take a slot; with 2 syllables and extra 1, up to 3 characters pass.
        return d.hints(pinyins.joinToString(" "), Int.MAX_VALUE, false)
            .filter { it.first.length <= pinyins.size + extra }
            .take(limit)
    }

    /**
     * Words read like [pinyins] when up to two syllables are swapped for a fuzzy neighbour (z/zh,
     * n/l, an/ang, ...), the best [limit]; each marks the syllables it changed.
     */
    fun fuzzy(pinyins: List<String>, limit: Int): List<FuzzyHit> {
        val d = dict ?: return emptyList()
        if (pinyins.isEmpty()) return emptyList()
        val exact = d.syllables(pinyins.joinToString(" ")).toSet()
        val best = HashMap<String, FuzzyHit>()
        val path = ArrayList<String>(pinyins)
        fun walk(index: Int, marks: Set<Int>) {
            if (index == pinyins.size) {
                if (marks.isEmpty()) return
                val key = path.joinToString(" ")
                val words = d.syllables(key)
                val scores = d.scores(key)
                for (i in words.indices) {
                    if (words[i] in exact) continue
                    // Each changed syllable halves the score: one change divides by 2, two by 4.
                    val score = scores[i] / (1 shl marks.size)
                    val prev = best[words[i]]
                    // path is copied because the walk keeps changing it.
                    if (prev == null || score > prev.score) best[words[i]] = FuzzyHit(words[i], key, score, ArrayList(path), marks)
                }
                return
            }
            walk(index + 1, marks)
            if (marks.size >= 2) return
            for (variant in variants(pinyins[index])) {
                path[index] = variant
                walk(index + 1, marks + index)
            }
            // Restores the syllable so the caller's later branches see the unchanged spelling.
            path[index] = pinyins[index]
        }
        walk(0, emptySet())
        return best.values.sortedWith(SortKeyComparator(10)).take(limit)
    }

    companion object {
        /** A word is rare below 1/RARE of the reading's best score. */
        const val RARE = 50f
        val INITIAL_PAIRS = listOf("zh" to "z", "ch" to "c", "sh" to "s", "n" to "l", "f" to "h", "r" to "l")
        val FINAL_PAIRS = listOf("ang" to "an", "eng" to "en", "ing" to "in")

        /** Spellings one fuzzy step from [syllable]: its initial or its final swapped. */
        fun variants(syllable: String): List<String> {
            val out = ArrayList<String>()
            for ((a, b) in INITIAL_PAIRS) {
                // Initial swaps go both ways, e.g. zhang to zang and zang to zhang; lan matches
                // both n/l and r/l, giving nan and ran.
                if (syllable.startsWith(a)) out.add(b + syllable.substring(a.length))
                else if (syllable.startsWith(b) && !syllable.startsWith(b + "h")) out.add(a + syllable.substring(b.length))
            }
            for ((a, b) in FINAL_PAIRS) {
                // Final swaps work the same way: zhang also gives zhan.
                if (syllable.endsWith(a)) out.add(syllable.dropLast(a.length) + b)
                else if (syllable.endsWith(b)) out.add(syllable.dropLast(b.length) + a)
            }
            return out
        }
    }
}
