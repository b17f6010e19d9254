/*
 * Turns typed letters into a ranked candidate list. build asks the layout model for joins and
 * suggestions over each pinyin segmentation, and consumedBy records how much of the raw input each
 * candidate covers. t9Pinyin turns a T9 digit string into letter prefixes of known syllables.
 * Candidates are keyed by text in insertion order, so the first segmentation that yields a word
 * decides its consumed length.
 */
package app.ui

/** Candidates for the letters typed on the ABC, T9 and English boards. */
object CandidateBuilder {
    /**
     * English: the input as typed, then [words]. Pinyin (letters or T9 digits spelled by the
     * [segmentations]): the model's sentence and words for each whole segmentation, then words
     * for the leading syllables of the best one; longer matches first, then by [boost].
     */
    fun build(
        model: LayoutLoader?,
        scheme: InputScheme,
        input: String,
        segmentations: List<List<String>>,
        words: List<String> = emptyList(),
        boost: (String) -> Int = { 0 }
    ): List<BufferCandidate> {
        val found = LinkedHashMap<String, BufferCandidate>()
        if (scheme == InputScheme.EN) {
            // In English the typed string itself always comes first, and a word that differs from
            // it only in case is skipped rather than shown twice.
            found[input] = BufferCandidate(input.length, input)
            for (word in words) if (!word.equals(input, true)) found.putIfAbsent(word, BufferCandidate(input.length, word))
            return found.values.toList()
        }
        if (model == null) return emptyList()
        for ((index, seg) in segmentations.withIndex()) {
            if (seg.isEmpty()) continue
            // Only the first segmentation is also tried with shorter leading runs: a 3-syllable
            // first segmentation tries heads of 3, 2 and 1 syllables, while a later one tries only
            // its full 3.
            val shortest = if (index == 0) 1 else seg.size
            for (n in seg.size downTo shortest) {
                val head = seg.subList(0, n)
                val consumed = consumedBy(input, head)
                // The model's joined sentence is offered only for a whole segmentation, never for
                // a partial head.
                if (n == seg.size) model.join(head)?.let { found.putIfAbsent(it, BufferCandidate(consumed, it)) }
                val result = model.suggest(head)
                for (word in result.full + result.rare) found.putIfAbsent(word, BufferCandidate(consumed, word))
            }
        }
        // The sort is stable, so candidates with equal length and boost keep their discovery
        // order; a candidate covering 5 input characters always precedes one covering 3.
        return found.values.sortedWith(compareByDescending<BufferCandidate> { it.consumed }.thenByDescending { boost(it.text) })
    }

    /** Letter spellings of T9 [digits] that begin a syllable, the most frequent syllable's first. */
    fun t9Pinyin(table: CharTable, digits: String): List<String> {
        val best = HashMap<String, Int>()
        for ((syllable, freq) in table.syllableFreqs.value) {
            if (syllable.length < digits.length) continue
            val prefix = syllable.substring(0, digits.length)
            // Each letter becomes the digit of the T9 key whose letters contain it, and a letter
            // on no key stays as it is, so the spelled prefix can be compared with the digits
            // directly.
            val spelled = prefix.map { ch -> T9Layout.KEYS.firstOrNull { ch in it.second }?.first ?: ch }.joinToString("")
            // Several syllables can share a prefix; the prefix keeps the highest of their
            // frequencies, which decides its place in the result.
            if (spelled == digits) best.merge(prefix, freq) { a, b -> maxOf(a, b) }
        }
        return best.entries.sortedByDescending { it.value }.map { it.key }
    }

    /** How many characters of [input] (apostrophes included) spell [syllables]. */
    fun consumedBy(input: String, syllables: List<String>): Int {
        var letters = 0
        for (s in syllables) letters += s.length
        var i = 0
        var count = 0
        // Counts letters until it reaches the number the syllables hold, stepping over apostrophes
        // without counting them. For example, input "xi'an" with [xi] returns 2, and with [xi, an]
        // returns 5; a trailing apostrophe is not consumed.
        while (i < input.length && count < letters) {
            if (input[i] != '\'') count++
            i++
        }
        return i
    }
}
