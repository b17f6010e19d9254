/*
 * Turns key presses from a fan or letter keyboard view into text committed through the host's
 * input connection, and keeps the suggestion strip, preedit, hub and key rings in step with that
 * state. accept() is the entry point: outside the fan scheme it first offers each key to
 * handleBoardKey, which edits buffer for the letter schemes; otherwise it drives the pinyin
 * composer, then calls refreshKeyboard to redraw the view from shared state. Pinyin input lives in
 * two places: composer holds the syllable being typed, and composition holds syllables already
 * moved out of it; commitPreedit and clearSegments empty them. Picks and typed keys are recorded
 * in the composer's usage counts under prefixed keys and read back later to rank suggestions.
 */
package app.ui

import android.os.Build
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import java.util.Locale
import kotlin.math.ceil
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

/**
 * Covers the casts of LayoutLoader contents to a snapshot list in changePanel and undoPanelChange,
 * and to a string map in refreshKeyboard; the element types are not checked when cast.
 */
@Suppress("UNCHECKED_CAST")
class CandidateController(val host: ImeHost) : ItemCallback {

    /**
     * Set to the current time just before each commit made in this class; nothing here reads it
     * back.
     */
    var lastCommitMillis = 0L
    /**
     * Its contents are read as a map from an initial to the label drawn on that initial's key.
     */
    lateinit var layout: LayoutLoader
    /**
     * Source of syllable frequencies, syllables per initial and the initial of a syllable.
     */
    lateinit var table: CharTable
    /**
     * Holds the syllable being typed, its stage, the dictionary and the usage counts used for
     * ranking.
     */
    lateinit var composer: Composer
    /** English word list used for completions on the token panel. */
    var wordIndex: PrefixIndex? = null
    /** Code table for the stroke (wubi) scheme. */
    @JvmField var codeTable: CodeTable? = null
    /** Segmentation forced by the caller; when null the best one is used. */
    var chosenSegmentation: List<String>? = null
    /**
     * When null, most methods return early, so key presses and redraws are dropped.
     */
    var keyboardView: Keyboard? = null
    /**
     * Change it through setChainEnabled so the composer and the view see the same value;
     * refreshKeyboard also copies it into the composer when they differ.
     */
    var chainPinyin = false
    /**
     * Called with the new chain value after changePanel or undoPanelChange flips chain mode.
     */
    var onChainChanged: ((Boolean) -> Unit)? = null
    /** Context suffix the current [wordList] was looked up with. */
    var contextSuffix: String? = null
    /**
     * Result of the last updateSuggestions, or null when that produced nothing. refreshKeyboard
     * puts it first while a held segment lacks a final, and picking a hanzi searches it for a
     * longer word.
     */
    var pendingSuggestions: List<KeyLabel>? = null
    /**
     * Identity key for modelCache; languageModel rebuilds the cache when the composer's dictionary
     * object changes.
     */
    var modelDictionary: Dictionary? = null
    var modelCache: LayoutLoader? = null
    /**
     * Letters or digits typed on the letter boards; refreshCandidates reads it, pickCandidate
     * deletes the consumed prefix, commitBuffer empties it.
     */
    val buffer = StringBuilder()
    /**
     * Each candidate carries how many buffer characters it consumes when picked.
     */
    var candidates: List<BufferCandidate> = emptyList()
    /**
     * Syllable segmentations of the buffer, best first; refreshLetterBoard uses the first unless
     * chosenSegmentation is set.
     */
    var pinyinCandidates: List<List<String>> = emptyList()
    /**
     * Fallback English suggestions when nothing else is offered on the English boards.
     */
    val commonWords = listOf(
        "the", "I", "to", "a", "and", "in", "is", "it", "you", "that",
        "of", "for", "on", "are", "was"
    )
    /** Undo stack of panel switches. */
    val panelHistory = LayoutLoader()
    /**
     * value 0 is lower case, 1 capitalises the next letter only, 2 keeps capitals; pending is set
     * by the Shift key so auto-capitalisation leaves value alone until the next commit clears it.
     */
    val shiftState = ShiftState()
    /**
     * accept clears it for most keys; refreshKeyboard and refreshLetterBoard refill it through
     * lookupWords when it is empty.
     */
    var wordList: List<String> = emptyList()
    /** Syllables moved out of the composer into the word being built. */
    var composition: List<Segment> = emptyList()
    /**
     * refreshKeyboard merges these four groups in the order primary, rare, fuzzy, shorter,
     * dropping repeated words.
     */
    var primarySuggestions: List<KeyLabel> = emptyList()
    var shorterSuggestions: List<KeyLabel> = emptyList()
    var rareSuggestions: List<KeyLabel> = emptyList()
    var fuzzyHints: List<KeyLabel> = emptyList()
    /**
     * Held pinyin followed by the syllable or initial being typed, rebuilt by refreshKeyboard and
     * emptied after each commit.
     */
    var preeditText: String = ""

    companion object {
        /**
         * Appended after the user's phrases in defaultSuggestions.
         */
        val DEFAULT_SUGGESTIONS: List<String> = listOf(
            "\u597d\u7684", "\u6536\u5230", "\u8c22\u8c22", "\uff0c",
            "\u3002", "\u6ca1\u95ee\u9898", "\uff01", "\uff1f", "\u9a6c\u4e0a\u6765",
            "\u5728\u5fd9\uff0c\u7a0d\u540e\u56de\u590d", "\u3001", "\u54c8\u54c8\u54c8", "\u8f9b\u82e6\u4e86",
            "\ud83d\ude00", "\ud83d\ude02", "\ud83d\ude4f", "\ud83d\udc4d", "\u2764\ufe0f", "\u5728\u54ea",
            "\u5728\u5417", "\uff1b", "\u665a\u5b89", "\u65e9\u5b89", "\uff1a", "\u751f\u65e5\u5feb\u4e50",
            "\ud83c\udf89", "\ud83d\ude2d", "\ud83e\udd14", "\ud83d\ude18", "\ud83d\udc4f"
        )

        /**
         * Switches panel while keeping the current chain mode.
         */
        fun applyPanel(s: CandidateController, panel: CandidateKind) {
            s.changePanel(panel, s.chainPinyin)
        }

        /** The user's common phrases, the fixed ones, and the emoji and symbols already used, ranked by use. */
        fun defaultSuggestions(controller: CandidateController): List<KeyLabel> {
            // Phrases come first, then used emoji, then used symbols, and the whole list is ranked
            // by the usage counts recorded for emoji ("e") and symbols ("s").
            val learner = controller.composer.usage
            // The phrases screen keeps them under "phrases"; until the user edits them, PhraseStore's.
            val stored = controller.keyboardView?.context?.getSharedPreferences("ime", 0)?.getString("phrases", null)
            // If the stored value is not a JSON array of strings, runCatching yields null and
            // PhraseStore's phrases are used instead.
            val mine = stored?.let { s -> runCatching { org.json.JSONArray(s).let { a -> List(a.length()) { a.getString(it) } } }.getOrNull() }
            val phrases = (mine ?: PhraseStore.phrases) + DEFAULT_SUGGESTIONS
            // An emoji is listed only after it has been committed at least once, since only then
            // is its "e" count above zero.
            val emojis = Keyboard.ALL_EMOJIS.value.filter { controller.composer.usage.count("e", it) > 0 }
            val withEmojis = phrases + emojis
            val symbols = Keyboard.PUNCTUATION.filter {
                !Keyboard.HIDDEN_PUNCTUATION.contains(it) && controller.composer.usage.count("s", it) > 0
            }
            val all = withEmojis + symbols
            // distinct keeps the first occurrence, and the stable sort keeps phrase order among
            // equal counts; phrases without counts score 0, so an emoji used 3 times sorts ahead
            // of every plain phrase.
            val ranked = all.distinct().sortedByDescending { learner.count("e", it) + learner.count("s", it) }
            return ranked.map { KeyLabel(SuggestionItem(it), it, "") }
        }

        /**
         * Keys missing from the map are skipped, so the result follows the argument order minus
         * absent keys.
         */
        fun pick(map: Map<String, KeyLabel>, vararg keys: String): List<KeyLabel> {
            val list = ArrayList<KeyLabel>()
            for (key in keys) {
                val label = map[key]
                if (label != null) list.add(label)
            }
            return list
        }

        fun toSuggestions(words: List<String>): List<KeyLabel> =
            words.map { KeyLabel(SuggestionItem(it), it, "") }

        /** Concatenates the lists, keeping the first label for each word. */
        fun mergeUnique(vararg lists: List<KeyLabel>): List<KeyLabel> {
            // Identity is the item's text for suggestions and hanzi and the label text otherwise,
            // so a hanzi and a suggestion with the same text count as one word.
            val seen = LinkedHashSet<String>()
            val list = ArrayList<KeyLabel>()
            for (part in lists) {
                for (label in part) {
                    val key = label.item
                    val word = when (key) {
                        is SuggestionItem -> key.text
                        is HanziText -> key.text
                        else -> label.text
                    }
                    if (seen.add(word)) list.add(label)
                }
            }
            return list
        }

        /**
         * Only used for log lines; an empty initial prints as "aoe".
         */
        fun describeKey(item: Item): String {
            return when (item) {
                is InitialLabel -> "init:${item.initial.ifEmpty { "aoe" }}"
                is FinalKey -> "final:${item.value}"
                is HanziText -> "hz:${item.text}"
                is SuggestionItem -> "sug:${item.text}"
                is PanelKey -> "panel:${item.panel}"
                is TextItem -> "txt:${item.text}"
                else -> item.javaClass.simpleName
            }
        }

        /** The run of letters and apostrophes right before the cursor. */
        fun currentWordBeforeCursor(ic: InputConnection?): String {
            // Looks back at most 32 characters; without a connection or text the result is "".
            val before = ic?.getTextBeforeCursor(32, 0) ?: return ""
            // Walks left over letters and apostrophes; for "see wor" it stops at the space and
            // returns "wor".
            var i = before.lastIndex
            while (i > -1) {
                val ch = before[i]
                if (Character.isLetter(ch) || ch == '\'') i-- else break
            }
            return before.subSequence(i + 1, before.length).toString()
        }

        /** Labels a fuzzy match with the readings of its fuzzy characters. */
        fun fuzzyLabel(match: FuzzyHit): KeyLabel {
            // Per-character readings are shown only when there is one syllable per character.
            // Example: word "ab", syllables ["x","y"], marks {1} gives "ab(y)"; otherwise the
            // whole pinyin follows the word in parentheses.
            val word = match.text
            val text = if (match.marks.isNotEmpty() && match.syllables.size == word.length) {
                val parts = ArrayList<String>(word.length)
                var i = 0
                while (i < word.length) {
                    val ch = word[i]
                    parts.add(if (match.marks.contains(i)) "$ch(${match.syllables[i]})" else ch.toString())
                    i++
                }
                parts.joinToString("")
            } else {
                "$word(${match.pinyin})"
            }
            return KeyLabel(SuggestionItem(word), text, "")
        }

        /** Tries every combination of the per-slot options and keeps the best score per word. */
        fun collectWords(
            options: ArrayList<List<String>>,
            dict: Dictionary,
            best: HashMap<String, Float>,
            index: Int,
            path: ArrayList<String>
        ) {
            // At a leaf the path holds one option per slot; it is joined with spaces and looked
            // up, and only words with one character per slot are kept, each at its highest score.
            // Leaves visited equal the product of the option counts.
            if (index == options.size) {
                val key = path.joinToString(" ")
                val words = dict.syllables(key)
                val scores = dict.scores(key)
                for (i in words.indices) {
                    if (words[i].length == options.size) {
                        val prev = best[words[i]]
                        if (prev == null || scores[i] > prev) best[words[i]] = scores[i]
                    }
                }
                return
            }
            for (option in options[index]) {
                path.add(option)
                collectWords(options, dict, best, index + 1, path)
                // Backtracking lets one path list serve the whole depth-first walk.
                path.removeAt(path.lastIndex)
            }
        }
    }

