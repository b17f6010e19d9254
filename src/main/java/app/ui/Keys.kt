/*
 * Declares the keyboard's key values and the small types its controller shares: a fixed set of
 * ControlKey instances, singleton and data-class keys, the input schemes, where suggestions go,
 * the host interface through which the controller reaches the editor, state holders for shift,
 * composed syllables and panel history, and the T9 keypad table. ControlKey's private constructor
 * makes the companion's fields its only instances, so an identity check against them is enough.
 * Data objects likewise exist once, while ReplaceKey and ChainKey compare by their fields, so two
 * equal instances match.
 */
package app.ui

import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.SurroundingText

/** The keyboard's function keys: one shared instance each, compared by identity. */
class ControlKey private constructor(val name: String) : Item() {
    /**
     * Returns the name passed in, so a logged key reads like ENTER rather than an object hash.
     */
    override fun toString() = name

    companion object {
        @JvmField val SWITCH_IME = ControlKey("SWITCH_IME")
        @JvmField val HOLD = ControlKey("HOLD")
        @JvmField val RELEASE = ControlKey("RELEASE")
        @JvmField val MENU = ControlKey("MENU")
        @JvmField val LAYOUT = ControlKey("LAYOUT")
        @JvmField val HIDE = ControlKey("HIDE")
        @JvmField val HAND = ControlKey("HAND")
        @JvmField val INITIALS_HUB = ControlKey("INITIALS_HUB")
        @JvmField val FINALS_HUB = ControlKey("FINALS_HUB")
        @JvmField val SPACE = ControlKey("SPACE")
        @JvmField val LANG = ControlKey("LANG")
        @JvmField val ENTER = ControlKey("ENTER")
        @JvmField val SEND = ControlKey("SEND")
        @JvmField val CHAIN = ControlKey("CHAIN")
        @JvmField val UNDO = ControlKey("UNDO")
        @JvmField val PASTE = ControlKey("PASTE")
        /**
         * BLANK is typed Item and holds Blank.INSTANCE, so it is not a ControlKey and a type check
         * for ControlKey does not match it.
         */
        @JvmField val BLANK: Item = Blank.INSTANCE
        @JvmField val PREV_PAGE = ControlKey("PREV_PAGE")
        @JvmField val NEXT_PAGE = ControlKey("NEXT_PAGE")
    }
}

/** Hub key of the paged panels (punctuation, emoji): closes the fan. */
data object HubBackKey : Item()
data object ShiftKey : Item()
data object BackspaceKey : Item()
/** Opens the emoji panel. */
data object EmojiKey : Item()

/** Deletes [deleteCount] characters before the cursor, then commits [text]. */
data class ReplaceKey(val deleteCount: Int, val text: String) : Item()

/** Opens the pinyin panel with chain (initials only) mode on or off. */
data class ChainKey(val chain: Boolean) : Item()

/** Input schemes; the controller and the saved "scheme" preference rely on this order. */
enum class InputScheme { FAN, ABC, T9, EN, WUBI }

/** Where the keyboard shows its suggestions: a strip above the keys or a ring around the fan. */
enum class SugPos { BAR, RING }

/** What the controller needs from whoever hosts the keyboard (the input method or the pad bench). */
interface ImeHost {
    /**
     * All three editor-side values are nullable, so every use must handle null.
     */
    val inputConnection: InputConnection?
    val editorInfo: EditorInfo?
    val clipboardText: CharSequence?
    /** Sends a key down and up with [code]. */
    fun sendKeyTap(code: Int)
    /** Closes the keyboard. */
    fun finishActivity()
    fun showImePicker()
}

/** A syllable held in the word being composed; [finalPart] is empty for a bare initial. */
data class Segment(val pinyin: String, val initial: String, val finalPart: String, val hanzi: List<KeyLabel>)

/** Shift: 0 off, 1 next letter, 2 locked; [pending] marks a manual choice. */
class ShiftState(var value: Int = 0, var pending: Boolean = false)

/** Keyboard state saved by a panel switch, restored by undo. */
data class PanelSnapshot(val panel: CandidateKind, val chain: Boolean, val lang: String, val fanPage: Int)

/** A letter-board candidate that takes [consumed] characters of the typed buffer. */
data class BufferCandidate(val consumed: Int, val text: String)

/** Phone keypad: digit and its letters; 1 breaks syllables, 0 commits. */
object T9Layout {
    /**
     * Ordered 1 to 9 then 0; a digit's letters are found by scanning for its pair, e.g. '7' gives
     * pqrs.
     */
    val KEYS: List<Pair<Char, String>> = listOf(
        '1' to "'", '2' to "abc", '3' to "def", '4' to "ghi", '5' to "jkl",
        '6' to "mno", '7' to "pqrs", '8' to "tuv", '9' to "wxyz", '0' to "\u2423"
    )
}

object SurroundingTexts {
    /** Up to 256 characters on each side of the cursor plus the selection (API 31). */
    fun of(ic: InputConnection): SurroundingText? = ic.getSurroundingText(256, 256, 0)
}
