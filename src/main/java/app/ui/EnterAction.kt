/*
 * Collects stateless rules the input method applies to the current editor and typed word. They
 * cover how Enter behaves, whether a field is a password and how its preview is masked, and which
 * hanzi to offer for a lone initial. They also cover how English suggestions are cased and when
 * backspace or a held segment is handled locally. Each method reads only its arguments, plus the
 * composer's chain flag, so they can be called in any order.
 */
package app.ui

import android.text.InputType
import android.view.inputmethod.EditorInfo

/** Decisions about the editor: its Enter action, masking, and a few backspace and suggestion rules. */
object EnterAction {
    /** The editor action Enter performs, or null when Enter inserts a newline. */
    fun resolve(imeOptions: Int, actionId: Int, hasLabel: Boolean): Int? {
        // The no-enter-action flag overrides everything, even a custom label; a field set to SEND
        // with that flag still gives null.
        if (imeOptions and EditorInfo.IME_FLAG_NO_ENTER_ACTION != 0) return null
        // A custom action id counts only when the field has a label; without one, the action bits
        // of imeOptions decide.
        if (hasLabel && actionId != 0) return actionId
        val action = imeOptions and EditorInfo.IME_MASK_ACTION
        // NONE and UNSPECIFIED both mean a newline; every other action value is returned as it is.
        return if (action == EditorInfo.IME_ACTION_NONE || action == EditorInfo.IME_ACTION_UNSPECIFIED) null else action
    }

    /** True for password fields: their text is masked and never learned from. */
    fun isPassword(inputType: Int): Boolean {
        // Variation bits mean different things in each input class, so the class is checked before
        // the variation is compared.
        val variation = inputType and InputType.TYPE_MASK_VARIATION
        return when (inputType and InputType.TYPE_MASK_CLASS) {
            InputType.TYPE_CLASS_TEXT -> variation == InputType.TYPE_TEXT_VARIATION_PASSWORD ||
                variation == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD ||
                variation == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD
            InputType.TYPE_CLASS_NUMBER -> variation == InputType.TYPE_NUMBER_VARIATION_PASSWORD
            else -> false
        }
    }

    /**
     * Masking keeps the length: one bullet per UTF-16 char, so "abc" becomes three bullets, and
     * null becomes "".
     */
    fun maskPreview(text: String?, masked: Boolean): String =
        if (text == null) "" else if (masked) "\u2022".repeat(text.length) else text

    /** Context words starting with a hanzi of [initial], then the most common hanzi of its syllables. */
    fun hanziForInitial(initial: String, table: CharTable, dict: Dictionary, context: List<String>): List<String> {
        // The LinkedHashSet keeps first-seen order and drops repeats, so a context word that is
        // also a table hanzi appears once, at its context position.
        val words = LinkedHashSet<String>()
        for (word in context) {
            // Only a word's first character is checked; empty words are skipped.
            val first = word.firstOrNull() ?: continue
            if (dict.initialsOf(first).contains(initial)) words.add(word)
        }
        val entries = ArrayList<WordEntry>()
        for (token in table.syllablesFor(initial)) entries.addAll(table.lookup(token.text))
        // Hanzi of all the initial's syllables are merged by weight. The first hanzi of a syllable
        // with frequency 900 (weight 900) outranks the second of one with 1500 (weight 750). The
        // cap of 40 stops only the table additions; context words are never cut.
        for (entry in entries.sortedByDescending { it.weight }) {
            if (words.size >= 40) break
            words.add(entry.text)
        }
        return words.toList()
    }

    /** Completions of [word] (in its case), then the likely letters after it. */
    fun englishSuggestions(word: String, next: List<String>, words: List<String>, shift: Int): List<KeyLabel> {
        val list = ArrayList<KeyLabel>()
        for (w in words) {
            // Shift 2 uppercases every completion, and shift 1 capitalizes only when nothing is
            // typed yet; otherwise the typed word's case is copied.
            val s = when {
                shift == 2 -> w.uppercase()
                word.isEmpty() && shift == 1 -> w.replaceFirstChar { it.uppercaseChar() }
                else -> matchCase(w, word)
            }
            list.add(KeyLabel(SuggestionItem(s), s, ""))
        }
        for (rest in next) {
            // Next-letter keys carry the typed word as their sub label, while completions carry
            // none.
            val s = if (shift == 2) rest.uppercase() else rest
            list.add(KeyLabel(TextItem(s), s, word))
        }
        return list
    }

    /** [text] in the case of [typed]: all capitals, a leading capital, or as it is. */
    fun matchCase(text: String, typed: CharSequence): String {
        // Only letters count, so "A1" has one letter and gives a leading capital, while "AB" gives
        // all capitals; for example, "hello" with typed "He" becomes "Hello".
        val letters = typed.filter { it.isLetter() }
        return when {
            letters.length > 1 && letters.all { it.isUpperCase() } -> text.uppercase()
            letters.firstOrNull()?.isUpperCase() == true -> text.replaceFirstChar { it.uppercaseChar() }
            else -> text
        }
    }

    /** Backspace reaches the editor only when the composer had nothing and no syllables are held. */
    fun shouldForwardDelete(consumed: Boolean, holding: Boolean): Boolean = !consumed && !holding

    /** In chain mode a held initial is deleted outright; anything else is reopened in the composer. */
    fun dropSegment(composer: Composer, @Suppress("UNUSED_PARAMETER") initial: String, finalPart: String): Boolean =
        composer.chain && finalPart.isEmpty()
}