    fun suggestWithSyllable(): List<KeyLabel> {
        // Returns nothing until the composer holds a full syllable.
        val syllable = composer.syllable ?: return emptyList()
        val text = syllable.text
        // With a bare initial held, dictionary words are enumerated over every spelling each
        // initial could have; otherwise the language model suggests directly.
        if (composition.any { it.finalPart.isEmpty() }) {
            val dict = composer.dictionary
            val list: List<KeyLabel>
            if (dict == null) {
                list = emptyList()
            } else {
                val bare = composition.count { it.finalPart.isEmpty() }
                // Caps the combinations near 800: one bare slot allows 800 spellings, two allow
                // ceil(28.3) = 29 each (841 in all), three allow 10, and from five on the floor of
                // 4 applies.
                val perSlot = max(4, ceil(800.0.pow(1.0 / bare)).toInt())
                val options = ArrayList<List<String>>(composition.size)
                for (seg in composition) {
                    // Segments with a final contribute only their own pinyin.
                    options.add(if (seg.finalPart.isNotEmpty()) listOf(seg.pinyin) else suggestPinyinWords(seg.initial).take(perSlot))
                }
                // The syllable being typed becomes the last slot, so matches cover the held
                // segments plus it.
                val all = ArrayList(options + listOf(listOf(text)))
                val best = HashMap<String, Float>()
                collectWords(all, dict, best, 0, ArrayList())
                // Highest-scoring 24 words, in score order.
                list = best.entries.sortedByDescending { it.value }.take(24).map { KeyLabel(SuggestionItem(it.key), it.key, "") }
            }
            primarySuggestions = list
            shorterSuggestions = emptyList()
            rareSuggestions = emptyList()
            fuzzyHints = emptyList()
            return list
        }
        // Every held segment has a final here, so the model gets the full pinyin sequence.
        val pinyins = composition.map { it.pinyin } + text
        val model = languageModel() ?: return emptyList()
        val result = model.suggest(pinyins)
        fuzzyHints = fuzzyHintsFor(pinyins)
        primarySuggestions = toSuggestions(result.full + result.longer)
        shorterSuggestions = toSuggestions(result.shorter)
        rareSuggestions = toSuggestions(result.rare)
        // Shorter matches are kept in shorterSuggestions rather than returned; refreshKeyboard
        // adds them after the fuzzy hints.
        return primarySuggestions + rareSuggestions
    }

    fun contextSuggestions(): List<KeyLabel> {
        val seen = wordList.toSet()
        val words = wordList.map { KeyLabel(SuggestionItem(it), it, "") }
        // Defaults already offered as context words are left out.
        val rest = defaultSuggestions(this).filter { !seen.contains(it.text) }
        return words + rest
    }

    fun initialHanzi(initial: String): List<KeyLabel> {
        val dict = composer.dictionary ?: return emptyList()
        return EnterAction.hanziForInitial(initial, table, dict, wordList).map { KeyLabel(HanziText(it), it, "") }
    }

    fun predictedForInitial(): List<String> {
        // Without an initial being typed, or without a dictionary, the context words are returned
        // unchanged.
        val partial = composer.partial ?: return wordList
        val dict = composer.dictionary ?: return wordList
        return EnterAction.hanziForInitial(partial, table, dict, wordList)
    }

    /** Board state dump for the debug log. */
    fun debugState(): String {
        // Safe to call before setup, since accept logs it from its finally block.
        if (!::composer.isInitialized) return "(no composer)"
        val v = keyboardView
        val stage = composer.stage()
        val c = composer
        val syl = c.syllable
        // The composer spells ü as 'v'; the dump shows it as ü.
        val pre = if (syl != null) syl.text.replace('v', '\u00fc') else c.partial ?: ""
        val comp = composition.joinToString(",") { it.pinyin }
        val hub = v?.hubText
        val sug = v?.suggestions?.take(6)?.joinToString(",") { it.text } ?: ""
        return "page=$stage pre='$pre' held=[$comp] hub='$hub' sug=[$sug]"
    }

    fun changePanel(panel: CandidateKind, chain: Boolean) {
        val v = keyboardView ?: return
        // The language is chosen by CandidateKind ordinal. Ordinal 0 forces "zh", 3 forces "en" and
        // the others keep the view's language, so reordering the enum changes this.
        val invLang = when (panel.ordinal) {
            0 -> "zh"
            3 -> "en"
            else -> v.lang
        }
        // The snapshot captures the state before any change so undoPanelChange can restore it.
        val previousPanel = v.panel
        val previousChain = chainPinyin
        val previousLang = v.lang
        val snap = PanelSnapshot(previousPanel, previousChain, previousLang, v.fanPage)
        // A switch that changes nothing records no history and commits nothing.
        if (previousPanel == panel && previousChain == chain && previousLang == invLang) return
        (panelHistory.contents as ArrayList<PanelSnapshot>).add(snap)
        // Composing text is committed as hanzi except in two cases: going to TOKEN while composing
        // on the pinyin panel, where isComposingOrCommitPinyin has already committed the raw
        // pinyin letters, and staying on PINYIN with no full syllable typed, where the partial
        // input is kept across a chain toggle.
        if ((panel != CandidateKind.TOKEN || !isComposingOrCommitPinyin()) &&
            (panel != CandidateKind.PINYIN || v.panel != panel || composer.syllable != null)
        ) {
            commitPreedit()
        }
        keyboardView?.let { view ->
            if (chainPinyin != chain) {
                // Chain mode is applied before the language and panel change so refreshKeyboard
                // sees the new mode.
                setChainEnabled(chain)
                onChainChanged?.invoke(chainPinyin)
            }
            if (view.lang != invLang) view.switchLang(invLang)
            view.panel = panel
            refreshKeyboard()
            // The page resets to 0 after the redraw.
            view.fanPage = 0
            view.invalidate()
        }
    }

    fun appendCommitted(text: String) {
        // If the connection already ends with the committed text it is not added twice. Example:
        // "xyz" before and "ab" committed gives "xyzab", whose last 3 characters "zab" are looked
        // up.
        val before = host.inputConnection?.getTextBeforeCursor(6, 0)?.toString() ?: ""
        lookupWords((if (!before.endsWith(text)) before + text else before).takeLast(3))
    }

    /** Words following the longest (at most 3 characters) suffix of [context] that has any,
     *  reordered by what was picked after that suffix before. */
    fun lookupWords(context: String) {
        val dict = composer.dictionary
        // Tries suffixes of length 3, 2, then 1 and stops at the first that has matches.
        var length = min(context.length, 3)
        var matches: List<String> = emptyList()
        var suffix: String
        while (true) {
            if (length <= 0) {
                suffix = ""
                break
            }
            suffix = context.takeLast(length)
            val hits: Iterable<String> = dict?.lookup(suffix) ?: emptyList()
            // Single characters are always kept; longer hits only when the dictionary contains
            // them as words.
            matches = hits.filter { it.length == 1 || (dict != null && dict.contains(it)) }
            if (matches.isNotEmpty()) break
            length--
        }
        // Stays null when no suffix matched; picking a suggestion records a "p:" count only when
        // this is set.
        contextSuffix = if (suffix.isNotEmpty()) suffix else null
        var result: List<String> = emptyList()
        if (suffix.isNotEmpty()) {
            // Counts recorded under "p:" + suffix move past picks forward; ties keep dictionary
            // order. Example: matches [A, B, C] with counts {C: 2} become [C, A, B].
            val counts = composer.usage.map["p:$suffix"]
            result = if (counts == null) {
                matches
            } else {
                matches.withIndex()
                    .sortedWith(compareByDescending<IndexedValue<String>> { counts[it.value] ?: 0 }.thenBy { it.index })
                    .map { it.value }
            }
        }
        wordList = result
    }

    /** How many leading syllables of [parts] the picked word covers, or null when it doesn't fit. */
    fun matchLength(parts: List<String>, word: String): Int? {
        val n = word.length
        // Only a proper prefix counts: a word as long as all parts returns null, and the caller
        // then commits it in place of everything typed.
        if (n > 0 && n < parts.size) {
            // Example: parts [ni, hao, ma] and a 2-character word look up "ni hao"; a dictionary
            // hit returns 2.
            val head = parts.take(n)
            val joined = head.joinToString(" ")
            composer.dictionary?.let { d ->
                for (candidate in d.syllables(joined)) {
                    if (candidate == word) return n
                }
            }
            val model = languageModel() ?: return null
            // Without a dictionary hit, the word is accepted if it is the model's joined reading
            // of the head or among its hints for that head.
            if (model.join(head) != word) {
                val hints = model.hints(head, 4, 1).map { it.first }
                if (!hints.contains(word)) return null
            }
            return n
        }
        return null
    }

    /** Restores the panel, chain mode, language and page saved by the last panel switch. */
    fun undoPanelChange() {
        val history = panelHistory.contents as ArrayList<PanelSnapshot>
        // An empty history leaves everything as is.
        val prev = (if (history.isEmpty()) null else history.removeAt(history.lastIndex)) ?: return
        // Unlike changePanel there is no exception for staying on PINYIN, and restoring a state
        // does not push a new snapshot.
        if (prev.panel != CandidateKind.TOKEN || !isComposingOrCommitPinyin()) commitPreedit()
        keyboardView?.let { v ->
            if (chainPinyin != prev.chain) {
                setChainEnabled(prev.chain)
                onChainChanged?.invoke(chainPinyin)
            }
            if (v.lang != prev.lang) v.switchLang(prev.lang)
            v.panel = prev.panel
            refreshKeyboard()
            // The saved page is restored after the redraw so refreshKeyboard cannot overwrite it.
            v.fanPage = prev.fanPage
            v.invalidate()
        }
    }

