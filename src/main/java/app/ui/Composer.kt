/*
 * Tracks one pinyin syllable as a small state machine. setInitial records an initial and opens its
 * finals unless chain mode is on, setFinal completes the syllable from the table, and stage tells
 * which step the fan should show. Every change sets dirty for the owner to consume, while clear
 * resets everything, dirty included. Picked hanzi are counted in the usage stats under an
 * "h:"-prefixed syllable key, and the same key ranks later hanzi candidates.
 */
package app.ui

import java.nio.ByteBuffer

/**
 * The syllable being typed on the fan: an initial (partial), then a final that completes the
 * syllable, whose hanzi are then offered.
 */
class Composer(val table: CharTable) {
    /**
     * Volatile because these fields can be replaced from a thread other than the one typing.
     */
    @Volatile var usage = UsageStats()
    @Volatile var dictionary: Dictionary? = null
    /** The pending initial ("" for a syllable without one), null when none is typed. */
    var partial: String? = null
    /** The complete syllable once a final is chosen. */
    var syllable: SyllableToken? = null
    /** Initials-only mode: a typed initial waits for the next one instead of opening its finals. */
    var chain = false
    /** The finals of the pending initial are open. */
    var finalsOpen = false
    /** Set by every change of the syllable; reset by the owner. */
    var dirty = false

    /** The initials offered on the fan; the syllables without one are reached from the hub. */
    val initials: List<String> get() = table.initials.filter { it.isNotEmpty() }

    fun activeUsage(): UsageStats = usage

    /**
     * A chosen syllable takes priority over everything else; an initial whose finals are closed,
     * as in chain mode, still reports INITIAL.
     */
    fun stage(): PinyinPart = when {
        syllable != null -> PinyinPart.HANZI
        partial != null && finalsOpen -> PinyinPart.FINAL
        else -> PinyinPart.INITIAL
    }

    fun setInitial(initial: String) {
        partial = initial
        syllable = null
        // In chain mode the initial is held with its finals closed, so the fan stays on the
        // initials for the next one.
        finalsOpen = !chain
        dirty = true
    }

    /** Completes the syllable of the pending initial with [fin]; unknown pairs are ignored. */
    fun setFinal(fin: String) {
        // The elvis return leaves syllable and dirty unchanged when no token of the pending
        // initial has this final; with no pending initial, the syllables of initial "" are
        // searched.
        syllable = finals().firstOrNull { it.finalPart == fin } ?: return
        dirty = true
    }

    /** The syllables of the pending initial, most frequent first. */
    fun finals(): List<SyllableToken> = table.syllablesFor(partial ?: "")

    fun currentSegment(): SyllableToken? = syllable

    /** The typed initial while no final is chosen. */
    fun pendingInitial(): String? = if (syllable == null) partial else null

    /** Takes the pending initial out of the composer, leaving it empty. */
    fun takeSyllable(): String? {
        val initial = pendingInitial()
        clear()
        // An empty initial counts as nothing, so the hub's choice yields null even though clear
        // still runs.
        return if (initial.isNullOrEmpty()) null else initial
    }

    /** The hanzi of the syllable, the ones picked before first. */
    fun hanziCandidates(): List<String> {
        val s = syllable ?: return emptyList()
        val key = "h:" + s.text
        // Picked counts rank first, and ties keep the table's order; a hanzi picked twice beats
        // the table's first hanzi if that one was never picked.
        return table.lookup(s.text)
            .sortedWith(compareByDescending<WordEntry> { usage.count(key, it.text) }.thenBy { it.rank })
            .map { it.text }
    }

    /** Learns the hanzi picked for the syllable and empties the composer. */
    fun commitHanzi(text: String) {
        val s = syllable
        if (s != null) activeUsage().record("h:" + s.text, text)
        clear()
    }

    /** Removes a typed initial while its finals are open; false for the hub's empty initial. */
    fun backspaceFinal(): Boolean {
        // A missing initial and the hub's "" initial are both refused, leaving the state
        // untouched.
        if (partial.isNullOrEmpty()) return false
        partial = null
        finalsOpen = false
        dirty = true
        return true
    }

    /** Removes the final, else the initial; false when there is nothing to remove. */
    fun backspace(): Boolean {
        if (syllable != null) {
            syllable = null
            // Dropping the final reopens the finals of the same initial, even in chain mode.
            finalsOpen = true
        } else if (partial != null) {
            partial = null
            finalsOpen = false
        } else {
            return false
        }
        dirty = true
        return true
    }

    fun clear() {
        partial = null
        syllable = null
        finalsOpen = false
        // Unlike the other changes, clearing also resets dirty.
        dirty = false
    }

    /** Loads the dictionary (assets/dict.bin on the class path) and builds the table's lazy maps. */
    fun warmUp() {
        if (dictionary == null) {
            // Loads only while no dictionary is set; if the resource is absent, the dictionary
            // stays null and the next call tries again.
            Composer::class.java.classLoader?.getResourceAsStream("assets/dict.bin")?.use {
                dictionary = BinaryDictionary(ByteBuffer.wrap(it.readBytes()))
            }
        }
        // Reading value forces the lazy frequency map to build now rather than on the first T9
        // lookup.
        table.syllableFreqs.value
    }
}
