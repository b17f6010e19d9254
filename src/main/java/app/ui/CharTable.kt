/*
 * Parses the syllable lines once, at construction, into several indexes over the same tokens:
 * hanzi per syllable, syllables grouped by initial, and tokens by spelling, plus a lazily built
 * spelling-to-frequency map. Each line is split into an initial and a final, with a u after j, q,
 * x or y rewritten as v.
 */
package app.ui

/** A syllable of the table: spelling, initial, final (ü written v) and frequency. */
class SyllableToken(val text: String, val initial: String, val finalPart: String, val freq: Int) {
    /** The final as its key shows it. */
    fun label(): String = finalPart.replace('v', '\u00fc')

    /** More frequent syllables sort first. */
    fun sortKey(): Int = -freq
}

/**
 * The syllables and their hanzi, read from syllables.txt lines "syllable<TAB>frequency<TAB>hanzi"
 * (hanzi most common first).
 */
class CharTable(lines: Sequence<String>) {
    private val hanzi = HashMap<String, List<WordEntry>>()
    private val byInitial: Map<String, List<SyllableToken>>
    val initials: Set<String>
    val tokens: List<SyllableToken>
    private val bySpelling: Map<String, SyllableToken>
    /**
     * Built on first access; Composer.warmUp touches it early so t9Pinyin does not pay for it on a
     * keystroke.
     */
    val syllableFreqs: Lazy<Map<String, Int>> = lazy { tokens.associate { it.text to it.freq } }

    init {
        val list = ArrayList<SyllableToken>()
        for (line in lines) {
            val parts = line.split('\t')
            if (parts.size < 3) continue
            val syllable = parts[0]
            val freq = parts[1].toInt()
            // Two-letter initials are listed before z, c and s, so "zhang" matches "zh" and not
            // "z"; a syllable with no listed initial, such as "an", gets "".
            val initial = INITIALS.firstOrNull { syllable.startsWith(it) } ?: ""
            var fin = syllable.substring(initial.length)
            // after j, q, x and y a written u is ü
            if (initial.length == 1 && initial[0] in "jqxy" && fin.startsWith("u")) fin = "v" + fin.substring(1)
            list.add(SyllableToken(syllable, initial, fin, freq))
            val chars = parts[2].codePoints().toArray()
            // A hanzi's weight is the syllable frequency divided by its 1-based position; with
            // frequency 900, the first hanzi weighs 900 and the third weighs 300.
            hanzi[syllable] = chars.mapIndexed { i, cp -> WordEntry(String(Character.toChars(cp)), i, freq.toFloat() / (i + 1), true, false) }
        }
        tokens = list.sortedWith(SortKeyComparator(9))
        byInitial = tokens.groupBy { it.initial }
        // The set includes "" when some syllable has no initial; Composer filters that entry out
        // of the fan.
        initials = byInitial.keys
        bySpelling = tokens.associateBy { it.text }
    }

    /** Syllables with this initial, most frequent first. */
    fun syllablesFor(initial: String): List<SyllableToken> = byInitial[initial] ?: emptyList()

    /**
     * Returns null for a spelling not in the table.
     */
    fun initialOf(syllable: String): String? = bySpelling[syllable]?.initial

    /** The hanzi read with this syllable, most common first. */
    fun lookup(syllable: String): List<WordEntry> = hanzi[syllable] ?: emptyList()

    companion object {
        val INITIALS = listOf("zh", "ch", "sh", "b", "p", "m", "f", "d", "t", "n", "l", "g", "k", "h", "j", "q", "x", "r", "z", "c", "s", "y", "w")
    }
}