    /** Rebuilds the candidates for the letters typed on the non-pinyin boards. */
    fun refreshCandidates() {
        val v = keyboardView ?: return
        val c = buffer.toString()
        var extra: List<BufferCandidate> = emptyList()
        // An empty buffer also forgets the segmentation and any chosen one.
        if (c.isEmpty()) {
            candidates = emptyList()
            pinyinCandidates = emptyList()
            chosenSegmentation = null
            return
        }
        var result: List<BufferCandidate>
        // Ordinals 1 and 2 share the syllable segmentation below, 3 completes English words, 4
        // searches the code table; other schemes leave candidates untouched.
        when (v.inputScheme.ordinal) {
            1, 2 -> {
                val lower = c.lowercase(Locale.ROOT)
                val freqs = table.syllableFreqs.value
                val t9 = v.inputScheme == InputScheme.T9
                // T9 keeps a wider beam because one digit key can stand for many spellings.
                val beam = if (v.inputScheme == InputScheme.T9) 12 else 3
                // T9 groups syllables by their digit spelling, the other schemes by the spelling itself.
                val keyOf: (String) -> String = if (t9) {
                    { syllable -> syllable.map { ch -> T9Layout.KEYS.firstOrNull { ch in it.second }?.first ?: ch }.joinToString("") }
                } else {
                    { syllable -> syllable }
                }
                // Groups syllables by key; outside T9 each group holds exactly one syllable, under
                // T9 all spellings sharing a digit string.
                val byKey = HashMap<String, MutableList<Pair<String, Double>>>()
                for ((syllable, freq) in freqs) {
                    byKey.getOrPut(keyOf(syllable)) { ArrayList() }.add(Pair(syllable, freq.toDouble()))
                }
                // Apostrophes split the input; each part is segmented on its own and the results
                // are joined.
                val parts = lower.split('\'')
                var total = 0.0
                // total is the frequency sum plus one per syllable, so ln((f + 1) / total) is
                // always below 0 and never ln(0).
                for (freq in freqs.values) total = freq.toDouble() + total
                total += freqs.size
                var segs: List<List<String>> = listOf(emptyList())
                for (part in parts) {
                    if (part.isEmpty()) continue
                    // lattice[i]: best spellings covering the first i characters
                    val lattice = Array(part.length + 1) { ArrayList<Pair<List<String>, Double>>() }
                    // Every path starts from the empty prefix at position 0.
                    lattice[0].add(Pair(emptyList(), 0.0))
                    for (i in 0 until part.length) {
                        // Positions no key sequence reaches are skipped.
                        if (lattice[i].isEmpty()) continue
                        for ((key, entries) in byKey) {
                            // Each key that matches at i extends every path at i, scored by the
                            // most frequent syllable in its group.
                            if (part.startsWith(key, i)) {
                                val best = entries.maxOf { it.second }
                                val logp = ln((best + 1.0) / total)
                                for ((path, score) in lattice[i]) {
                                    lattice[key.length + i].add(Pair(path + key, score + logp))
                                }
                            }
                        }
                        // Keys are never empty, so after position i is processed no later step
                        // adds to i + 1; it can be sorted and cut to beam * 4.
                        val next = lattice[i + 1]
                        if (next.size > 1) next.sortByDescending { it.second }
                        val cap = beam * 4
                        if (lattice[i + 1].size > cap) {
                            val trimmed = lattice[i + 1]
                            trimmed.subList(cap, trimmed.size).clear()
                        }
                    }
                    // Only full coverings of the part are taken first.
                    var best = lattice[part.length].sortedByDescending { it.second }.take(beam)
                    // If the part cannot be covered, the furthest reached position is used and the
                    // trailing letters stay unsegmented; if none is reached the part adds nothing.
                    if (best.isEmpty()) {
                        val reached = (part.length - 1 downTo 1).firstOrNull { lattice[it].isNotEmpty() } ?: 0
                        if (reached == 0) continue
                        best = lattice[reached].sortedByDescending { it.second }.take(beam)
                    }
                    // Turns key paths into concrete syllables: each key may expand to several
                    // spellings, and after each key only the best beam * 4 prefixes are kept.
                    val expanded = ArrayList<Pair<List<String>, Double>>()
                    for ((keys, _) in best) {
                        var acc: List<Pair<List<String>, Double>> = listOf(Pair(emptyList(), 0.0))
                        for (key in keys) {
                            val options = byKey[key]!!.sortedByDescending { it.second }
                            val grown = ArrayList<Pair<List<String>, Double>>(acc.size * options.size)
                            for ((prefix, score) in acc) {
                                for ((syllable, freq) in options) {
                                    grown.add(Pair(prefix + syllable, ln((freq + 1.0) / total) + score))
                                }
                            }
                            acc = grown.sortedByDescending { it.second }.take(beam * 4)
                        }
                        expanded.addAll(acc)
                    }
                    // Keeps 48 segmentations for T9 and 3 otherwise.
                    val keep = if (t9) beam * 4 else beam
                    val seen = HashSet<List<String>>()
                    val unique = ArrayList<Pair<List<String>, Double>>()
                    // Different key paths can spell the same syllables; only the highest score of
                    // each is kept.
                    for (entry in expanded.sortedByDescending { it.second }) {
                        if (seen.add(entry.first)) unique.add(entry)
                    }
                    if (unique.isEmpty()) {
                        val fallback = ArrayList<List<String>>()
                        for (seg in segs) {
                            val keys = best.first().first
                            val spelled = keys.map { byKey[it]!!.first().first }
                            fallback.add(seg + spelled)
                        }
                        segs = fallback
                    } else {
                        // Each earlier segmentation is combined with this part's best ones and the
                        // total is cut to keep. Example with keep 3: earlier [s1, s2, s3] and
                        // unique [u1, u2, u3, ...] leave s1+u1, s1+u2, s1+u3.
                        val combined = ArrayList<List<String>>()
                        for (seg in segs) {
                            combined.addAll(unique.take(keep).map { seg + it.first })
                        }
                        segs = combined.take(keep)
                    }
                }
                pinyinCandidates = segs
                // A fresh segmentation drops any one chosen before.
                chosenSegmentation = null
                // boost feeds "qp" counts, recorded whenever a candidate or suggestion is picked.
                result = CandidateBuilder.build(
                    languageModel(), v.inputScheme, lower, pinyinCandidates,
                    boost = { composer.usage.count("qp", it) }
                )
                when (v.inputScheme.ordinal) {
                    1 -> {
                        val dict = composer.dictionary
                        if (dict != null) {
                            val first = pinyinCandidates.firstOrNull() ?: emptyList()
                            // Counts the letters the best segmentation covers and finds where they
                            // end in the input, skipping apostrophes. Example: "ni'hao" with first
                            // [ni] covers 2, i ends at 2, and the rest is "hao".
                            var used = 0
                            for (syllable in first) used += syllable.length
                            var i = 0
                            var count = 0
                            while (i < lower.length && count < used) {
                                if (lower[i] != '\'') count++
                                i++
                            }
                            val rest = lower.substring(i).replace("'", "")
                            if (rest.isNotEmpty()) {
                                // split the untyped tail into initials (zh/ch/sh count as one)
                                val initials = ArrayList<String>()
                                // Reads the rest as initials: zh, ch or sh as one piece, otherwise
                                // one letter; it stops at the first piece that starts no syllable.
                                // Example: "shm" gives sh, m.
                                var p = 0
                                while (p < rest.length) {
                                    val end = p + 2
                                    var piece = rest.substring(p, min(end, rest.length))
                                    if (piece.length == 2 && (piece == "zh" || piece == "ch" || piece == "sh")) {
                                        p = end
                                    } else {
                                        val next = p + 1
                                        piece = rest.substring(p, next)
                                        p = next
                                    }
                                    if (table.syllablesFor(piece).isEmpty()) break
                                    initials.add(piece)
                                }
                                val firstInitials = ArrayList<String>()
                                for (syllable in first) {
                                    val initial = table.initialOf(syllable)
                                    if (initial != null) firstInitials.add(initial)
                                }
                                val words = LinkedHashSet<String>()
                                // With nothing segmented and one lone initial, the initial's hanzi
                                // list is offered.
                                if (firstInitials.isEmpty() && initials.size == 1) {
                                    words.addAll(EnterAction.hanziForInitial(initials[0], table, dict, wordList))
                                }
                                if (initials.isNotEmpty()) {
                                    // Words matching every initial, then predictions that extend
                                    // the segmented syllables with the last typed initial.
                                    words.addAll(dict.byInitials((firstInitials + initials).joinToString(" ")))
                                    words.addAll(dict.predict((first + initials.last()).joinToString(" "), 12, true))
                                } else if (firstInitials.isNotEmpty()) {
                                    words.addAll(dict.byInitials(firstInitials.joinToString(" ")))
                                }
                                // These extra words consume the whole buffer when picked.
                                extra = words.map { BufferCandidate(lower.length, it) }
                            }
                        }
                        val seen = HashSet<String>()
                        // Built candidates come first here; extras only add words not already
                        // present.
                        result = (result + extra).filter { seen.add(it.text) }
                    }
                    2 -> {
                        val dict = composer.dictionary
                        val t = table
                        val first = pinyinCandidates.firstOrNull() ?: emptyList()
                        if (dict != null) {
                            var used = 0
                            for (syllable in first) used += syllable.length
                            var i = 0
                            var count = 0
                            while (i < lower.length && count < used) {
                                if (lower[i] != '\'') count++
                                i++
                            }
                            val rest = lower.substring(i).replace("'", "")
                            if (rest.isNotEmpty()) {
                                // Spells the remaining digits as possible pinyin for the T9
                                // scheme.
                                val spellings = CandidateBuilder.t9Pinyin(t, rest)
                                if (spellings.isNotEmpty()) {
                                    val head = first.joinToString(" ")
                                    val words = LinkedHashSet<String>()
                                    // Up to 3 words per spelling, then predictions that continue
                                    // the segmented syllables with each spelling.
                                    for (spelling in spellings) words.addAll(dict.syllables(spelling).take(3))
                                    for (spelling in spellings) {
                                        val query = if (head.isNotEmpty()) "$head $spelling" else spelling
                                        words.addAll(dict.predict(query, 4, true))
                                    }
                                    extra = words.map { BufferCandidate(lower.length, it) }
                                }
                            }
                        }
                        val seen = HashSet<String>()
                        // Unlike the ordinal-1 branch, T9 extras go before the built candidates.
                        result = (extra + result).filter { seen.add(it.text) }
                    }
                }
            }
            3 -> {
                val index = wordIndex
                // Completion is looked up in lower case while build still receives the buffer as
                // typed.
                val words = if (index != null) PrefixIndex.complete(index, c.lowercase(Locale.ROOT)) else null
                result = CandidateBuilder.build(null, InputScheme.EN, c, emptyList(), words ?: emptyList())
            }
            4 -> {
                val codeTable = this.codeTable
                if (codeTable != null && c.isNotEmpty()) {
                    val found = LinkedHashMap<String, BufferCandidate>()
                    val codes = codeTable.codes
                    // binary search for the first code not below the input
                    var lo = 0
                    var hi = codes.size
                    while (lo < hi) {
                        val mid = (lo + hi) ushr 1
                        // Lower-bound search, so codes must be sorted ascending. Example: codes
                        // [a, ab, b] and input "ab" leave lo at 1.
                        if (codes[mid] < c) lo = mid + 1 else hi = mid
                    }
                    val words = codeTable.words
                    var i = lo
                    // Exact code matches come first and consume just the typed length.
                    while (i < codes.size && codes[i] == c) {
                        for (word in words[i]) found.putIfAbsent(word, BufferCandidate(c.length, word))
                        i++
                    }
                    var j = lo
                    // Then words under any code starting with the input, up to 40 in all; these
                    // consume the full code length, which pickCandidate caps at the buffer length.
                    while (j < codes.size && found.size < 40) {
                        if (codes[j].startsWith(c)) {
                            val entries = words[j]
                            var k = 0
                            while (k < entries.size && found.size < 40) {
                                val word = entries[k]
                                found.putIfAbsent(word, BufferCandidate(codes[j].length, word))
                                k++
                            }
                        }
                        j++
                    }
                    extra = found.values.toList()
                }
                // The stroke scheme bypasses CandidateBuilder and returns with its own list.
                candidates = extra
                return
            }
            else -> return
        }
        candidates = result
    }

    fun updateSuggestions() {
        var list: List<KeyLabel>? = null
        // With nothing held, no list is built, so the checks at the end clear every suggestion
        // group.
        if (composition.isNotEmpty()) {
            when (composer.stage()) {
                // A full syllable is being typed after held segments.
                PinyinPart.HANZI -> list = suggestWithSyllable()
                else -> {
                    val partial = composer.partial
                    if (partial != null) {
                        // A held bare initial leaves no full pinyin for the model, so dictionary
                        // lookups by initials are used, capped at 12 words.
                        if (composition.any { it.finalPart.isEmpty() }) {
                            val dict = composer.dictionary
                            val found: List<KeyLabel>
                            if (dict != null && composition.isNotEmpty()) {
                                val set = LinkedHashSet<String>()
                                if (composition.all { it.finalPart.isNotEmpty() }) {
                                    set.addAll(dict.predict(compositionKey() + " " + partial, 12, true))
                                }
                                // Example: held initials b and d with partial "h" give the query
                                // "b d h".
                                val byInitials = dict.byInitials(composition.joinToString(" ") { it.initial } + " " + partial)
                                for (word in byInitials) {
                                    set.add(word)
                                    if (set.size >= 12) break
                                }
                                // Also offers two-part words: a first character of the last held
                                // segment's hanzi, followed by a dictionary continuation whose
                                // first character can start with the partial initial.
                                val lastChars = ArrayList<Char>()
                                for (label in composition.last().hanzi) {
                                    val ch = label.text.firstOrNull()
                                    if (ch != null) lastChars.add(ch)
                                }
                                for (ch in lastChars.take(12)) {
                                    for (tail in dict.continuations(ch)) {
                                        if (tail.isEmpty() || !dict.initialsOf(tail[0]).contains(partial)) continue
                                        set.add("$ch$tail")
                                        if (set.size >= 12) break
                                    }
                                    if (set.size >= 12) break
                                }
                                found = set.map { KeyLabel(SuggestionItem(it), it, "") }
                            } else {
                                found = emptyList()
                            }
                            primarySuggestions = found
                            shorterSuggestions = emptyList()
                            rareSuggestions = emptyList()
                            fuzzyHints = emptyList()
                            list = found
                        } else {
                            val pinyins = composition.map { it.pinyin }
                            val model = languageModel()
                            if (model == null) {
                                list = emptyList()
                            } else {
                                // Full syllables the partial can begin, ordered by how often their
                                // initial was pending when a word was picked ("i" counts).
                                val finals = suggestPinyinWords(partial).sortedByDescending { composer.usage.count("i", table.initialOf(it) ?: "") }
                                val predicted: List<String>
                                if (pinyins.isNotEmpty()) {
                                    // Hints must be longer than the held segments so they also
                                    // cover the syllable being typed.
                                    val minLength = pinyins.size + 1
                                    val scored = ArrayList<Pair<String, Float>>()
                                    for (syllable in finals) {
                                        for (hint in model.hints(pinyins + syllable, 3, 4)) {
                                            val word = hint.first
                                            val score = hint.second
                                            if (word.length >= minLength) scored.add(Pair(word, score))
                                        }
                                    }
                                    if (scored.size > 1) scored.sortByDescending { it.second }
                                    val set = LinkedHashSet<String>()
                                    for ((word, _) in scored) {
                                        set.add(word)
                                        // Up to 8 distinct words, highest score first.
                                        if (set.size >= 8) break
                                    }
                                    predicted = set.toList()
                                } else {
                                    predicted = emptyList()
                                }
                                val merged = predicted.toMutableList()
                                when (partial) {
                                    "ch", "sh", "zh" -> {
                                        // Example: held initials b and d with partial "zh" give
                                        // the query "b d z h"; its first word is put at the front.
                                        val query = composition.joinToString(" ") { it.initial } + " " + partial.take(1) + " h"
                                        val found = (composer.dictionary?.byInitials(query) ?: emptyArray()).take(1)
                                        for (word in found.reversed()) {
                                            if (!merged.contains(word)) merged.add(0, word)
                                        }
                                    }
                                }
                                // The model sees only the held syllables here, not the partial
                                // initial.
                                val result = model.suggest(pinyins)
                                val primary = result.full.filter { !merged.contains(it) }
                                val all = merged + primary
                                val extended = result.longer.filter { !merged.contains(it) }
                                val shorter = result.shorter
                                val rare = result.rare
                                val hintModel = languageModel()
                                val hints: List<KeyLabel>
                                if (hintModel == null) {
                                    hints = emptyList()
                                } else {
                                    // Fuzzy matches for the first 4 candidate finals, keeping the
                                    // best score per word and the top 8.
                                    val best = LinkedHashMap<String, FuzzyHit>()
                                    for (syllable in finals.take(4)) {
                                        for (match in hintModel.fuzzy(pinyins + syllable, 4)) {
                                            val prev = best[match.text]
                                            if (prev != null && !(match.score > prev.score)) continue
                                            best[match.text] = match
                                        }
                                    }
                                    hints = best.values.sortedByDescending { it.score }.take(8).map { fuzzyLabel(it) }
                                }
                                fuzzyHints = hints
                                primarySuggestions = toSuggestions(all + extended)
                                shorterSuggestions = toSuggestions(shorter)
                                rareSuggestions = toSuggestions(rare)
                                list = primarySuggestions + rareSuggestions
                            }
                        }
                    }
                }
            }
        }
        // An empty result is stored as null, and the groups are cleared so stale suggestions
        // cannot resurface.
        if (list == null || list.isEmpty()) list = null
        pendingSuggestions = list
        if (list == null) {
            primarySuggestions = emptyList()
            shorterSuggestions = emptyList()
            rareSuggestions = emptyList()
            fuzzyHints = emptyList()
        }
    }

    fun refreshKeyboard() {
        val v = keyboardView ?: return
        // Outside the fan scheme, a scheme's main panel (TOKEN for English, PINYIN otherwise) is
        // drawn from the typed buffer by refreshLetterBoard.
        if (isLetterBoard()) {
            refreshLetterBoard(v)
            return
        }
        val ic = host.inputConnection
        val ei = host.editorInfo
        val a = EnterAction.resolve(ei?.imeOptions ?: 0, ei?.actionId ?: 0, !ei?.actionLabel.isNullOrEmpty())
        // The view is told only whether the editor's action is Send.
        v.enterSends = a != null && a == EditorInfo.IME_ACTION_SEND
        val shift = shiftState
        if (v.panel == CandidateKind.TOKEN) {
            // auto-capitalise at the start of the field or after a sentence end
            val before = ic?.getTextBeforeCursor(8, 0)?.toString() ?: ""
            val trimmed = before.trimEnd { it != '\n' && it.isWhitespace() }
            var i = trimmed.lastIndex
            while (i > -1) {
                val ch = trimmed[i]
                if (Character.isLetter(ch) || ch == '\'') i-- else break
            }
            val word = trimmed.substring(i + 1)
            if (word.isEmpty()) {
                val caps = if (trimmed.isEmpty() || ".!?\n".contains(trimmed.last())) 1 else 0
                // A Shift pressed by hand is not overridden.
                if (!shift.pending) shift.value = caps
            }
        }
        val held = composition.joinToString("") { it.pinyin }
        val c = composer
        val syl = c.syllable
        // The composer spells ü as 'v'; the preview shows ü.
        val pre = if (syl != null) syl.text.replace('v', '\u00fc') else c.partial ?: ""
        preeditText = held + pre
        // Context words are refilled from the last 3 characters whenever accept has cleared them.
        if (wordList.isEmpty()) {
            lookupWords(ic?.getTextBeforeCursor(3, 0)?.toString() ?: "")
        }
        // Mirrors setChainEnabled when the composer's chain flag has drifted from chainPinyin.
        if (::composer.isInitialized && composer.chain != chainPinyin) {
            val target = composer
            val chain = chainPinyin
            // When the chain setting flips, dirty is reset, and finalsOpen is on only while an
            // initial is pending outside chain mode.
            if (target.chain != chain) target.dirty = false
            target.chain = chain
            target.finalsOpen = target.partial != null && !chain
        }
        // Password fields get a masked preedit.
        val masked = ei != null && EnterAction.isPassword(ei.inputType)
        v.preedit = EnterAction.maskPreview(preeditText, masked)
        v.preeditSyllable = EnterAction.maskPreview(preeditText, masked)
        updateEditorPreview()
        v.capsMode = if (v.panel == CandidateKind.TOKEN) shift.value else 0
        v.chainPinyin = chainPinyin
        // Per-panel view fields are reset first and then filled for the current panel below.
        v.candidates = emptyList()
        v.finalGroups = null
        v.extRing = emptyList()
        v.innerRadial = v.panel == CandidateKind.PINYIN
        v.fanPaged = v.panel == CandidateKind.SYMBOLS || v.panel == CandidateKind.PUNCT || v.panel == CandidateKind.EMOJI
        // Hub choice: a back key on PUNCT and EMOJI; "." on SYMBOLS and TOKEN; on PINYIN an
        // initials hub in the final stage, a finals hub when an initial is pending, otherwise an
        // empty-initial key; SPACE on other panels.
        if (v.panel != CandidateKind.PUNCT && v.panel != CandidateKind.EMOJI) {
            if (v.panel == CandidateKind.SYMBOLS) {
                v.hubKey = TextItem(".")
                v.hubText = "."
            } else if (v.panel != CandidateKind.TOKEN) {
                if (v.panel == CandidateKind.PINYIN && composer.stage() == PinyinPart.FINAL) {
                    v.hubKey = ControlKey.INITIALS_HUB
                    v.hubText = "\u58f0\u6bcd"
                } else if (v.panel == CandidateKind.PINYIN && composer.partial != null) {
                    v.hubKey = ControlKey.FINALS_HUB
                    v.hubText = "\u97f5\u6bcd"
                } else if (v.panel != CandidateKind.PINYIN) {
                    v.hubKey = ControlKey.SPACE
                    v.hubText = ""
                } else {
                    v.hubKey = InitialLabel("")
                    v.hubText = "\u97f5\u6bcd"
                }
            } else {
                v.hubKey = TextItem(".")
                v.hubText = "."
            }
        } else {
            v.hubKey = HubBackKey
            v.hubText = ""
        }
        v.pageRings = null
        val keys: List<KeyLabel>
        if (v.panel == CandidateKind.SYMBOLS) {
            // The ten digits are split into rings of 4, 3 and 3, each drawn in reverse order.
            keys = listOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "0").map { KeyLabel(TextItem(it), it, "") }
            v.gridKeys = keys
            v.pageRings = listOf(
                keys.subList(0, 4).asReversed(), keys.subList(4, 7).asReversed(),
                keys.subList(7, 10).asReversed()
            )
        } else if (v.panel == CandidateKind.PUNCT) {
            val symbols = Keyboard.PUNCTUATION.filter { !Keyboard.HIDDEN_PUNCTUATION.contains(it) }
            keys = symbols.map { KeyLabel(TextItem(it), it, "") }
            v.gridKeys = keys
        } else if (v.panel == CandidateKind.TOKEN) {
            val upper = shift.value > 0
            // Letters split into rings of 7, 7, 6, 3 and 3, all 26, each drawn in reverse order.
            keys = ('a'..'z').map { ch ->
                var s = ch.toString()
                if (upper) s = s.uppercase()
                KeyLabel(TextItem(s), s, "")
            }
            v.gridKeys = keys
            v.pageRings = listOf(
                keys.subList(0, 7).asReversed(), keys.subList(7, 14).asReversed(),
                keys.subList(14, 20).asReversed(), keys.subList(20, 23).asReversed(),
                keys.subList(23, 26).asReversed()
            )
        } else if (v.panel == CandidateKind.EMOJI) {
            keys = Keyboard.EMOJIS.map { KeyLabel(TextItem(it), it, "") }
            v.gridKeys = keys
        } else if (composer.stage() == PinyinPart.FINAL) {
            // Final keys for the pending initial, labelled by the composer.
            val finalKeys = composer.finals().map { KeyLabel(FinalKey(it.finalPart), it.label(), "") }
            // on the fan layout the most common final after this initial sits on the hub
            val hubFinal: String? = if (!v.fanCircle) null else when (composer.partial) {
                "b", "m", "p" -> "u"
                "y" -> "ve"
                "c", "g", "h", "k", "r", "s", "t", "z", "ch", "sh", "zh" -> "uo"
                else -> null
            }
            // The hub final is taken off the rings so it is not shown twice.
            keys = if (hubFinal == null) finalKeys else finalKeys.filter { (it.item as FinalKey).value != hubFinal }
            if (hubFinal != null) {
                v.hubKey = FinalKey(hubFinal)
                v.hubText = finalKeys.first { (it.item as FinalKey).value == hubFinal }.text
            }
            v.gridKeys = keys
            // Finals are grouped by first letter with ü filed under v, in the order a e i o u v; a
            // letter outside that string would sort before a.
            val groups = LinkedHashMap<Char, MutableList<KeyLabel>>()
            for (label in keys) {
                var first = label.text.first()
                if (first == '\u00fc') first = 'v'
                groups.getOrPut(first) { ArrayList() }.add(label)
            }
            v.finalGroups = groups.entries.sortedBy { "aeiouv".indexOf(it.key) }.map { it.value }
            v.finalsOnePerRing = false
            v.finalsVowelOrder = "aeiouv"
            // Ring sizes depend on the pending initial, with a fallback for initials not listed.
            v.finalsCounts = when (composer.partial) {
                null, "" -> intArrayOf(5, 4, 3)
                "b", "c", "s", "z" -> intArrayOf(6, 5, 3, 2)
                "d" -> intArrayOf(5, 4, 3, 2, 5, 5)
                "f" -> intArrayOf(4, 3, 2, 2)
                "g", "h", "k", "m", "ch", "sh" -> intArrayOf(7, 5, 4, 2)
                "j", "q", "x", "r" -> intArrayOf(5, 4, 3, 2)
                "l", "n" -> intArrayOf(5, 4, 3, 2, 5, 4, 3, 1)
                "p" -> intArrayOf(6, 5, 4, 2)
                "t", "zh" -> intArrayOf(7, 6, 4, 2)
                "w" -> intArrayOf(4, 3, 2, 1)
                "y" -> intArrayOf(5, 5, 3, 2)
                else -> intArrayOf(5, 4, 3, 2, 1)
            }
        } else {
            // Initials are sorted and labelled from the layout map, or with the initial itself
            // when it has no entry.
            keys = composer.initials.sorted().map { initial ->
                val label = (layout.contents as Map<String, String>)[initial]
                KeyLabel(InitialLabel(initial), label ?: initial, "")
            }
            v.gridKeys = keys
            val byInitial = keys.associateBy { (it.item as InitialLabel).initial }
            // Four rings by letter range; initials the composer does not offer are dropped by
            // pick.
            v.finalGroups = listOf(
                pick(byInitial, "b", "c", "ch", "d", "f", "g", "h", "j"),
                pick(byInitial, "k", "l", "m", "n", "p", "q", "r"),
                pick(byInitial, "s", "sh", "t", "w", "x"),
                pick(byInitial, "y", "z", "zh")
            )
        }
        v.pageKeys = keys
        val suggestions: List<KeyLabel>
        if (v.panel == CandidateKind.TOKEN) {
            val word = currentWordBeforeCursor(ic)
            val letterNext: List<String>
            if (v.panel == CandidateKind.TOKEN && word.isNotEmpty()) {
                val index = wordIndex
                var next: List<String>? = null
                if (index != null) {
                    // likely next letters (1-3) after the typed prefix, weighted by word frequency
                    val lower = word.lowercase(Locale.ROOT)
                    val totals = HashMap<String, Double>()
                    // For every word starting with the typed prefix, adds the word's frequency to
                    // each continuation of 1 to 3 letters. Example: prefix "th" with they (3) and
                    // them (2) gives "ey" 3 and "em" 2.
                    for (pos in index.range(lower)) {
                        val entry = index.words[pos]
                        val rest = entry.drop(lower.length)
                        if (rest.isNotEmpty()) {
                            val freq = index.freqs[entry] ?: 0.0
                            val longest = min(3, rest.length)
                            for (n in 1..longest) {
                                totals.merge(rest.substring(0, n), freq) { x, y -> x + y }
                            }
                        }
                    }
                    // Single-letter continuations are dropped; the 12 heaviest remain.
                    next = totals.entries.filter { it.key.length >= 2 }
                        .sortedByDescending { it.value }
                        .map { it.key }
                        .take(12)
                }
                val lastChar = if (word.isEmpty()) null else word[word.length - 1]
                // Reranked by "et:" counts for the last typed letter, recorded when letters are
                // committed on TOKEN.
                letterNext = composer.usage.rank("et:" + (lastChar?.lowercaseChar() ?: ' '), next ?: emptyList()) { it }
            } else {
                letterNext = emptyList()
            }
            val index = wordIndex
            val words = if (index != null) {
                val completions = PrefixIndex.complete(index, word.lowercase(Locale.ROOT))
                val first = word.firstOrNull()
                // Completions are reranked by "ew:" counts for the word's first letter, recorded
                // when an English suggestion is picked.
                composer.usage.rank("ew:" + (first?.lowercaseChar() ?: ' '), completions) { it }
            } else {
                null
            }
            suggestions = EnterAction.englishSuggestions(word, letterNext, words ?: emptyList(), shift.value)
        } else if (composer.stage() == PinyinPart.HANZI) {
            val current = composer.syllable
            // A lone syllable shows its first 8 hanzi, then longer words, fuzzy hints and the
            // remaining hanzi.
            if (composition.isEmpty()) {
                val hanzi = composer.hanziCandidates().map { KeyLabel(HanziText(it), it, "") }
                val words: List<KeyLabel> = if (current == null) {
                    emptyList()
                } else {
                    val extended = languageModel()?.suggest(listOf(current.text))?.longer ?: emptyList()
                    extended.map { KeyLabel(SuggestionItem(it), it, "") }
                }
                val hints = if (current == null) emptyList() else fuzzyHintsFor(listOf(current.text))
                suggestions = mergeUnique(hanzi.take(8), words, hints, hanzi.drop(8))
            } else {
                // With held segments, the groups from updateSuggestions come first, then each
                // segment's hanzi and the current syllable's.
                val rest = ArrayList<KeyLabel>()
                for (seg in composition.drop(1)) rest.addAll(seg.hanzi)
                val hanzi = composer.hanziCandidates().map { KeyLabel(HanziText(it), it, "") }
                suggestions = mergeUnique(
                    primarySuggestions, rareSuggestions, fuzzyHints, shorterSuggestions,
                    composition.first().hanzi, rest, hanzi
                )
            }
        } else if (composition.isNotEmpty()) {
            // A bare initial is held: pending suggestions, dictionary words, the bare segments'
            // hanzi and at most 6 hanzi from segments with finals; no duplicates are removed here.
            if (composition.any { it.finalPart.isEmpty() }) {
                val bare = ArrayList<KeyLabel>()
                for (seg in composition.filter { it.finalPart.isEmpty() }) bare.addAll(seg.hanzi)
                val full = ArrayList<KeyLabel>()
                for (seg in composition.filter { it.finalPart.isNotEmpty() }) full.addAll(seg.hanzi)
                suggestions = (pendingSuggestions ?: emptyList()) + wordSuggestions() + bare + full.take(6)
            } else {
                val rest = ArrayList<KeyLabel>()
                for (seg in composition.drop(1)) rest.addAll(seg.hanzi)
                suggestions = mergeUnique(
                    primarySuggestions, rareSuggestions, fuzzyHints, shorterSuggestions,
                    composition.first().hanzi, rest
                )
            }
        } else if (composer.partial != null) {
            // Only an initial is typed: its predicted characters.
            suggestions = predictedForInitial().map { KeyLabel(SuggestionItem(it), it, "") }
        } else {
            // Nothing is being composed, so held state is cleared before context words are shown.
            clearSegments()
            suggestions = contextSuggestions()
        }
        v.suggestions = suggestions
        // Only applies while no full syllable is typed.
        if (v.panel == CandidateKind.PINYIN && composer.syllable == null) {
            // offer the retroflex initial first when only z/c/s is typed
            val promoted = when (composer.partial) {
                "c" -> "ch"
                "s" -> "sh"
                "z" -> "zh"
                else -> null
            }
            // The retroflex initial is put at the front and any equal key already present is
            // removed.
            if (promoted != null) {
                val key = InitialLabel(promoted)
                val head = listOf(KeyLabel(key, promoted, ""))
                v.suggestions = head + v.suggestions.filter { it.item != key }
            }
        }
        // Empty strips fall back to defaults on PINYIN and common words on TOKEN.
        if (v.suggestions.isEmpty() && v.panel == CandidateKind.PINYIN) {
            v.suggestions = defaultSuggestions(this)
        }
        if (v.suggestions.isEmpty() && v.panel == CandidateKind.TOKEN) {
            val word = currentWordBeforeCursor(ic)
            v.suggestions = EnterAction.englishSuggestions(word, emptyList(), commonWords, shift.value)
        }
        v.invalidate()
    }

    /** Redraws the letter boards (ABC, T9, English, stroke) from the typed buffer. */
    fun refreshLetterBoard(v: Keyboard) {
        // Candidates are rebuilt first so the preedit and the strip use the current buffer.
        refreshCandidates()
        val ic = host.inputConnection
        val ei = host.editorInfo
        val a = EnterAction.resolve(ei?.imeOptions ?: 0, ei?.actionId ?: 0, !ei?.actionLabel.isNullOrEmpty())
        v.enterSends = a != null && a == EditorInfo.IME_ACTION_SEND
        val masked = ei != null && EnterAction.isPassword(ei.inputType)
        var pre = buffer.toString()
        if (pre.isEmpty()) {
            pre = ""
        } else {
            val view = keyboardView
            if (view != null && (view.inputScheme == InputScheme.ABC || view.inputScheme == InputScheme.T9)) {
                // A chosen segmentation takes precedence over the best one.
                val seg = chosenSegmentation ?: pinyinCandidates.firstOrNull()
                if (seg != null) {
                    // No segmentation was found; T9 then shows the first spelling of the digits.
                    if (seg.isEmpty()) {
                        if (view.inputScheme == InputScheme.T9) {
                            val spelled = CandidateBuilder.t9Pinyin(table, pre.replace("'", "")).firstOrNull()
                            if (spelled != null) pre = spelled
                        }
                    } else {
                        // show the segmented part with apostrophes, then what is left of the input
                        var used = 0
                        for (syllable in seg) used += syllable.length
                        var i = 0
                        var count = 0
                        while (i < pre.length && count < used) {
                            if (pre[i] != '\'') count++
                            i++
                        }
                        if (view.inputScheme == InputScheme.T9) {
                            // T9 leftovers are digits, so they are spelled as pinyin when
                            // possible.
                            val rest = pre.substring(i).replace("'", "")
                            pre = if (rest.isEmpty()) {
                                seg.joinToString("'")
                            } else {
                                val spelled = CandidateBuilder.t9Pinyin(table, rest).firstOrNull()
                                seg.joinToString("'") + "'" + (spelled ?: rest)
                            }
                        } else {
                            pre = seg.joinToString("'") + pre.substring(i)
                        }
                    }
                }
            }
        }
        v.preedit = EnterAction.maskPreview(pre, masked)
        v.preeditSyllable = v.preedit
        updateEditorPreview()
        val shift = shiftState
        // Only the ABC and English boards show case.
        v.capsMode = if (v.inputScheme != InputScheme.ABC && v.inputScheme != InputScheme.EN) 0 else shift.value
        v.candidates = emptyList()
        // English auto-capitalisation runs only before any letter is typed, with the same rule as
        // refreshKeyboard.
        if (v.inputScheme == InputScheme.EN && buffer.isEmpty()) {
            val before = ic?.getTextBeforeCursor(8, 0)?.toString() ?: ""
            val trimmed = before.trimEnd { it != '\n' && it.isWhitespace() }
            val caps = if (trimmed.isEmpty() || ".!?\n".contains(trimmed.last())) 1 else 0
            if (!shift.pending) shift.value = caps
            v.capsMode = shift.value
        }
        if (v.inputScheme == InputScheme.T9) {
            val keys = T9Layout.KEYS.map { (digit, letters) -> KeyLabel(T9Key(digit), letters, digit.toString()) }
            v.finalGroups = null
            // Three rings of three digit keys.
            v.pageRings = listOf(
                keys.subList(0, 3).asReversed(), keys.subList(3, 6).asReversed(),
                keys.subList(6, 9).asReversed()
            )
            v.pageKeys = keys
            v.gridKeys = keys
            v.hubKey = null
            v.hubText = ""
        } else if (v.inputScheme == InputScheme.EN) {
            val upper = shift.value > 0
            val keys = ('a'..'z').map { ch ->
                KeyLabel(LetterKey(ch), if (upper) ch.toString().uppercase() else ch.toString(), "")
            }
            v.finalGroups = null
            v.pageRings = listOf(
                keys.subList(0, 7).asReversed(), keys.subList(7, 14).asReversed(),
                keys.subList(14, 20).asReversed(), keys.subList(20, 23).asReversed(),
                keys.subList(23, 26).asReversed()
            )
            v.pageKeys = keys
            v.gridKeys = keys
            // The apostrophe on the English hub is the only TextItem handleBoardKey accepts.
            v.hubKey = TextItem("'")
            v.hubText = "'"
        } else {
            // 'z' sits on the hub, so the rings hold a..y
            val upper = shift.value > 0
            val keys = ('a'..'y').map { ch ->
                var s = ch.toString()
                if (upper) s = s.uppercase()
                KeyLabel(LetterKey(ch), s, "")
            }
            v.finalGroups = null
            // a to y split into rings of 7, 7, 6, 3 and 2.
            v.pageRings = listOf(
                keys.subList(0, 7).asReversed(), keys.subList(7, 14).asReversed(),
                keys.subList(14, 20).asReversed(), keys.subList(20, 23).asReversed(),
                keys.subList(23, 25).asReversed()
            )
            v.pageKeys = keys
            v.gridKeys = keys
            v.hubKey = LetterKey('z')
            v.hubText = if (shift.value > 0) "Z" else "z"
        }
        v.extRing = emptyList()
        v.innerRadial = false
        v.fanPaged = false
        v.suggestions = candidates.map { candidate ->
            val s = if (v.inputScheme == InputScheme.EN) {
                // Caps lock uppercases the candidate; otherwise its case follows what was typed.
                if (shift.value == 2) candidate.text.uppercase() else EnterAction.matchCase(candidate.text, buffer)
            } else {
                candidate.text
            }
            KeyLabel(SuggestionItem(s), s, "")
        }
        // With nothing typed, English shows common words and the other schemes context words plus
        // defaults.
        if (v.suggestions.isEmpty() && buffer.isEmpty()) {
            val list = if (v.inputScheme == InputScheme.EN) {
                EnterAction.englishSuggestions("", emptyList(), commonWords, shift.value)
            } else {
                lookupWords(ic?.getTextBeforeCursor(3, 0)?.toString() ?: "")
                contextSuggestions()
            }
            v.suggestions = list
        }
        v.invalidate()
    }

    /** Moves the last composed syllable back into the composer once it is idle. */
    fun reopenLastSegment() {
        val c = composer
        // Only when the composer is idle, so typing in progress is not overwritten.
        if (c.syllable == null && c.partial == null) {
            val last = composition.lastOrNull() ?: return
            composition = composition.dropLast(1)
            // The initial is set before the final so the composer can take the final.
            composer.setInitial(last.initial)
            val fin = last.finalPart
            if (fin.isNotEmpty()) composer.setFinal(fin)
        }
    }

    /** Runs the editor's action; falls back to a plain Enter key when it isn't handled. */
    fun performEnterAction() {
        val ic = host.inputConnection ?: return
        val ei = host.editorInfo
        val action = EnterAction.resolve(ei?.imeOptions ?: 0, ei?.actionId ?: 0, !ei?.actionLabel.isNullOrEmpty())
        // Enter is sent when there is no action or the editor does not handle it.
        val handled = action != null && ic.performEditorAction(action)
        UsageLog.log("send: action=$action handled=$handled")
        if (!handled) host.sendKeyTap(KeyEvent.KEYCODE_ENTER)
    }

    fun setChainEnabled(e: Boolean) {
        chainPinyin = e
        if (::composer.isInitialized) {
            val c = composer
            // dirty is reset only when the chain flag actually changes.
            if (c.chain != e) c.dirty = false
            c.chain = e
            // Finals stay open only while an initial is pending outside chain mode.
            c.finalsOpen = c.partial != null && !e
        }
        keyboardView?.chainPinyin = e
    }

    fun updateEditorPreview() {
        val v = keyboardView ?: return
        val ic = host.inputConnection
        val ei = host.editorInfo
        val masked = ei != null && EnterAction.isPassword(ei.inputType)
        var preview = ""
        var text: String? = null
        if (ic != null) {
            // The surrounding-text path is used only on API level 31 (S) and above; a failure or
            // null result falls back to reading before, selection and after.
            val surrounding = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                runCatching { SurroundingTexts.of(ic)?.text?.toString() }.getOrNull()
            } else {
                null
            }
            if (surrounding == null) {
                // At most 256 characters on each side; whatever parts are available are
                // concatenated.
                val before = ic.getTextBeforeCursor(256, 0)?.toString()
                val after = ic.getTextAfterCursor(256, 0)?.toString()
                val selected = ic.getSelectedText(0)?.toString()
                if (before != null || selected != null || after != null) {
                    text = (before ?: "") + (selected ?: "") + (after ?: "")
                }
            } else {
                text = surrounding
            }
        }
        // Without a connection the preview stays empty.
        if (ic != null) preview = EnterAction.maskPreview(text, masked)
        // The view is redrawn only when the preview text changes.
        if (v.editorPreview != preview) {
            v.editorPreview = preview
            v.invalidate()
        }
        v.hasEditorText = preview.isNotEmpty()
    }

    override fun accept(item: Item) {
        val v = keyboardView ?: return
        // The finally block logs the key and resulting state even on early returns.
        try {
            val ic = host.inputConnection ?: return
            val ei = host.editorInfo
            // no learning in password fields or when the editor asks for it
            composer.activeUsage().enable(
                !(ei != null && (EnterAction.isPassword(ei.inputType) || (ei.imeOptions and EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING) != 0))
            )
            // These keys leave context words alone; every other key clears them so the next redraw
            // looks them up again.
            if (item != ControlKey.SWITCH_IME && item != HubBackKey && item != ControlKey.HOLD &&
                item != ControlKey.RELEASE && item != ControlKey.MENU && item != ControlKey.LAYOUT &&
                item != ControlKey.HIDE && item != ControlKey.HAND
            ) {
                wordList = emptyList()
            }
            // Outside the fan scheme the letter boards get the key first; a claimed key only needs
            // a redraw.
            if (v.inputScheme != InputScheme.FAN && handleBoardKey(item, ic)) {
                refreshKeyboard()
                return
            }
            val shift = shiftState
            when {
                item is InitialLabel -> {
                    // A full syllable is typed: it moves into the held segments together with its
                    // hanzi before the new initial starts.
                    if (composer.stage() == PinyinPart.HANZI) {
                        val seg = composer.currentSegment()
                        val hanzi = composer.hanziCandidates()
                        if (seg != null) {
                            composition = composition + Segment(seg.text, seg.initial, seg.finalPart, hanzi.map { KeyLabel(HanziText(it), it) })
                        }
                    } else if (chainPinyin && composer.stage() == PinyinPart.INITIAL && composer.pendingInitial() != null) {
                        val initial = composer.pendingInitial()!!
                        composition = composition + Segment(initial, initial, "", initialHanzi(initial))
                    }
                    val wasFinal = composer.stage() == PinyinPart.FINAL
                    composer.setInitial(item.initial)
                    // The empty-initial hub key, or a new initial chained after a final, opens the
                    // finals straight away.
                    if (item.initial.isEmpty() || wasFinal && chainPinyin) {
                        val c = composer
                        if (c.partial != null) {
                            c.syllable = null
                            c.finalsOpen = true
                            c.dirty = false
                        }
                    }
                    updateSuggestions()
                }
                item is FinalKey -> {
                    // Ignored while a segment is already current in the composer.
                    if (composer.currentSegment() == null) {
                        composer.setFinal(item.value)
                        if (composer.stage() == PinyinPart.HANZI && composition.isNotEmpty()) {
                            // Suggestions for the held segments plus the new syllable are computed
                            // now.
                            pendingSuggestions = suggestWithSyllable()
                        }
                    }
                }
                item is HanziText -> {
                    composer.activeUsage().record("qp", item.text)
                    // The hanzi came from a held segment's list.
                    val index = composition.indexOfFirst { seg -> seg.hanzi.any { it.text == item.text } }
                    if (index >= 0) {
                        // commit the composed word up to the segment the hanzi was picked from
                        val end = index + 1
                        val prefix = composition.take(end)
                        val pinyinKey = prefix.joinToString(" ") { it.pinyin }
                        // The committed word is taken from the dictionary for the covered pinyin,
                        // then by initials with the right length, then built from each earlier
                        // segment's first hanzi (or its pinyin) plus the picked one.
                        var word: String? = composer.dictionary?.syllables(pinyinKey)?.firstOrNull { it.endsWith(item.text) }
                        if (word == null) {
                            word = composer.dictionary
                                ?.byInitials(prefix.joinToString(" ") { it.initial })
                                ?.firstOrNull { it.length == prefix.size && it.endsWith(item.text) }
                            if (word == null) {
                                word = prefix.dropLast(1).joinToString("") { it.hanzi.firstOrNull()?.text ?: it.pinyin } + item.text
                            }
                        }
                        composer.activeUsage().record("h:$pinyinKey", word)
                        // Segments after the pick stay held.
                        composition = composition.drop(end)
                        updateSuggestions()
                        lastCommitMillis = System.currentTimeMillis()
                        ic.commitText(word, 1)
                        preeditText = ""
                    } else {
                        // The hanzi belongs to the syllable being typed; held segments are
                        // committed first as one word.
                        if (composition.isNotEmpty()) {
                            // A pending suggestion longer than the held segments and ending in the
                            // picked hanzi gives the held part, minus its last character.
                            val picked = pendingSuggestions
                                ?.firstOrNull { it.text.length > composition.size && it.text.endsWith(item.text) }
                                ?.text
                            val committed = picked?.dropLast(1)
                                ?: composition.joinToString("") { it.hanzi.firstOrNull()?.text ?: it.pinyin }
                            // Only as many characters as there are held segments are recorded.
                            composer.activeUsage().record("h:" + compositionKey(), committed.take(composition.size))
                            clearSegments()
                            lastCommitMillis = System.currentTimeMillis()
                            ic.commitText(committed, 1)
                            preeditText = ""
                            composer.commitHanzi(item.text)
                        } else {
                            composer.commitHanzi(item.text)
                        }
                        // The picked hanzi follows, and commitText updates the context words.
                        commitText(item.text)
                    }
                }
                item is SuggestionItem -> {
                    composer.activeUsage().record("qp", item.text)
                    if (v.panel == CandidateKind.TOKEN) {
                        // The English word before the cursor is replaced by the suggestion and a
                        // trailing space.
                        val word = currentWordBeforeCursor(ic)
                        if (word.isNotEmpty()) ic.deleteSurroundingText(word.length, 0)
                        val first = word.firstOrNull()
                        composer.activeUsage().record("ew:" + (first?.lowercaseChar() ?: ' '), item.text.lowercase(Locale.ROOT))
                        lastCommitMillis = System.currentTimeMillis()
                        ic.commitText(item.text + " ", 1)
                        shift.pending = false
                    } else {
                        val pinyins = composition.map { it.pinyin }
                        val tail: List<String> = if (composer.stage() == PinyinPart.HANZI) {
                            val text = composer.currentSegment()?.text
                            if (text != null) listOf(text) else emptyList()
                        } else {
                            emptyList()
                        }
                        // The held pinyin plus the syllable being typed, if any.
                        val parts = pinyins + tail
                        val matched = matchLength(parts, item.text)
                        // The word covers everything, or matchLength could not place it.
                        if (matched == null) {
                            if (isComposing()) {
                                composer.activeUsage().record("h:" + parts.joinToString(" "), item.text)
                                clearSegments()
                                val initial = composer.pendingInitial()
                                // The pending initial's "i" count orders finals in
                                // updateSuggestions.
                                if (initial != null) composer.activeUsage().record("i", initial)
                                composer.clear()
                                commitText(item.text)
                            } else {
                                val context = contextSuffix
                                // Not composing, so this was a context word; its pick reorders
                                // lookupWords next time.
                                if (context != null) composer.activeUsage().record("p:$context", item.text)
                                composer.clear()
                                commitText(item.text)
                            }
                        } else {
                            // Example: held [a, b, c] and a word covering a and b commits it and
                            // leaves [c] held.
                            composer.activeUsage().record("h:" + parts.take(matched).joinToString(" "), item.text)
                            val size = composition.size
                            composition = composition.drop(min(matched, size))
                            if (matched > size) composer.clear()
                            updateSuggestions()
                            lastCommitMillis = System.currentTimeMillis()
                            ic.commitText(item.text, 1)
                            preeditText = ""
                        }
                    }
                }
                item == ControlKey.HOLD || item == ControlKey.RELEASE -> {}
                item == HubBackKey -> v.closeFan()
                item is NullKey -> {}
                item is TextItem -> {
                    if (v.panel == CandidateKind.TOKEN) {
                        val text = item.text
                        // Learns letter order: "et:" + previous letter counts the whole text,
                        // "el:" chains each letter. Example: "th" after "a" records et:a th, el:a
                        // t, el:t h.
                        if (text.all { Character.isLetter(it) }) {
                            // learn which letters follow which
                            var prev = ' '
                            val before = ic.getTextBeforeCursor(1, 0)
                            if (before != null) {
                                val ch = before.firstOrNull()
                                if (ch != null) prev = ch.lowercaseChar()
                            }
                            composer.activeUsage().record("et:$prev", text.lowercase(Locale.ROOT))
                            for (ch in text) {
                                composer.activeUsage().record("el:$prev", ch.toString().lowercase(Locale.ROOT))
                                prev = ch.lowercaseChar()
                            }
                        }
                    }
                    // Composing text is committed before the key's text so it lands first.
                    commitPreedit()
                    // These counts rank punctuation and emoji in defaultSuggestions.
                    if (Keyboard.PUNCTUATION.contains(item.text)) composer.activeUsage().record("s", item.text)
                    if (Keyboard.EMOJIS.contains(item.text)) composer.activeUsage().record("e", item.text)
                    lastCommitMillis = System.currentTimeMillis()
                    ic.commitText(item.text, 1)
                    // A one-letter shift ends after any text key; a locked shift stays.
                    if (shift.value == 1) shift.value = 0
                    shift.pending = false
                }
                item is ReplaceKey -> {
                    commitPreedit()
                    if (item.deleteCount > 0) ic.deleteSurroundingText(item.deleteCount, 0)
                    commitText(item.text)
                }
                // Goes to PINYIN when the view is not in Chinese, otherwise to TOKEN.
                item == ControlKey.LANG -> applyPanel(this, if (!v.langZh) CandidateKind.PINYIN else CandidateKind.TOKEN)
                item == ShiftKey -> {
                    shift.value = when (shift.value) {
                        0 -> 1
                        1 -> 2
                        else -> 0
                    }
                    // Marks a manual shift so auto-capitalisation leaves it until the next commit.
                    shift.pending = true
                }
                item == ControlKey.INITIALS_HUB -> {
                    // The taken syllable becomes a bare segment with its initial's hanzi.
                    val syllable = composer.takeSyllable()
                    if (syllable != null) {
                        composition = composition + Segment(syllable, syllable, "", initialHanzi(syllable))
                    }
                    updateSuggestions()
                }
                item == ControlKey.FINALS_HUB -> {
                    // The current syllable is held with its hanzi, and the composer is restarted
                    // with an empty initial so finals can be chosen next.
                    val seg = composer.currentSegment()
                    if (seg != null) {
                        val hanzi = composer.hanziCandidates()
                        composition = composition + Segment(seg.text, seg.initial, seg.finalPart, hanzi.map { KeyLabel(HanziText(it), it) })
                        composer.clear()
                        composer.setInitial("")
                    }
                    val c = composer
                    if (c.partial != null) {
                        c.syllable = null
                        c.finalsOpen = true
                        c.dirty = false
                    }
                    updateSuggestions()
                }
                item == ControlKey.SPACE -> {
                    // When composing, space commits the preedit and updates context words from it;
                    // otherwise it types a space.
                    if (isComposing()) {
                        val committed = commitPreedit()
                        if (committed != null) appendCommitted(committed)
                    } else {
                        lastCommitMillis = System.currentTimeMillis()
                        ic.commitText(" ", 1)
                    }
                }
                item == ControlKey.ENTER || item == ControlKey.SEND -> {
                    if (isComposing()) {
                        // commit the raw pinyin as typed
                        lastCommitMillis = System.currentTimeMillis()
                        val held = composition.joinToString("") { it.pinyin }
                        val c = composer
                        val current = c.syllable?.text ?: c.partial ?: ""
                        ic.commitText(held + current, 1)
                        composer.clear()
                        clearSegments()
                        preeditText = ""
                    } else {
                        performEnterAction()
                    }
                }
                item == BackspaceKey -> {
                    // In the final stage backspace first edits the final; a handled edit redraws
                    // and returns.
                    if (composer.stage() == PinyinPart.FINAL && composer.backspaceFinal()) {
                        updateSuggestions()
                        refreshKeyboard()
                        return
                    }
                    val consumed = composer.backspace()
                    // EnterAction decides whether a delete reaches the editor, from what the
                    // composer consumed and whether segments are held.
                    if (EnterAction.shouldForwardDelete(consumed, composition.isNotEmpty())) host.sendKeyTap(KeyEvent.KEYCODE_DEL)
                    val last = composition.lastOrNull()
                    // When the composer consumed nothing, the last held segment may be dropped.
                    if (!consumed && last != null && EnterAction.dropSegment(composer, last.initial, last.finalPart)) {
                        composition = composition.dropLast(1)
                    }
                    // Makes the new last segment editable again if the composer is idle.
                    reopenLastSegment()
                    updateSuggestions()
                }
                item is ChainKey -> changePanel(CandidateKind.PINYIN, item.chain)
                item == ControlKey.CHAIN -> {
                    val view = keyboardView
                    // The English and stroke letter boards have no chain mode, so they just
                    // redraw; on PINYIN chain mode flips; elsewhere PINYIN is opened in the
                    // current mode.
                    if (view != null && isLetterBoard() &&
                        (view.inputScheme == InputScheme.EN || view.inputScheme == InputScheme.WUBI)
                    ) {
                        refreshKeyboard()
                    } else if (view != null && view.panel == CandidateKind.PINYIN) {
                        changePanel(CandidateKind.PINYIN, !chainPinyin)
                    } else {
                        changePanel(CandidateKind.PINYIN, chainPinyin)
                    }
                }
                item is PanelKey -> applyPanel(this, item.panel)
                item == ControlKey.UNDO -> undoPanelChange()
                item == ControlKey.HIDE -> {
                    // The activity ends, so no redraw follows.
                    host.finishActivity()
                    return
                }
                item == ControlKey.PASTE -> {
                    commitPreedit()
                    val clip = host.clipboardText
                    // Uses the host's clipboard text, falling back to the editor's paste action.
                    if (!clip.isNullOrEmpty()) {
                        lastCommitMillis = System.currentTimeMillis()
                        ic.commitText(clip, 1)
                    } else {
                        ic.performContextMenuAction(android.R.id.paste)
                    }
                }
                // These keys change nothing and skip the redraw.
                item == ControlKey.BLANK || item == ControlKey.PREV_PAGE || item == ControlKey.NEXT_PAGE -> return
                item is LayoutOption -> {
                    setInputScheme(item.scheme)
                    return
                }
                item is LetterKey || item is T9Key -> {
                    // Letter and digit keys reach here only when no letter board claimed them;
                    // they are only logged.
                    UsageLog.log("letter miss: ${describeKey(item)} scheme=${v.inputScheme} panel=${v.panel}")
                }
                item == ControlKey.SWITCH_IME -> {
                    host.showImePicker()
                    return
                }
                item == EmojiKey -> applyPanel(this, CandidateKind.EMOJI)
                item == ControlKey.HAND -> {
                    v.changeHand(!v.leftHanded)
                    return
                }
                item == ControlKey.MENU -> {
                    v.openMenu()
                    return
                }
                item == ControlKey.LAYOUT -> {
                    v.cycleLayout()
                    return
                }
                else -> {}
            }
            refreshKeyboard()
        } finally {
            UsageLog.log("${describeKey(item)} -> ${debugState()}")
        }
    }

    fun setInputScheme(scheme: InputScheme) {
        val v = keyboardView ?: return
        // A scheme change drops all typed and held input and resets shift.
        buffer.setLength(0)
        candidates = emptyList()
        pinyinCandidates = emptyList()
        chosenSegmentation = null
        shiftState.value = 0
        shiftState.pending = false
        composer.clear()
        composition = emptyList()
        pendingSuggestions = null
        v.inputScheme = scheme
        v.onSchemeChanged?.invoke(scheme)
        // changePanel returns early when the panel is unchanged, so the explicit refresh below
        // still redraws the new scheme.
        changePanel(if (scheme == InputScheme.EN) CandidateKind.TOKEN else CandidateKind.PINYIN, chainPinyin)
        refreshKeyboard()
    }

    /** Full syllables starting with [initial]; z/c/s also get the zh/ch/sh ones. */
    fun suggestPinyinWords(initial: String): ArrayList<String> {
        val words = ArrayList(table.syllablesFor(initial).map { it.text })
        val retroflex = when (initial) {
            "c" -> "ch"
            "s" -> "sh"
            "z" -> "zh"
            else -> return words
        }
        words.addAll(table.syllablesFor(retroflex).map { it.text })
        return words
    }

    fun isLetterBoard(): Boolean {
        val v = keyboardView ?: return false
        // The fan scheme never uses the letter boards; English uses TOKEN and the others PINYIN.
        if (v.inputScheme == InputScheme.FAN) return false
        return v.panel == (if (v.inputScheme == InputScheme.EN) CandidateKind.TOKEN else CandidateKind.PINYIN)
    }

    /** Keys of the letter boards; returns false when the key is not theirs. */
    fun handleBoardKey(item: Item, ic: InputConnection): Boolean {
        val v = keyboardView ?: return false
        // Scheme and page keys are handled on any panel.
        if (item is LayoutOption) {
            setInputScheme(item.scheme)
            return true
        }
        if (item == ControlKey.PREV_PAGE || item == ControlKey.NEXT_PAGE) return true
        // Other keys are handled only on a letter board.
        if (!isLetterBoard()) {
            UsageLog.log("boardHandle miss: ${describeKey(item)} scheme=${v.inputScheme} panel=${v.panel}")
            return false
        }
        val shift = shiftState
        val buf = buffer
        if (item is LetterKey) {
            // Shift affects only the Latin schemes; a one-letter shift ends after one letter.
            val latin = v.inputScheme == InputScheme.EN || v.inputScheme == InputScheme.ABC
            buf.append(if (latin && shift.value > 0) item.letter.uppercaseChar() else item.letter)
            if (latin) {
                if (shift.value == 1) shift.value = 0
                shift.pending = false
            }
        } else if (item is TextItem) {
            if (v.inputScheme != InputScheme.EN || item.text != "'") return false
            buf.append('\'')
            if (shift.value == 1) shift.value = 0
            shift.pending = false
        } else if (item is T9Key) {
            if (v.inputScheme != InputScheme.T9) return false
            val digit = item.digit
            // Digit 0 commits the first candidate.
            if (digit == '0') {
                commitFirstCandidate(ic)
            } else if (digit == '1') {
                // '1' separates syllables
                if (buf.isNotEmpty() && buf.last() != '\'') buf.append('\'')
            } else {
                buf.append(digit)
            }
        } else if (item is SuggestionItem) {
            pickCandidate(item.text)
        } else if (item == ControlKey.SPACE) {
            commitFirstCandidate(ic)
        } else if (item == BackspaceKey) {
            // With an empty buffer, backspace deletes in the editor.
            if (buf.isNotEmpty()) buf.deleteCharAt(buf.length - 1) else host.sendKeyTap(KeyEvent.KEYCODE_DEL)
        } else if (item == ControlKey.ENTER || item == ControlKey.SEND) {
            // Enter commits the raw buffer, or runs the editor action when it is empty.
            if (buf.isNotEmpty()) commitBuffer() else performEnterAction()
        } else if (item == ShiftKey) {
            shift.value = when (shift.value) {
                0 -> 1
                1 -> 2
                else -> 0
            }
            shift.pending = true
        } else {
            // Pinyin keys are claimed without effect, so they do nothing on a letter board; any
            // other key falls through to accept.
            return item is InitialLabel || item is FinalKey || item is HanziText
        }
        // accept redraws after this returns true.
        refreshCandidates()
        return true
    }

    fun pickCandidate(text: String) {
        val match = candidates.firstOrNull { it.text == text }
        val buf = buffer
        var length = buf.length
        if (match != null) {
            val consumed = match.consumed
            // Removes only what the candidate consumed; with no match, or a count past the buffer,
            // the whole buffer goes. Example: "nihao" with a candidate consuming 2 leaves "hao".
            if (consumed <= length) length = consumed
        }
        buf.delete(0, length)
        composer.usage.record("qp", text)
        shiftState.pending = false
        commitText(text)
        refreshCandidates()
    }

    fun commitFirstCandidate(ic: InputConnection) {
        // Commits the first candidate, else the raw buffer, else a space.
        val first = candidates.firstOrNull()
        if (first != null) {
            pickCandidate(first.text)
        } else if (buffer.isNotEmpty()) {
            commitBuffer()
        } else {
            lastCommitMillis = System.currentTimeMillis()
            ic.commitText(" ", 1)
        }
        shiftState.pending = false
    }

    /** The model's hanzi for the composition, when every segment has a final. */
    fun joinedHanzi(): String? {
        if (composition.isEmpty()) return null
        // Needs a final on every held segment.
        if (composition.any { it.finalPart.isEmpty() }) return null
        val model = languageModel() ?: return null
        return model.join(composition.map { it.pinyin })
    }

    fun clearSegments() {
        composition = emptyList()
        // Suggestion groups belong to the held segments, so they are cleared with them.
        pendingSuggestions = null
        primarySuggestions = emptyList()
        shorterSuggestions = emptyList()
        rareSuggestions = emptyList()
        fuzzyHints = emptyList()
    }

    fun commitText(text: String) {
        lastCommitMillis = System.currentTimeMillis()
        host.inputConnection?.commitText(text, 1)
        // Context words are updated from the committed text.
        appendCommitted(text)
    }

    fun commitBuffer() {
        val buf = buffer
        if (buf.isEmpty()) return
        lastCommitMillis = System.currentTimeMillis()
        host.inputConnection?.commitText(buf.toString(), 1)
        buf.setLength(0)
        shiftState.pending = false
    }

    /** Commits whatever is being composed as hanzi and returns the committed text. */
    fun commitPreedit(): String? {
        // First tries the top visible suggestion or hanzi in the strip.
        if (isComposing()) {
            val first = keyboardView?.suggestions?.firstOrNull { it.item is SuggestionItem || it.item is HanziText }
            val key = first?.item
            // The visible top suggestion wins first. Word suggestions apply while a syllable,
            // segments or chain mode are active and it covers every syllable typed, and a single
            // hanzi applies only for a lone syllable.
            val typed = composition.size + if (composer.syllable != null || composer.partial != null) 1 else 0
            if (key is SuggestionItem && (composer.syllable != null || composition.isNotEmpty() || chainPinyin) && key.text.length >= typed) {
                val text = key.text
                composer.usage.record("h:" + compositionKey(), text)
                clearSegments()
                composer.clear()
                lastCommitMillis = System.currentTimeMillis()
                host.inputConnection?.commitText(text, 1)
                preeditText = ""
                return text
            }
            // A hanzi is committed directly only for a lone syllable in the hanzi stage.
            if (key is HanziText && composition.isEmpty() && composer.stage() == PinyinPart.HANZI) {
                val text = first.text
                composer.commitHanzi(text)
                lastCommitMillis = System.currentTimeMillis()
                host.inputConnection?.commitText(text, 1)
                preeditText = ""
                return text
            }
        }
        val syllable = composer.syllable
        // Held segments plus a full syllable: a dictionary word of exactly that many characters,
        // looked up by pinyin when every segment has a final, otherwise by initials.
        if (composition.isNotEmpty() && syllable != null) {
            val text = syllable.text
            val words: Array<String>? = if (composition.any { it.finalPart.isEmpty() }) {
                null
            } else {
                composer.dictionary?.syllables(compositionKey() + " " + text)
            }
            var word: String? = words?.firstOrNull { it.length == composition.size + 1 }
            if (word == null) {
                word = composer.dictionary
                    ?.byInitials(composition.joinToString(" ") { it.initial } + " " + syllable.initial)
                    ?.firstOrNull { it.length == composition.size + 1 }
            }
            if (word != null) {
                composer.usage.record("h:" + compositionKey() + " " + text, word)
                clearSegments()
                lastCommitMillis = System.currentTimeMillis()
                host.inputConnection?.commitText(word, 1)
                composer.clear()
                return word
            }
        }
        val joined: String?
        if (composition.isNotEmpty()) {
            // Without a full syllable, held segments become a word of their own length from the
            // dictionary, or the model's reading, or each segment's first hanzi (or pinyin).
            val dict = composer.dictionary
            var options: Iterable<String> = emptyList()
            if (dict != null && composition.isNotEmpty()) {
                val set = LinkedHashSet<String>()
                if (composition.all { it.finalPart.isNotEmpty() }) {
                    set.addAll(dict.syllables(compositionKey()))
                    if (set.isEmpty()) {
                        val model = joinedHanzi()
                        if (model != null) set.add(model)
                    }
                }
                set.addAll(dict.byInitials(composition.joinToString(" ") { it.initial }))
                options = set.toList()
            }
            var chosen = options.firstOrNull { it.length == composition.size }
            if (chosen == null) {
                chosen = composition.joinToString("") { it.hanzi.firstOrNull()?.text ?: it.pinyin }
            }
            composer.usage.record("h:" + compositionKey(), chosen)
            joined = chosen
        } else {
            joined = null
        }
        clearSegments()
        // A pending hanzi for the current syllable is committed after the joined word.
        val hanzi = if (composer.stage() == PinyinPart.HANZI) composer.hanziCandidates().firstOrNull() else null
        if (hanzi != null) {
            lastCommitMillis = System.currentTimeMillis()
            val ic = host.inputConnection
            if (ic != null) {
                val prefix = joined ?: ""
                composer.commitHanzi(hanzi)
                ic.commitText(prefix + hanzi, 1)
            }
        } else {
            // Nothing was composed, so nothing is committed and null is returned.
            if (joined == null) return null
            lastCommitMillis = System.currentTimeMillis()
            host.inputConnection?.commitText(joined, 1)
        }
        // Returns the hanzi alone when one was added, even if a joined word preceded it.
        return hanzi ?: joined
    }

    /** On the pinyin panel, commits the typed pinyin as plain letters; true when it did. */
    fun isComposingOrCommitPinyin(): Boolean {
        val v = keyboardView
        // Only on the pinyin panel while composing; returns false without committing anything
        // otherwise.
        if (v != null && v.panel == CandidateKind.PINYIN && isComposing()) {
            val held = composition.joinToString("") { it.pinyin }
            val c = composer
            val current = c.syllable?.text ?: c.partial ?: ""
            val text = held + current
            clearSegments()
            composer.clear()
            preeditText = ""
            if (text.isNotEmpty()) {
                lastCommitMillis = System.currentTimeMillis()
                host.inputConnection?.commitText(text, 1)
            }
            return true
        }
        return false
    }

    /** Language model for the current dictionary, rebuilt when the dictionary changes. */
    fun languageModel(): LayoutLoader? {
        val d = composer.dictionary ?: return null
        // Compared by identity, so swapping in a new dictionary object rebuilds the model.
        if (modelDictionary !== d) {
            modelDictionary = d
            modelCache = LayoutLoader(d)
        }
        return modelCache
    }

    fun fuzzyHintsFor(pinyins: List<String>): List<KeyLabel> {
        val matches = languageModel()?.fuzzy(pinyins, 3) ?: emptyList()
        return matches.map { fuzzyLabel(it) }
    }

    fun isComposing(): Boolean {
        val c = composer
        return c.syllable != null || c.partial != null || composition.isNotEmpty()
    }

    /**
     * Example: segments ni and hao give "ni hao".
     */
    fun compositionKey(): String = composition.joinToString(" ") { it.pinyin }

    fun wordSuggestions(): List<KeyLabel> {
        if (composition.isEmpty()) return emptyList()
        val dict = composer.dictionary ?: return emptyList()
        val c = composer
        val idle = c.syllable == null && c.partial == null
        val set = LinkedHashSet<String>()
        if (composition.all { it.finalPart.isNotEmpty() }) {
            // When idle, predictions that continue the held pinyin are listed first.
            if (idle) set.addAll(dict.predict(compositionKey() + " ", 12, false))
            set.addAll(dict.syllables(compositionKey()))
            if (set.isEmpty()) {
                val model = joinedHanzi()
                if (model != null) set.add(model)
            }
        }
        set.addAll(dict.byInitials(composition.joinToString(" ") { it.initial }))
        // Single characters and words shorter than the held segment count are dropped.
        val words = set.filter { it.length > 1 && it.length >= composition.size }
        return words.map { KeyLabel(SuggestionItem(it), it, "") }
    }
}
