/*
 * Draws the whole keyboard and turns touches into items. Every layout pass rebuilds the keys list
 * from the public state fields, and onDraw, the touch handlers and the centre lookups all call
 * layoutKeys first, so hits match what is drawn. Each placed key carries its own OffsetScale, used
 * both for hit-testing and for drawing: identity for corner keys, and the scaled, moved transform
 * for fan keys. Touched keys go to the ItemCallback listener, and settings changes are reported
 * through the setOn callbacks. Timed work such as backdrop frames, the carousel, the date card,
 * the clock and backspace repeat is posted as deferred actions.
 */
package app.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.RectF
import android.graphics.Shader
import android.media.AudioManager
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/** The Kotlin callers' name for the keyboard view. */
typealias Keyboard = KeyboardView

/**
 * The fan keyboard: rings of keys around a hub, suggestions on a ring outside them (or a strip),
 * function keys in the corners and a settings menu. Geometry comes from [RingLayout]; the fan is
 * scaled about its centre and moved by an [OffsetScale]. Every touched key goes to the listener.
 */
class KeyboardView(context: Context) : View(context) {

    /** A laid-out key: a [sector] around (cx, cy) or a [rect], both in the layout space of [tx]. */
    class Placed(
        val label: KeyLabel, val kind: Int, val hit: HitTest, val tx: OffsetScale,
        val sector: Sector? = null, val cx: Float = 0f, val cy: Float = 0f, val rect: RectF? = null,
        val on: Boolean = false, val radial: Boolean = false, val action: (() -> Unit)? = null
    )

    private var listener: ItemCallback? = null
    fun setListener(l: ItemCallback?) { listener = l }

    // State the controller draws with.
    var panel = CandidateKind.PINYIN
    var inputScheme = InputScheme.FAN
    var lang = "zh"
    val languages = listOf("zh" to "\u4e2d\u6587", "en" to "English")
    val langZh: Boolean get() = lang == "zh"
    var hubKey: Item? = null
    var hubText = ""
    /**
     * New suggestions always return to the first suggestion page; candidates share those pages but
     * leave sugPage alone, and layout clamps it back into range.
     */
    var suggestions: List<KeyLabel> = emptyList()
        set(value) { field = value; sugPage = 0 }
    var candidates: List<KeyLabel> = emptyList()
    var gridKeys: List<KeyLabel> = emptyList()
    var pageKeys: List<KeyLabel> = emptyList()
    /** Rings of a letter board, outermost first, each listed from its far end. */
    var pageRings: List<List<KeyLabel>>? = null
    /** Rings of the pinyin fan: initials by ring, or finals grouped by first vowel. */
    var finalGroups: List<List<KeyLabel>>? = null
    /**
     * True gives each vowel group a ring of its own; false pours all the finals, group by group,
     * into rings sized by finalsCounts.
     */
    var finalsOnePerRing = false
    /**
     * A group's place comes from the first letter of its first key, with ü looked up as v; a
     * letter missing from this string gets index -1 and sorts first.
     */
    var finalsVowelOrder = "aeiouv"
    /** Keys per ring for the finals, outermost first; [depth] rings make a page. */
    var finalsCounts = intArrayOf(5, 4, 3, 2)
    /**
     * Placed from the fan radius out to the suggestion band's inner radius, after the paged rings,
     * and reversed for the left hand.
     */
    var extRing: List<KeyLabel> = emptyList()
    /** Labels of the innermost ring face the hub. */
    var innerRadial = false
    var fanPaged = false
    /**
     * Brought back into range on every layout, so a value past the last page shows the last page.
     */
    var fanPage = 0
    var sugPage = 0
    /** Half-disc fan (true) or the narrower arc of [RingLayout]. */
    var fanCircle = true
    var preedit = ""
    var preeditSyllable = ""
    var editorPreview = ""
    var hasEditorText = false
    var enterSends = false
    /**
     * 0 means off; any positive value lights the shift key, and 2 also shows the caps-lock glyph
     * and uppercases English suggestions.
     */
    var capsMode = 0
    var chainPinyin = false
    var leftHanded = false
        set(value) { field = value; invalidate() }
    /**
     * RING puts suggestions on the fan's outer band, but only in the fan layout; any other value,
     * or the grid layout, uses the top strip.
     */
    var sugPos = SugPos.RING
    /** False on the pad bench: no promotion strip. */
    var normalMode = true
    var themeIdx = 0
        set(value) { field = value; invalidate() }
    /** Backdrop gradient, -1 for the theme colour. */
    var bgIdx = -1
        set(value) { field = value; if (value >= 0) savedBgIdx = value; invalidate() }
    /**
     * Remembers the last non-negative bgIdx, so the menu's backdrop toggle can turn the same
     * preset back on.
     */
    var savedBgIdx = -1
        private set
    var onSchemeChanged: ((InputScheme) -> Any?)? = null
    /** 0 fan, 1 grid. */
    var layoutMode = 0
    /** Rings on a page of a paged fan. */
    var depth = 4
    /**
     * A positive value fixes the measured height in pixels; 0 keeps the height the parent
     * measured.
     */
    var winHeight = 0
    var soundOn = false
    var soundStyle = 0
    var promotionsEnabled = true
    var promotionText = ""
        set(value) { field = value; invalidate() }
    var adCarousel: List<*> = emptyList<Any>()
        set(value) { field = value; invalidate() }
    var shareQr: Bitmap? = null
        set(value) { field = value; invalidate() }
    /** Lines the date card rotates through (coming birthdays and anniversaries, memos), timed from when they were set. */
    private val dateCard = TimedItems().apply { items = emptyList<String>() }
    /**
     * Setting the lines restarts their rotation, because drawCards picks the line to show from the
     * time elapsed since this timestamp.
     */
    var dateCardLines: List<*>
        get() = dateCard.items
        set(value) { dateCard.timestamp = SystemClock.uptimeMillis(); dateCard.items = value; invalidate() }
    /** Usage tip shown above the space bar. */
    var tip: UsageTip? = null
        set(value) { field = value; invalidate() }
    /**
     * Offsets are fractions of the view size; 0.02 moves the fan by 2% of the width or height.
     */
    var offsetXN = 0f
        set(value) { field = value; invalidate() }
    var offsetYN = 0f
        set(value) { field = value; invalidate() }
    /**
     * scaleFactor scales the fan in both directions, while fitScale multiplies only the vertical
     * scale; scale 1.0 with fit 1.2 draws the fan at 1.0 across and 1.2 down.
     */
    private var scaleFactor = 1f
    private var fitScale = 1f
    fun setScaleFactor(f: Float) { scaleFactor = f; invalidate() }
    fun setFitScale(f: Float) { fitScale = f; invalidate() }

    /** Degrees a full-size label needs on the ring being drawn (see [loBound]). */
    @JvmField var boundScale = 1f
    /**
     * Set by labelSize just before bounds is called, together with boundScale; loBound reads both.
     */
    @JvmField var labelPx = 0f
    @JvmField var downTime = 0L
    /** Marker of a replayed (back pad) touch; negative when none. */
    @JvmField var touchX = -1f
    @JvmField var touchY = -1f

    // Callbacks of the settings (pad bench and input method).
    private var langChanged: ((String) -> Any?)? = null
    private var scaleChanged: ((Float) -> Any?)? = null
    private var fitChanged: ((Float) -> Any?)? = null
    private var offsetChanged: ((Float) -> Any?)? = null
    private var offsetXChanged: ((Float) -> Any?)? = null
    private var handChanged: ((Boolean) -> Any?)? = null
    private var themeChanged: ((Int) -> Any?)? = null
    private var bgChanged: ((Int) -> Any?)? = null
    private var winHeightChanged: ((Int) -> Any?)? = null
    private var depthChanged: ((Int) -> Any?)? = null
    private var layoutModeChanged: ((Int) -> Any?)? = null
    private var fanShapeChanged: ((Boolean) -> Any?)? = null
    private var soundChanged: ((Boolean, Int) -> Any?)? = null
    private var promotionsChanged: ((Boolean) -> Any?)? = null
    private var openLink: ((String) -> Any?)? = null
    private var openMemo: (() -> Any?)? = null
    private var openPhrases: (() -> Any?)? = null
    private var openAnniversaries: (() -> Any?)? = null
    private var openUpdate: (() -> Any?)? = null
    private var promotionClick: (() -> Any?)? = null
    private var pickBackground: (() -> Any?)? = null
    private var share: (() -> Any?)? = null
    private var shareQrNeeded: (() -> Any?)? = null
    private var adFrames: ((Int) -> Any?)? = null
    fun setOnLangChanged(f: (String) -> Any?) { langChanged = f }
    fun setOnScaleChanged(f: (Float) -> Any?) { scaleChanged = f }
    fun setOnFitChanged(f: (Float) -> Any?) { fitChanged = f }
    fun setOnOffsetChanged(f: (Float) -> Any?) { offsetChanged = f }
    fun setOnOffsetXChanged(f: (Float) -> Any?) { offsetXChanged = f }
    fun setOnHandChanged(f: (Boolean) -> Any?) { handChanged = f }
    fun setOnThemeChanged(f: (Int) -> Any?) { themeChanged = f }
    fun setOnBgChanged(f: (Int) -> Any?) { bgChanged = f }
    fun setOnWinHeightChanged(f: (Int) -> Any?) { winHeightChanged = f }
    fun setOnDepthChanged(f: (Int) -> Any?) { depthChanged = f }
    fun setOnLayoutModeChanged(f: (Int) -> Any?) { layoutModeChanged = f }
    fun setOnFanShapeChanged(f: (Boolean) -> Any?) { fanShapeChanged = f }
    fun setOnSoundChanged(f: (Boolean, Int) -> Any?) { soundChanged = f }
    fun setOnPromotionsChanged(f: (Boolean) -> Any?) { promotionsChanged = f }
    /** Menu "website" opens [RELEASE_URL] through this. */
    fun setOnOpenLink(f: (String) -> Any?) { openLink = f }
    fun setOnOpenMemo(f: () -> Any?) { openMemo = f }
    fun setOnOpenPhrases(f: () -> Any?) { openPhrases = f }
    fun setOnOpenAnniversaries(f: () -> Any?) { openAnniversaries = f }
    fun setOnOpenUpdate(f: () -> Any?) { openUpdate = f }
    fun setOnPromotionClick(f: () -> Any?) { promotionClick = f }
    fun setOnPickBackground(f: () -> Any?) { pickBackground = f }
    fun setOnShare(f: () -> Any?) { share = f }
    /** Called when the share QR is shown while [shareQr] is still null. */
    fun setOnShareQr(f: () -> Any?) { shareQrNeeded = f }
    /** Current frame (a Bitmap or null) of the carousel item at an index. */
    fun setAdFrames(f: (Int) -> Any?) { adFrames = f }
    private var cardSource: ((String) -> List<Card>)? = null
    private var backdropFrame: (() -> Any?)? = null
    private var backdropDelay: (() -> Any?)? = null
    /** Cards (CALC, CONVERT, AMOUNT) for the editor text. */
    fun setCardSource(f: (String) -> List<Card>) { cardSource = f; invalidate() }
    /** The user's backdrop: its current frame (a Bitmap or null) and the delay in ms to the next one (0 for none). */
    fun setBackdropFrames(frame: () -> Any?, delay: () -> Any?) { backdropFrame = frame; backdropDelay = delay; invalidate() }

    /**
     * Rebuilt by every layoutKeys. List order is hit order, because keyAt takes the first key
     * containing the point, so corner keys and the space bar win over fan rings that overlap them.
     */
    private val keys = ArrayList<Placed>()
    /**
     * Page count of the current fan or grid, set during layout; it clamps fanPage and limits
     * swipes and the page keys.
     */
    private var pageCount = 1
    private var menuOpen = false
    private var showQr = false
    /**
     * The key under the finger since ACTION_DOWN, drawn in the accent colour. It is cleared when a
     * hold gesture starts or the touch is cancelled.
     */
    private var pressedKey: Placed? = null
    /**
     * Set once backspace has auto-repeated, so the release does not fire it one more time.
     */
    private var repeated = false
    private var downX = 0f
    private var downY = 0f
    /**
     * The repeater is posted 450 ms after backspace goes down and re-posted by repeatKey; the
     * redraw is scheduled only through redrawIn, which tracks its due time in redrawAt.
     */
    private val repeater = DeferredAction(this, 0)
    private val redraw = DeferredAction(this, 1)
    private var redrawAt = 0L
    private val bounds = BoundsFunction(this, 0)
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    private val path = Path()
    /** The suggestion band now laid out, and the one [trackPath] was built for. */
    private var track: SuggestionTrackKey? = null
    private var trackTx = ID
    /**
     * The start angle and sweep, in degrees, of the arc the suggestion band follows.
     */
    private var trackArc = 0f to 0f
    /**
     * trackKey and builtArc record what trackPath was last built from, so drawTrack rebuilds the
     * path only when the band or its arc changes.
     */
    private var trackKey: SuggestionTrackKey? = null
    private var builtArc = 0f to 0f
    private val trackPath = Path()
    /** The touch under way: ARC a slide, RADIAL a resize (a pinch on the photo), PAN a move, each from [start]. */
    private var mode = TouchMode.NONE
    private var onPhoto = false
    private val start = PointF()
    /**
     * The distance a resize started from, measured from the centre or between two fingers; the new
     * size is the start value times the current distance divided by this.
     */
    private var startDist = 1f
    /**
     * Event time of a first tap on the blank side, or -1 when no second tap is awaited.
     */
    private var blankTapAt = -1L
    /** The user's photo as shown and as moved and zoomed by hand (view state only). */
    private var photoShown = false
    /**
     * Photo shifts are fractions of the view size, clamped in onDraw so the photo keeps covering
     * the view; the pinch keeps photoZoom between 1 and 4.
     */
    private var photoDx = 0f
    private var photoDy = 0f
    private var photoZoom = 1f

    fun switchLang(code: String) {
        lang = code
        langChanged?.invoke(code)
        invalidate()
    }

    fun changeHand(left: Boolean) {
        leftHanded = left
        handChanged?.invoke(left)
    }

    /** Closes a symbol or emoji fan back to the text panel of the language. */
    fun closeFan() {
        fanPage = 0
        panel = if (langZh) CandidateKind.PINYIN else CandidateKind.TOKEN
        invalidate()
    }

    fun openMenu() {
        menuOpen = true
        invalidate()
    }

    fun cycleLayout() {
        // There are only two layouts, so 0 becomes 1 and 1 becomes 0; the page resets because the
        // page counts differ.
        layoutMode = (layoutMode + 1) % 2
        fanPage = 0
        layoutModeChanged?.invoke(layoutMode)
        invalidate()
    }

    /** Lays the keys out and measures their labels once; an empty board is filled through the listener. */
    fun warmUp() {
        // Before the view has a size, layoutKeys leaves keys empty, so nothing is measured then.
        layoutKeys()
        for (k in keys) textPaint.measureText(k.label.text)
        if (gridKeys.isEmpty() && finalGroups == null && pageRings == null) listener?.accept(ControlKey.RELEASE)
    }

    /** Screen point in the middle of the first shown key whose item equals [item], or null. */
    fun keyCenter(item: Item): PointF? {
        // Lays out first, so the lookup matches the current state even before a draw; with
        // duplicate items, the first key in hit order wins.
        layoutKeys()
        return keys.firstOrNull { it.label.item == item }?.let { centerOf(it) }
    }

    /** Screen point in the middle of the first shown key labelled [text], or null. */
    fun labelCenter(text: String): PointF? {
        layoutKeys()
        return keys.firstOrNull { it.label.text == text }?.let { centerOf(it) }
    }

    /** Labels of the keys now shown, in hit order (function keys, hub, rings, suggestions). */
    fun shownLabels(): List<KeyLabel> {
        layoutKeys()
        return keys.map { it.label }
    }

    private fun centerOf(k: Placed): PointF {
        val s = k.sector
        val r = k.rect
        var x = k.cx
        var y = k.cy
        // A ring sector's centre is its mid-angle at mid-radius; the hub (inner radius 0) uses its
        // stored centre and rect keys use the rect's centre. The key's transform then maps layout
        // space to screen: scale 0.9 and offset 40 send x 100 to 130.
        if (s != null && s.innerRadius > 0f) {
            val p = polar(k.cx, k.cy, (s.startAngle + s.endAngle) / 2f, (s.innerRadius + s.outerRadius) / 2f)
            x = p.x
            y = p.y
        } else if (r != null) {
            x = r.centerX()
            y = r.centerY()
        }
        return PointF(k.tx.offsetX + x * k.tx.scale, k.tx.offsetY + y * k.tx.scaleY)
    }

    /**
     * floorMod keeps any themeIdx, even a negative one, inside the palette list; -1 gives the last
     * palette.
     */
    private fun palette() = PALETTES[Math.floorMod(themeIdx, PALETTES.size)]

    private fun tr(zh: String, en: String) = if (langZh) zh else en

    // ---- layout ----

    private fun layoutKeys() {
        keys.clear()
        // track is cleared here and set again only by a fan layout with the suggestion ring, so
        // onRing and drawTrack see no band otherwise.
        track = null
        val w = width.toFloat()
        val h = height.toFloat()
        // With no size yet there are no keys, so touches hit nothing.
        if (w <= 0f || h <= 0f) return
        // The QR overlay is one full-view key, and any tap on it closes the overlay.
        if (showQr) {
            val all = RectF(0f, 0f, w, h)
            keys.add(Placed(KeyLabel(Blank.INSTANCE, ""), K_MENU, ShapeHitTest(all, ID), ID, rect = all, action = { showQr = false }))
            return
        }
        if (menuOpen) {
            layoutMenu(w, h)
            return
        }
        val rl = RingLayout(w, h)
        val s = scaleFactor
        // sy adds fitScale to the vertical scale only. In tx the centre stays put before the
        // offsets: with centre x 500, scale 0.8, offsetXN 0.1 and width 1000, offsetX is 100 + 100
        // = 200, so the centre maps to 400 + 200 = 600.
        val sy = scaleFactor * fitScale
        // the fan is scaled about its centre, then moved by the offsets (fractions of the size)
        val tx = OffsetScale(rl.centerX * (1 - s) + offsetXN * w, rl.centerY * (1 - sy) + offsetYN * h, s, sy)
        layoutFunctionKeys(w, h)
        val title = RectF(rl.titleRect)
        // The space bar sits in the title rect with the fan's transform, so it moves and scales
        // with the fan; it shows the preedit when there is one.
        keys.add(Placed(KeyLabel(ControlKey.SPACE, preedit.ifEmpty { tr("\u7a7a\u683c", "space") }), K_FN,
            RectHitArea(title, false, tx), tx, rect = title))
        // The top 10% of the height holds the suggestion strip, or only the promotion key when
        // suggestions sit on the ring.
        val strip = RectF(0f, 0f, w, h * 0.1f)
        val sugRing = layoutMode == 0 && sugPos == SugPos.RING
        if (sugRing) layoutTopBar(strip) else layoutSugRow(strip)
        if (layoutMode == 1) layoutGrid(RectF(w * 0.03f, h * 0.11f, w * 0.97f, h * 0.71f)) else layoutFan(rl, tx, sugRing)
    }

    private fun layoutFunctionKeys(w: Float, h: Float) {
        val colW = w * 0.075f
        // The three corner rows share 28% of the height, less the two gaps between them.
        val rowH = (h * 0.28f - 2 * GAP) / 3
        // rows stacked from the bottom edge up
        val bottoms = StackLayout(floatArrayOf(rowH, rowH, rowH), GAP, false, 0f, h, h).positions(0f)
        fun corner(right: Boolean, row: Int, col: Int, span: Int, label: KeyLabel, on: Boolean = false) {
            // Left-corner columns start at 0 and right-corner columns at w - 2·colW. For the left
            // hand each rect is mirrored across the width: with w 1000 and colW 75, the right
            // column [925, 1000] becomes [0, 75].
            var l = (if (right) w - 2 * colW else 0f) + col * colW
            var r = l + span * colW
            if (leftHanded) {
                val t = l
                l = w - r
                r = w - t
            }
            fnKey(RectF(l + GAP, bottoms[row] - rowH, r - GAP, bottoms[row] - GAP), label, on)
        }
        corner(false, 0, 0, 1, KeyLabel(ControlKey.MENU, "\u2630"))
        corner(false, 0, 1, 1, KeyLabel(ControlKey.LANG, tr("\u4e2d", "EN")))
        corner(false, 1, 0, 1, KeyLabel(PanelKey(CandidateKind.SYMBOLS), "123"), panel == CandidateKind.SYMBOLS)
        corner(false, 1, 1, 1, KeyLabel(PanelKey(CandidateKind.PUNCT), tr("\uff0c\u3002", ",.")), panel == CandidateKind.PUNCT)
        corner(false, 2, 0, 1, KeyLabel(EmojiKey, "\u263a"), panel == CandidateKind.EMOJI)
        corner(false, 2, 1, 1, KeyLabel(ControlKey.CHAIN, tr("\u8fde\u62fc", "chain")), chainPinyin)
        // The double-width Enter key becomes Send when the editor's action sends.
        corner(true, 0, 0, 2, if (enterSends) KeyLabel(ControlKey.SEND, tr("\u53d1\u9001", "send")) else KeyLabel(ControlKey.ENTER, "\u23ce"))
        corner(true, 1, 0, 1, KeyLabel(ShiftKey, if (capsMode == 2) "\u21ea" else "\u21e7"), capsMode > 0)
        corner(true, 1, 1, 1, KeyLabel(ControlKey.UNDO, "\u21b6"))
        corner(true, 2, 0, 2, KeyLabel(BackspaceKey, "\u232b"))
        val row = listOf(
            KeyLabel(ControlKey.LAYOUT, tr("\u5e03\u5c40", "layout")), KeyLabel(ControlKey.HAND, tr("\u5de6\u53f3", "hand")),
            KeyLabel(ControlKey.PREV_PAGE, "\u2039"), KeyLabel(ControlKey.NEXT_PAGE, "\u203a"),
            KeyLabel(ControlKey.PASTE, tr("\u7c98\u8d34", "paste")), KeyLabel(ControlKey.HIDE, "\u2304"),
            KeyLabel(ControlKey.SWITCH_IME, "\u21c4")
        )
        // The bottom row spans the middle 70% of the width, starting at 15%, in the bottom 8% of
        // the height; its order is reversed for the left hand.
        val left = w * 0.15f
        val cw = w * 0.7f / row.size
        for ((i, label) in (if (leftHanded) row.asReversed() else row).withIndex()) {
            fnKey(RectF(left + i * cw + GAP, h * 0.92f + GAP, left + (i + 1) * cw - GAP, h - GAP), label, false)
        }
    }

    private fun fnKey(rect: RectF, label: KeyLabel, on: Boolean) {
        // Corner keys use the identity transform, so they stay put when the fan is scaled or
        // moved.
        keys.add(Placed(label, K_FN, RectHitArea(rect, on, ID), ID, rect = rect, on = on))
    }

    private fun layoutTopBar(strip: RectF) {
        // The bar key exists only in normal mode with promotions on and text to show; otherwise a
        // tap there hits nothing from this strip.
        if (!normalMode || !promotionsEnabled || promotionText.isEmpty()) return
        // the promotion image takes the right end of the strip (drawTopBar), beside the bar's text
        val right = strip.right - (if (adCarousel.isNotEmpty()) strip.height() * 1.6f else 0f)
        // The key starts at 55% of the width, leaving the left part for the editor preview that
        // drawTopBar writes.
        val r = RectF(strip.left + strip.width() * 0.55f, strip.top + GAP, right - GAP, strip.bottom - GAP)
        keys.add(Placed(KeyLabel(Blank.INSTANCE, promotionText), K_BAR, ShapeHitTest(r, ID), ID, rect = r,
            action = { promotionClick?.invoke() }))
    }

    /** Suggestions in a strip, as many as fit, the rest behind a "more" key. */
    private fun layoutSugRow(strip: RectF) {
        // Candidates come before suggestions, and both share one set of pages.
        val items = candidates + suggestions
        if (items.isEmpty()) return
        textPaint.textSize = strip.height() * 0.4f
        val pad = strip.height() * 0.5f
        val widths = items.map { textPaint.measureText(it.text) + pad }
        val more = strip.height()
        val starts = pageStarts(widths, strip.width(), more)
        // sugPage may be stale after the list shrinks, so it is clamped before use.
        sugPage = sugPage.coerceIn(0, starts.size - 1)
        val end = if (sugPage + 1 < starts.size) starts[sugPage + 1] else items.size
        var x = strip.left
        for (i in starts[sugPage] until end) {
            val r = RectF(x + GAP, strip.top + GAP, x + widths[i] - GAP, strip.bottom - GAP)
            keys.add(Placed(items[i], K_SUG, RectHitArea(r, false, ID), ID, rect = r))
            x += widths[i]
        }
        if (starts.size > 1) {
            val r = RectF(strip.right - more + GAP, strip.top + GAP, strip.right - GAP, strip.bottom - GAP)
            keys.add(Placed(KeyLabel(Blank.INSTANCE, "\u00bb"), K_SUG, RectHitArea(r, false, ID), ID, rect = r,
                action = { sugPage = (sugPage + 1) % starts.size }))
        }
    }

    /**
     * Splits widths greedily. Everything goes on one page when it all fits; otherwise each page
     * keeps room for the more key and takes at least one item. For widths 40, 40, 40 in a total of
     * 100 with more 20, the first two use 80, the third would pass 80, and the starts are [0, 2].
     */
    private fun pageStarts(widths: List<Float>, total: Float, more: Float): List<Int> {
        if (widths.sum() <= total) return listOf(0)
        val starts = arrayListOf(0)
        var used = 0f
        for (i in widths.indices) {
            if (used + widths[i] > total - more && used > 0f) {
                starts.add(i)
                used = 0f
            }
            used += widths[i]
        }
        return starts
    }

    private fun layoutGrid(area: RectF) {
        val hub = hubKey
        // The hub is appended as the last grid key, and the on flag below highlights it.
        val all = if (hub != null) gridKeys + KeyLabel(hub, hubText.ifEmpty { hubGlyph(hub) }) else gridKeys
        // Up to 12 keys use 3 columns and more use 7, with 5 rows per page; 40 keys make pages of
        // 35 and 5.
        val cols = if (all.size <= 12) 3 else 7
        val perPage = cols * 5
        pageCount = max(1, ceil(all.size / perPage.toFloat()).toInt())
        fanPage = fanPage.coerceIn(0, pageCount - 1)
        val page = all.drop(fanPage * perPage).take(perPage)
        // At least 4 rows, so the keys on a short last page are not stretched to fill the area.
        val rows = max(4, ceil(page.size / cols.toFloat()).toInt())
        val cw = area.width() / cols
        val rh = area.height() / rows
        for ((i, label) in page.withIndex()) {
            val l = area.left + (i % cols) * cw
            val t = area.top + (i / cols) * rh
            val r = RectF(l + GAP, t + GAP, l + cw - GAP, t + rh - GAP)
            keys.add(Placed(label, K_GRID, RectHitArea(r, false, ID), ID, rect = r, on = label.item == hub))
        }
    }

    private fun layoutFan(rl: RingLayout, tx: OffsetScale, sugRing: Boolean) {
        val cx = rl.centerX
        val cy = rl.centerY
        val r = rl.radius
        // The circle shape starts at 180° and sweeps 360°; otherwise the sweep is RingLayout's arc
        // from its start to its end angle.
        val a0 = if (fanCircle) 180f else rl.startAngle
        val sweep = (if (fanCircle) 360f else rl.endAngle) - a0
        val hubR = r * 0.27f
        val hub = hubKey
        // The hub is placed first among the fan keys, as a disc of radius hubR (27% of the
        // radius); without a hub item it is a blank.
        keys.add(Placed(KeyLabel(hub ?: Blank.INSTANCE, hubText.ifEmpty { hubGlyph(hub) }), K_HUB,
            SectorHitArea(cx, cy, 0f, 360f, true, tx, 1, hubR, 0f, 0x200), tx,
            Sector(0f, hubR, 0f, 360f, 0f, 360f, 0f, 360f), cx, cy))
        val groups = finalGroups
        val rings = pageRings
        val pages = fanPages(r, hubR, sweep)
        pageCount = pages.size
        fanPage = fanPage.coerceIn(0, pageCount - 1)
        val page = pages[fanPage]
        // letter rings come listed from their far end
        val fromEnd = (groups == null && rings != null) != leftHanded
        // The band between hub and radius is split into n rings. Paged fans and empty boards
        // reserve at least depth rings, while single-page finals and letter boards get only the
        // rings they have. With radius 400, hubR 108 and depth 4, each ring is 73 thick.
        val n = if (pages.size > 1 || (groups == null && rings == null)) max(depth, page.size) else max(1, page.size)
        val t = (r - hubR) / n
        for ((k, ring) in page.withIndex()) {
            // Ring k runs from r-(k+1)t to r-kt, so the first ring listed is outermost. fromEnd,
            // flipped for the left hand, reverses the slots, and only the page's innermost ring
            // may turn its labels toward the hub.
            placeRing(ring, cx, cy, r - (k + 1) * t, r - k * t, a0, sweep, fromEnd, tx, innerRadial && k == page.size - 1)
        }
        if (extRing.isNotEmpty()) placeRing(extRing, cx, cy, r, rl.innerRadius, a0, sweep, leftHanded, tx, false)
        // Records the band for drawTrack and onRing before laying the suggestions out along it.
        if (sugRing) {
            track = SuggestionTrackKey(cx, cy, rl.innerRadius, rl.outerRadius, palette().fn)
            trackTx = tx
            trackArc = a0 to sweep
            layoutSugRing(rl, tx, a0, sweep)
        }
    }

    /** Rings of the fan, outermost first, split into pages. */
    private fun fanPages(r: Float, hubR: Float, sweep: Float): List<List<List<KeyLabel>>> {
        val groups = finalGroups
        if (groups != null) {
            // Groups without a final key are shown exactly as given, on one page.
            if (groups.none { g -> g.any { it.item is FinalKey } }) return listOf(groups)
            val order = groups.filter { it.isNotEmpty() }.sortedBy { g ->
                val c = g[0].text.firstOrNull() ?: 'a'
                finalsVowelOrder.indexOf(if (c == '\u00fc') 'v' else c)
            }
            // finalsCounts sizes the rings, and its last count repeats: 16 finals with counts 5,
            // 4, 3, 2 give rings of 5, 4, 3, 2 and 2.
            val rings = if (finalsOnePerRing) order else chunk(order.flatten(), finalsCounts)
            // depth rings make a page, and there is at least one page even when nothing is left.
            return rings.chunked(max(1, depth)).ifEmpty { listOf(emptyList()) }
        }
        pageRings?.let { return listOf(it) }
        // a paged fan holds as many keys per ring as fit with keys about as wide as the ring is thick
        val t = (r - hubR) / max(1, depth)
        // A ring's capacity is its mid-circumference over the sweep divided by 1.05 times its
        // thickness. With radius 400, hubR 108, depth 4 and a 180° sweep, the outer ring gives
        // 363.5·π/76.65, or 14 keys.
        val caps = (0 until max(1, depth)).map { k -> max(1, ((r - (k + 0.5f) * t) * rad(sweep) / (t * 1.05f)).toInt()) }
        val pages = ArrayList<List<List<KeyLabel>>>()
        var i = 0
        // Keys fill the rings outermost first, then move to the next page; the last page can be
        // shallower when the keys run out.
        while (i < gridKeys.size) {
            val page = ArrayList<List<KeyLabel>>()
            for (c in caps) {
                if (i >= gridKeys.size) break
                page.add(gridKeys.subList(i, min(gridKeys.size, i + c)))
                i += c
            }
            pages.add(page)
        }
        return pages.ifEmpty { listOf(emptyList()) }
    }

    /**
     * Empty counts put everything on one ring, and a count below 1 still takes one key, so the
     * loop always advances.
     */
    private fun chunk(all: List<KeyLabel>, counts: IntArray): List<List<KeyLabel>> {
        val out = ArrayList<List<KeyLabel>>()
        var i = 0
        var k = 0
        while (i < all.size) {
            val c = max(1, if (counts.isEmpty()) all.size else counts[min(k, counts.size - 1)])
            out.add(all.subList(i, min(all.size, i + c)))
            i += c
            k++
        }
        return out
    }

    private fun placeRing(ring: List<KeyLabel>, cx: Float, cy: Float, ri: Float, ro: Float, a0: Float, sweep: Float,
                          fromEnd: Boolean, tx: OffsetScale, radial: Boolean) {
        if (ring.isEmpty()) return
        // Every key gets an equal angular share: 6 keys on 180° get 30° each. fromEnd reverses
        // which slot key j takes.
        val each = sweep / ring.size
        for ((j, label) in ring.withIndex()) {
            val start = a0 + (if (fromEnd) ring.size - 1 - j else j) * each
            keys.add(Placed(label, K_RING, SectorHitArea(cx, cy, start, each, true, tx, 1, ri, ro, 0f), tx,
                sector(ri, ro, start, each), cx, cy, radial = radial))
        }
    }

    /** Suggestions along the outer ring, each as wide on screen as its text, even when the fan is stretched. */
    private fun layoutSugRing(rl: RingLayout, tx: OffsetScale, a0: Float, sweep: Float) {
        val items = candidates + suggestions
        if (items.isEmpty()) return
        val ri = rl.innerRadius
        val ro = rl.outerRadius
        val mid = rl.middleRadius
        // arc length on the screen ellipse, in units of mid * scale
        val table = ArcLengthTable(tx.scaleY / tx.scale, (2 * PI).toFloat())
        // Text size and padding follow the band's thickness. Widths are divided by the mid radius
        // so they can be compared with the table's arc lengths.
        textPaint.textSize = (ro - ri) * 0.42f
        val pad = (ro - ri) * 0.6f
        val widths = items.map { (textPaint.measureText(it.text) + pad) / mid }
        val more = (textPaint.measureText("\u00bb") + pad) / mid
        val from = table.apply(rad(a0))
        val to = table.apply(rad(a0 + sweep))
        val starts = pageStarts(widths, to - from, more)
        sugPage = sugPage.coerceIn(0, starts.size - 1)
        val end = if (sugPage + 1 < starts.size) starts[sugPage + 1] else items.size
        var at = from
        for (i in starts[sugPage] until end) {
            val a = deg(table.invert(at))
            at += widths[i]
            // The last key is cut at the arc's end, so it never spills past the fan.
            val b = deg(table.invert(min(at, to)))
            keys.add(Placed(items[i], K_SUG, SectorHitArea(rl.centerX, rl.centerY, a, b - a, true, tx, 1, ri, ro, 0f), tx,
                sector(ri, ro, a, b - a), rl.centerX, rl.centerY))
        }
        // The more key fills whatever angle is left after the last shown suggestion.
        if (starts.size > 1) {
            val a = deg(table.invert(at))
            val b = a0 + sweep
            keys.add(Placed(KeyLabel(Blank.INSTANCE, "\u00bb"), K_SUG, SectorHitArea(rl.centerX, rl.centerY, a, b - a, true, tx, 1, ri, ro, 0f),
                tx, sector(ri, ro, a, b - a), rl.centerX, rl.centerY, action = { sugPage = (sugPage + 1) % starts.size }))
        }
    }

    private fun sector(ri: Float, ro: Float, start: Float, sweep: Float): Sector {
        // Gaps are angles of about GAP pixels at each radius, capped at a quarter of the sweep so
        // thin keys keep some width; GAP 2 at radius 100 is about 1.15°. A radius of 0 gets no
        // inner gap.
        val gi = if (ri > 0f) min(sweep / 4, deg(GAP / ri)) else 0f
        val go = min(sweep / 4, deg(GAP / ro))
        return Sector(ri, ro, start, start + sweep, start + gi, start + sweep - gi, start + go, start + sweep - go)
    }

    private fun hubGlyph(item: Item?): String = when (item) {
        HubBackKey -> tr("\u8fd4\u56de", "back")
        ControlKey.SPACE -> "\u2423"
        else -> ""
    }

    private fun layoutMenu(w: Float, h: Float) {
        // Four columns, with as many rows as the entries need; tapping an entry closes the menu
        // before running it.
        val entries = menuEntries()
        val cols = 4
        val rows = ceil(entries.size / cols.toFloat()).toInt()
        val area = RectF(w * 0.03f, h * 0.04f, w * 0.97f, h * 0.96f)
        val cw = area.width() / cols
        val rh = area.height() / rows
        for ((i, entry) in entries.withIndex()) {
            val l = area.left + (i % cols) * cw
            val t = area.top + (i / cols) * rh
            val r = RectF(l + GAP, t + GAP, l + cw - GAP, t + rh - GAP)
            keys.add(Placed(KeyLabel(Blank.INSTANCE, entry.first), K_MENU, ShapeHitTest(r, ID), ID, rect = r,
                action = { menuOpen = false; entry.second() }))
        }
    }

    /**
     * Each entry changes the view state first and then reports the new value, so each callback
     * sees the updated setting.
     */
    private fun menuEntries(): List<Pair<String, () -> Unit>> = listOf(
        tr("\u4e3b\u9898", "Theme") to { themeIdx = (themeIdx + 1) % PALETTES.size; themeChanged?.invoke(themeIdx) },
        tr("\u80cc\u666f\u5f00\u5173", "Backdrop") to { bgIdx = if (bgIdx >= 0) -1 else max(savedBgIdx, 0); bgChanged?.invoke(bgIdx) },
        tr("\u9009\u80cc\u666f", "Pick backdrop") to { pickBackground?.invoke() },
        tr("\u8f93\u5165\u65b9\u6848", "Scheme") to {
            // Moves to the next InputScheme by ordinal, wrapping to the first; the listener
            // applies it, and inputScheme is not changed here.
            val all = InputScheme.values()
            listener?.accept(LayoutOption(all[(inputScheme.ordinal + 1) % all.size]))
        },
        tr("\u8fde\u62fc", "Chain") to { listener?.accept(ControlKey.CHAIN) },
        tr("\u5de6\u53f3\u624b", "Hand") to { changeHand(!leftHanded) },
        tr("\u5e03\u5c40", "Layout") to { cycleLayout() },
        tr("\u6247\u5f62", "Fan shape") to { fanCircle = !fanCircle; fanShapeChanged?.invoke(fanCircle) },
        tr("\u653e\u5927", "Larger") to { setScaleFactor(min(scaleFactor + 0.05f, 1.2f)); scaleChanged?.invoke(scaleFactor) },
        tr("\u7f29\u5c0f", "Smaller") to { setScaleFactor(max(scaleFactor - 0.05f, 0.5f)); scaleChanged?.invoke(scaleFactor) },
        tr("\u62c9\u9ad8", "Taller") to { setFitScale(min(fitScale + 0.05f, 1.5f)); fitChanged?.invoke(fitScale) },
        tr("\u538b\u6241", "Flatter") to { setFitScale(max(fitScale - 0.05f, 0.6f)); fitChanged?.invoke(fitScale) },
        tr("\u4e0a\u79fb", "Up") to { offsetYN -= 0.02f; offsetChanged?.invoke(offsetYN) },
        tr("\u4e0b\u79fb", "Down") to { offsetYN += 0.02f; offsetChanged?.invoke(offsetYN) },
        tr("\u5de6\u79fb", "Left") to { offsetXN -= 0.02f; offsetXChanged?.invoke(offsetXN) },
        tr("\u53f3\u79fb", "Right") to { offsetXN += 0.02f; offsetXChanged?.invoke(offsetXN) },
        tr("\u589e\u9ad8", "Higher") to { resizeWindow(1.1f) },
        tr("\u964d\u4f4e", "Lower") to { resizeWindow(1 / 1.1f) },
        tr("\u5c42\u6570", "Depth") to { depth = if (depth >= 5) 3 else depth + 1; fanPage = 0; depthChanged?.invoke(depth) },
        tr("\u6309\u952e\u97f3", "Key sound") to {
            // off, then style 0, then style 1
            if (!soundOn) { soundOn = true; soundStyle = 0 } else if (soundStyle == 0) soundStyle = 1 else soundOn = false
            soundChanged?.invoke(soundOn, soundStyle)
        },
        tr("\u63a8\u5e7f", "Promotions") to { promotionsEnabled = !promotionsEnabled; promotionsChanged?.invoke(promotionsEnabled) },
        tr("\u5907\u5fd8", "Memos") to { openMemo?.invoke() },
        tr("\u5e38\u7528\u8bed", "Phrases") to { openPhrases?.invoke() },
        tr("\u7eaa\u5ff5\u65e5", "Birthdays") to { openAnniversaries?.invoke() },
        tr("\u66f4\u65b0", "Update") to { openUpdate?.invoke() },
        tr("\u5206\u4eab", "Share") to { share?.invoke() },
        tr("\u4e8c\u7ef4\u7801", "QR code") to { showQr = true; if (shareQr == null) shareQrNeeded?.invoke() },
        tr("\u5b98\u7f51", "Website") to { openLink?.invoke(RELEASE_URL) },
        tr("\u5207\u6362\u8f93\u5165\u6cd5", "Switch IME") to { listener?.accept(ControlKey.SWITCH_IME) },
        tr("\u5173\u95ed", "Close") to {}
    )

    private fun resizeWindow(f: Float) {
        // Scales the last fixed height, or the current height the first time; a 600 px keyboard
        // becomes 660 px after Higher.
        winHeight = ((if (winHeight > 0) winHeight else height) * f).toInt()
        requestLayout()
        winHeightChanged?.invoke(winHeight)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // The width keeps the parent's measure, and only the height is overridden.
        if (winHeight > 0) setMeasuredDimension(measuredWidth, winHeight)
    }

    // ---- touch ----

    private fun keyAt(x: Float, y: Float): Placed? = keys.firstOrNull { it.hit.hit(x, y) }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        val x = e.x
        val y = e.y
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Lays out again on down, so hit-testing uses the current state even if no draw
                // has happened since it changed.
                layoutKeys()
                downX = x
                downY = y
                repeated = false
                mode = TouchMode.NONE
                val k = keyAt(x, y)
                pressedKey = k
                // A tap outside every menu entry closes the menu.
                if (k == null && menuOpen) menuOpen = false
                if (k != null && k.label.item == BackspaceKey) postDelayed(repeater, 450)
            }
            // A second finger on a shown photo starts a pinch from the current zoom and finger
            // span.
            MotionEvent.ACTION_POINTER_DOWN -> if (photoShown && e.pointerCount == 2) {
                holdFrom(TouchMode.RADIAL, true, photoZoom, 0f, span(e))
            }
            MotionEvent.ACTION_MOVE -> drag(e)
            MotionEvent.ACTION_UP -> {
                removeCallbacks(repeater)
                val k = pressedKey
                pressedKey = null
                val dx = x - downX
                // After a resize or move, the lift only ends the gesture. A horizontal swipe
                // longer than 12% of the width (120 px on a 1000 px view) turns pages. Otherwise
                // the key pressed at down fires, even after a slide, unless backspace has already
                // repeated.
                if (mode == TouchMode.RADIAL || mode == TouchMode.PAN) mode = TouchMode.NONE
                else if (abs(dx) > width * 0.12f && abs(dx) > abs(y - downY)) swipe(k, dx < 0)
                else if (k != null && !repeated) fire(k)
                // a second tap on the blank side soon after the first switches hands
                else if (k == null && besideFan(x, y)) blankTapAt = if (blankTapAt >= 0 && e.downTime - blankTapAt < ViewConfiguration.getDoubleTapTimeout()) {
                    // After a switch the wait resets to -1, so a third tap starts a new pair.
                    changeHand(!leftHanded)
                    -1L
                } else e.eventTime
            }
            MotionEvent.ACTION_CANCEL -> {
                removeCallbacks(repeater)
                pressedKey = null
            }
        }
        invalidate()
        return true
    }

    /**
     * A sideways swipe turns the suggestion pages on the suggestions or their ring, else the fan pages. Left on the
     * initials opens the finals as the hub does; right on a first page goes from the finals to the initials and
     * from a sheet (123, symbols, emoji, abc) back to the panel before it.
     */
    private fun swipe(k: Placed?, next: Boolean) {
        val hub = hubKey
        val finals = finalGroups?.any { g -> g.any { it.item is FinalKey } } == true
        // && binds before ||, so a swipe starting on a suggestion key or anywhere on the band
        // pages suggestions. Going back stops at page 0, and going forward is clamped by the next
        // layout.
        if (k != null && k.kind == K_SUG || onRing(downX, downY)) {
            sugPage = max(0, sugPage + if (next) 1 else -1)
        } else if (next && panel == CandidateKind.PINYIN && !finals && (hub == ControlKey.FINALS_HUB || hub is InitialLabel)) {
            listener?.accept(hub)
        } else if (!next && fanPage == 0 && (finals || panel != CandidateKind.PINYIN)) {
            // Both replies go to the listener, which acts on them; the fan page is not changed
            // here.
            listener?.accept(if (finals) ControlKey.INITIALS_HUB else ControlKey.UNDO)
        } else if (pageCount > 1) {
            // Fan pages are clamped here and do not wrap around.
            fanPage = (fanPage + if (next) 1 else -1).coerceIn(0, pageCount - 1)
        }
    }

    /** Starts a hold gesture: the key under the finger is let go and the gesture works from ([sx], [sy]) and [dist]. */
    private fun holdFrom(m: TouchMode, photo: Boolean, sx: Float, sy: Float, dist: Float) {
        // Clearing the repeat and the pressed key means the lift that ends the gesture fires
        // nothing.
        removeCallbacks(repeater)
        pressedKey = null
        mode = m
        onPhoto = photo
        start.set(sx, sy)
        startDist = dist
    }

    /**
     * A finger that moves at once slides; after a hold it resizes the fan from the candidate ring (out grows, in
     * shrinks), moves the photo from exposed background or else moves the keyboard. Two fingers zoom the photo.
     */
    private fun drag(e: MotionEvent) {
        // Past the touch slop the touch becomes a slide. If it first moved only after the
        // long-press timeout, it becomes a hold instead: a resize when it started on the band, a
        // photo move when a photo shows and no key was under the finger, and a keyboard move
        // otherwise.
        if (mode == TouchMode.NONE && hypot(e.x - downX, e.y - downY) > ViewConfiguration.get(context).scaledTouchSlop) {
            val photo = photoShown && pressedKey == null
            mode = TouchMode.ARC
            // A backspace that has already repeated never turns into a hold.
            if (!repeated && e.eventTime - e.downTime >= ViewConfiguration.getLongPressTimeout()) {
                if (onRing(downX, downY)) holdFrom(TouchMode.RADIAL, false, scaleFactor, 0f, fromCentre(downX, downY).length())
                else holdFrom(TouchMode.PAN, photo, if (photo) photoDx else offsetXN, if (photo) photoDy else offsetYN, 0f)
            }
        }
        // The new position is the start plus the finger's travel as a fraction of the view: start
        // 0.1 and 50 px to the right in a 1000 px view gives 0.15.
        val fx = start.x + (e.x - downX) / width
        val fy = start.y + (e.y - downY) / height
        when {
            // The pinch scales the starting zoom by the span ratio, kept between 1 and 4; zoom 1
            // with the span going from 200 to 300 gives 1.5.
            mode == TouchMode.RADIAL && onPhoto -> if (e.pointerCount > 1) photoZoom = (start.x * span(e) / startDist).coerceIn(1f, 4f)
            mode == TouchMode.RADIAL -> {
                // The ring resize scales the starting factor by the ratio of distances from the
                // centre, kept in 0.5 to 1.2; going from 300 px out to 330 px at scale 1 gives
                // 1.1.
                setScaleFactor((start.x * fromCentre(e.x, e.y).length() / startDist).coerceIn(0.5f, 1.2f))
                scaleChanged?.invoke(scaleFactor)
            }
            mode == TouchMode.PAN && onPhoto -> { photoDx = fx; photoDy = fy }
            mode == TouchMode.PAN -> {
                // Both offsets are reported on every move, each through its own callback.
                offsetXN = fx
                offsetYN = fy
                offsetXChanged?.invoke(fx)
                offsetChanged?.invoke(fy)
            }
        }
    }

    /**
     * At least 1 px, so the pinch ratio never divides by zero.
     */
    private fun span(e: MotionEvent) = max(1f, hypot(e.getX(0) - e.getX(1), e.getY(0) - e.getY(1)))

    /** On the band of the candidate ring. */
    private fun onRing(x: Float, y: Float) =
        track?.let { SectorHitArea(it.cx, it.cy, trackArc.first, trackArc.second, true, trackTx, 1, it.ri, it.ro, 0f).hit(x, y) } == true

    /** A point relative to the fan's centre on screen. */
    private fun fromCentre(x: Float, y: Float): PointF {
        // Uses the unscaled layout plus the offsets, since scaling about the centre leaves the
        // centre in place.
        val rl = RingLayout(width.toFloat(), height.toFloat())
        return PointF(x - rl.centerX - offsetXN * width, y - rl.centerY - offsetYN * height)
    }

    /** The blank side beside the fan: level with it and outside its candidate ring. */
    private fun besideFan(x: Float, y: Float): Boolean {
        val p = fromCentre(x, y)
        // Beside the fan means horizontally beyond the scaled outer radius and vertically within
        // that radius stretched by fitScale, matching the fan's vertical scale.
        val r = RingLayout(width.toFloat(), height.toFloat()).outerRadius * scaleFactor
        return abs(p.x) > r && abs(p.y) < r * fitScale
    }

    private fun fire(k: Placed) {
        val action = k.action
        if (action != null) {
            // Keys with their own action (menu, more, bar, QR) skip both the sound and the
            // listener.
            action()
            return
        }
        val item = k.label.item
        if (item == Blank.INSTANCE) return
        if (soundOn) click(item)
        // Page keys move the fan page here, within the current count, and the listener also
        // receives them.
        if (item == ControlKey.PREV_PAGE) fanPage = max(0, fanPage - 1)
        if (item == ControlKey.NEXT_PAGE) fanPage = min(pageCount - 1, fanPage + 1)
        listener?.accept(item)
    }

    private fun click(item: Item) {
        // Without an AudioManager nothing plays. Style 1 uses one click for every key, while style
        // 0 picks a sound by key.
        val am = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return
        am.playSoundEffect(when {
            soundStyle == 1 -> AudioManager.FX_KEY_CLICK
            item == BackspaceKey -> AudioManager.FX_KEYPRESS_DELETE
            item == ControlKey.SPACE -> AudioManager.FX_KEYPRESS_SPACEBAR
            item == ControlKey.ENTER || item == ControlKey.SEND -> AudioManager.FX_KEYPRESS_RETURN
            else -> AudioManager.FX_KEYPRESS_STANDARD
        })
    }

    /** Backspace held down repeats. */
    private fun repeatKey() {
        // Stops once the finger has lifted or turned into a hold; otherwise it marks the press as
        // repeated, fires again and re-posts every 60 ms.
        val k = pressedKey ?: return
        if (k.label.item != BackspaceKey) return
        repeated = true
        fire(k)
        postDelayed(repeater, 60)
    }

    // ---- drawing ----

    override fun onDraw(canvas: Canvas) {
        layoutKeys()
        val p = palette()
        val w = width.toFloat()
        val h = height.toFloat()
        // The frame is used only while a backdrop is on, and photoShown tells the touch code
        // whether there is a photo to pan or zoom.
        val photo = (backdropFrame?.invoke() as? Bitmap)?.takeIf { bgIdx >= 0 }
        photoShown = photo != null
        if (photo != null) {
            // the user's photo, GIF or video frame fills the view, cropped to its shape, zoomed and moved by hand
            val s = max(w / photo.width, h / photo.height) * photoZoom
            // The cover scale is the larger of the two ratios, times the zoom: a 500×1000 photo in
            // a 1000×600 view scales by 2. Each shift is limited to half the overflow on either
            // side, so no edge of the view is left uncovered.
            photoDx = photoDx.coerceIn(-abs(photo.width * s - w) / 2 / w, abs(photo.width * s - w) / 2 / w)
            photoDy = photoDy.coerceIn(-abs(photo.height * s - h) / 2 / h, abs(photo.height * s - h) / 2 / h)
            val l = (w - photo.width * s) / 2 + photoDx * w
            val t = (h - photo.height * s) / 2 + photoDy * h
            canvas.drawBitmap(photo, null, RectF(l, t, l + photo.width * s, t + photo.height * s), null)
        } else if (bgIdx >= 0) {
            // Preset indices wrap by modulo, so any non-negative index picks a preset.
            val g = BACKDROPS[bgIdx % BACKDROPS.size]
            fill.shader = LinearGradient(0f, 0f, 0f, h, g.first, g.second, Shader.TileMode.CLAMP)
            canvas.drawRect(0f, 0f, w, h, fill)
            fill.shader = null
        } else {
            canvas.drawColor(p.bg)
        }
        (backdropDelay?.invoke() as? Long)?.let { if (it > 0) redrawIn(it) }
        // The bar, tip and cards are hidden under the menu and the QR overlay, and the cards show
        // only on the fan in normal mode.
        if (!menuOpen && !showQr) {
            drawTopBar(canvas, p, w, h)
            drawTip(canvas, p)
            if (layoutMode == 0 && normalMode) drawCards(canvas, p, w, h)
        }
        // The band is drawn before the keys, so it sits under them.
        track?.let { drawTrack(canvas, it) }
        for (k in keys) drawKey(canvas, k, p)
        if (showQr) drawQr(canvas, p, w, h)
        // The replayed-touch marker is a translucent dot sized at 3% of the height.
        if (touchX >= 0f) {
            fill.color = p.accent
            fill.alpha = 140
            canvas.drawCircle(touchX, touchY, h * 0.03f, fill)
            fill.alpha = 255
        }
    }

    private fun drawTopBar(canvas: Canvas, p: Palette, w: Float, h: Float) {
        // Only when suggestions are on the ring does the strip carry the preview and the carousel.
        if (layoutMode != 0 || sugPos != SugPos.RING) return
        val barH = h * 0.1f
        if (hasEditorText) {
            textPaint.color = p.text
            textPaint.alpha = 170
            textPaint.textSize = barH * 0.36f
            textPaint.textAlign = Paint.Align.LEFT
            val line = editorPreview.replace('\n', ' ')
            val room = w * 0.52f
            // Measuring the reversed line counts the characters that fit from its end, so a long
            // line shows its last words within 52% of the width.
            val shown = line.takeLast(textPaint.breakText(line.reversed(), true, room, null))
            drawOnBackdrop(canvas, shown, GAP * 4, barH * 0.62f, p)
            textPaint.textAlign = Paint.Align.CENTER
            textPaint.alpha = 255
        }
        val frames = adFrames
        if (normalMode && promotionsEnabled && adCarousel.isNotEmpty() && frames != null) {
            // Each carousel item shows for 4 s, cycling by uptime, and the 200 ms redraws pick up
            // new frames.
            val index = ((SystemClock.uptimeMillis() / 4000) % adCarousel.size).toInt()
            val bmp = frames(index) as? Bitmap
            if (bmp != null) canvas.drawBitmap(bmp, null, RectF(w - barH * 1.6f, 0f, w, barH), null)
            redrawIn(200)
        }
    }

    /** Redraws in [ms] unless a redraw is already due sooner. */
    private fun redrawIn(ms: Long) {
        // Keeps the earliest pending redraw: one due in 300 ms stays when 1000 ms is asked for,
        // and is replaced when 100 ms is asked for.
        val now = SystemClock.uptimeMillis()
        if (redrawAt > now && redrawAt <= now + ms) return
        redrawAt = now + ms
        removeCallbacks(redraw)
        postDelayed(redraw, ms)
    }

    /** The usage tip, in the band above the space bar. */
    private fun drawTip(canvas: Canvas, p: Palette) {
        // Drawn in the space bar's transformed space, so the tip follows the fan's scale and
        // offset; with no space key there is no tip.
        val t = tip ?: return
        val space = keys.firstOrNull { it.label.item == ControlKey.SPACE } ?: return
        val r = space.rect ?: return
        val text = tr(t.zhText, t.enText)
        canvas.save()
        canvas.translate(space.tx.offsetX, space.tx.offsetY)
        canvas.scale(space.tx.scale, space.tx.scaleY)
        textPaint.color = p.text
        textPaint.alpha = 170
        textPaint.textSize = fitWidth(text, r.height() * 0.3f, r.width())
        drawOnBackdrop(canvas, text, r.centerX(), r.top - r.height() * 0.15f, p)
        textPaint.alpha = 255
        canvas.restore()
    }

    /** Text straight on the backdrop: over a preset or a photo it is outlined in the theme's background colour. */
    private fun drawOnBackdrop(canvas: Canvas, text: String, x: Float, y: Float, p: Palette) {
        // Strokes the text first, at 20% of the text size in the background colour, then fills
        // over it and restores the paint's colour and style.
        if (bgIdx >= 0) {
            val color = textPaint.color
            textPaint.style = Paint.Style.STROKE
            textPaint.strokeWidth = textPaint.textSize * 0.2f
            textPaint.color = p.bg
            canvas.drawText(text, x, y, textPaint)
            textPaint.style = Paint.Style.FILL
            textPaint.color = color
        }
        canvas.drawText(text, x, y, textPaint)
    }

    /** The date card in a top corner (the left one for the right hand), the cards for the editor text in the other. */
    private fun drawCards(canvas: Canvas, p: Palette, w: Float, h: Float) {
        val lines = dateCard.items
        // The date card sits at the left for the right hand and at 76% of the width for the left
        // hand.
        val l = if (leftHanded) w * 0.76f else GAP * 4
        var box = DateCardBox(l, h * 0.11f, l + w * 0.24f - GAP * 4, h * 0.34f, lines.isNotEmpty(), true, leftHanded, false, 0)
        if (!box.details) box = DateCardBox.copy(box, 0f, 0f, 0f, h * 0.24f, 0f, 71)
        fill.color = p.fn
        fill.alpha = 200
        canvas.drawRoundRect(RectF(box.left, box.top, box.right, box.bottom), GAP * 6, GAP * 6, fill)
        fill.alpha = 255
        textPaint.color = p.text
        textPaint.textAlign = if (box.rightAligned) Paint.Align.RIGHT else Paint.Align.LEFT
        val x = if (box.rightAligned) box.right - GAP * 4 else box.left + GAP * 4
        val room = box.right - box.left - GAP * 8
        // Line height is 4.5% of the view height, times the box's scale.
        val lineH = h * 0.045f * box.scale
        val now = Date()
        var y = box.top + lineH
        // The date row is formatted for the language, and the clock row appears only when the box
        // shows a clock.
        for (row in listOfNotNull(SimpleDateFormat(tr("M\u6708d\u65e5 EEEE", "EEE, MMM d"), if (langZh) Locale.CHINESE else Locale.ENGLISH).format(now),
                if (box.clock) SimpleDateFormat("HH:mm", Locale.ROOT).format(now) else null)) {
            textPaint.textSize = fitWidth(row, lineH * 0.7f, room)
            canvas.drawText(row, x, y, textPaint)
            y += lineH
        }
        if (box.details) {
            // The line shown advances every ROTATE ms after the lines were set; 12 s in with 3
            // lines, index 2 shows.
            val since = SystemClock.uptimeMillis() - dateCard.timestamp
            // one line at a time, wrapped to the card
            var rest = lines[(since / ROTATE % lines.size).toInt()].toString()
            textPaint.textSize = lineH * 0.55f
            while (rest.isNotEmpty() && y <= box.bottom - GAP * 2) {
                // Each wrapped row takes at least one character, so an oversized character cannot
                // stall the loop.
                val n = max(1, textPaint.breakText(rest, true, room, null))
                canvas.drawText(rest.take(n), x, y, textPaint)
                rest = rest.drop(n)
                y += lineH * 0.75f
            }
            // Wakes at the next line change, but only when there is more than one line.
            if (lines.size > 1) redrawIn(ROTATE - since % ROTATE)
        }
        // Wakes at the next minute boundary, so the clock stays current.
        if (box.clock) redrawIn(60_000 - System.currentTimeMillis() % 60_000)
        val cards = if (hasEditorText) cardSource?.invoke(editorPreview).orEmpty() else emptyList()
        val fan = CardFan(if (leftHanded) w * 0.15f else w * 0.85f, h * 0.225f, w * 0.14f - GAP * 4, h * 0.115f, leftHanded)
        // A card row is at most 4% of the height, shrunk so every card (its title plus its rows)
        // fits the fan's height; two cards of 2 rows need 6 rows.
        val cardH = min(h * 0.04f, (fan.bottom - fan.top) / max(1, cards.sumOf { it.rows.size + 1 }))
        var top = fan.top
        textPaint.textAlign = Paint.Align.CENTER
        for (card in cards) {
            val r = RectF(fan.cx - fan.rx, top, fan.cx + fan.rx, top + (card.rows.size + 1) * cardH)
            fill.color = p.fn
            fill.alpha = 220
            canvas.drawRoundRect(r, GAP * 3, GAP * 3, fill)
            fill.alpha = 255
            y = r.top + cardH * 0.75f
            for (row in listOf(card.title) + card.rows.map { it.toString() }) {
                textPaint.textSize = fitWidth(row, cardH * 0.6f, r.width() - GAP * 6)
                canvas.drawText(row, r.centerX(), y, textPaint)
                y += cardH
            }
            top = r.bottom
        }
    }

    private fun drawKey(canvas: Canvas, k: Placed, p: Palette) {
        canvas.save()
        canvas.translate(k.tx.offsetX, k.tx.offsetY)
        canvas.scale(k.tx.scale, k.tx.scaleY)
        val pressed = k === pressedKey
        // Pressed beats on, and on beats the key-kind colour.
        fill.color = when {
            pressed -> p.accent
            k.on -> p.hub
            k.kind == K_HUB -> p.hub
            k.kind == K_FN || k.kind == K_SUG || k.kind == K_BAR -> p.fn
            else -> p.key
        }
        textPaint.color = if (pressed) 0xFFFFFFFF.toInt() else p.text
        val s = k.sector
        val r = k.rect
        if (s != null) {
            // A sector with inner radius 0 is the hub, drawn as a disc.
            if (s.innerRadius == 0f) {
                canvas.drawCircle(k.cx, k.cy, s.outerRadius - GAP, fill)
                drawLabel(canvas, k.label, k.cx, k.cy, fitWidth(k.label.text, s.outerRadius * 0.5f, s.outerRadius * 1.6f), 0f)
            } else {
                canvas.drawPath(sectorPath(k.cx, k.cy, s), fill)
                // a final is tinted by its first vowel
                val vowel = if (k.label.item is FinalKey && !pressed) "aeiou\u00fc".indexOf(k.label.text.firstOrNull() ?: ' ') else -1
                // The tint is drawn over the key with the shared path that sectorPath just filled.
                if (vowel >= 0) canvas.drawPath(path, fill.apply { color = VOWEL_TINTS[vowel] })
                val mid = (s.startAngle + s.endAngle) / 2f
                val rm = (s.innerRadius + s.outerRadius) / 2f
                val at = polar(k.cx, k.cy, mid, rm)
                val band = s.outerRadius - s.innerRadius
                val size = labelSize(k.label.text, band * 0.42f, rm, s.endAngle - s.startAngle)
                // labels face the hub on a radial ring, and on the suggestion ring when too wide for the band
                val along = k.radial || (k.kind == K_SUG && textPaint.apply { textSize = size }.measureText(k.label.text) > band * 0.9f)
                drawLabel(canvas, k.label, at.x, at.y, size, if (along) mid + 90f else 0f)
            }
        } else if (r != null) {
            canvas.drawRoundRect(r, GAP * 3, GAP * 3, fill)
            drawLabel(canvas, k.label, r.centerX(), r.centerY(), fitWidth(k.label.text, min(r.height(), r.width()) * 0.42f, r.width() * 0.9f), 0f)
        }
        canvas.restore()
    }

    /** Label size on a ring key of [sweep] degrees at radius [radius], through [BoundsFunction]. */
    private fun labelSize(text: String, base: Float, radius: Float, sweep: Float): Float {
        labelPx = base
        textPaint.textSize = base
        // boundScale is the angle the label needs at this radius with a 15% margin: 60 px at
        // radius 200 needs about 20°. Applied to these fields, loBound gives about half of base
        // for a 10° key.
        boundScale = deg(textPaint.measureText(text) / 0.85f / radius)
        return bounds(sweep) as Float
    }

    private fun fitWidth(text: String, base: Float, room: Float): Float {
        textPaint.textSize = base
        val w = textPaint.measureText(text)
        // Shrinks proportionally only when the text is too wide: 200 px of text in 150 px of room
        // at base 30 gives 22.5.
        return if (w > room && w > 0f) base * room / w else base
    }

    private fun drawLabel(canvas: Canvas, label: KeyLabel, x: Float, y: Float, size: Float, rotate: Float) {
        if (rotate != 0f) {
            canvas.save()
            canvas.rotate(rotate, x, y)
        }
        textPaint.textSize = size
        // The baseline sits 0.35 of the size below the point, and any sub label is drawn at 55%
        // size above it.
        canvas.drawText(label.text, x, y + size * 0.35f, textPaint)
        if (label.sub.isNotEmpty()) {
            textPaint.textSize = size * 0.55f
            canvas.drawText(label.sub, x, y - size * 0.75f, textPaint)
        }
        if (rotate != 0f) canvas.restore()
    }

    private fun sectorPath(cx: Float, cy: Float, s: Sector): Path {
        // Reuses the single path object, so the result must be drawn or copied before the next
        // call. The path runs the outer arc forward and the inner arc backward, then closes.
        val ro = s.outerRadius - GAP
        val ri = s.innerRadius + GAP
        path.reset()
        path.arcTo(RectF(cx - ro, cy - ro, cx + ro, cy + ro), s.outerStartAngle, s.outerEndAngle - s.outerStartAngle, true)
        path.arcTo(RectF(cx - ri, cy - ri, cx + ri, cy + ri), s.innerEndAngle, s.innerStartAngle - s.innerEndAngle)
        path.close()
        return path
    }

    private fun drawTrack(canvas: Canvas, t: SuggestionTrackKey) {
        // trackPath takes a copy, because sectorPath's path is reused by every key drawn after
        // this.
        if (t != trackKey || trackArc != builtArc) {
            trackKey = t
            builtArc = trackArc
            trackPath.set(sectorPath(t.cx, t.cy, sector(t.ri, t.ro, trackArc.first, trackArc.second)))
        }
        canvas.save()
        canvas.translate(trackTx.offsetX, trackTx.offsetY)
        canvas.scale(trackTx.scale, trackTx.scaleY)
        fill.color = t.color
        fill.alpha = 90
        canvas.drawPath(trackPath, fill)
        fill.alpha = 255
        canvas.restore()
    }

    private fun drawQr(canvas: Canvas, p: Palette, w: Float, h: Float) {
        // Dims the whole view, then draws the QR centred at 70% of the shorter side, or a loading
        // text while the bitmap is still null.
        fill.color = 0xCC000000.toInt()
        canvas.drawRect(0f, 0f, w, h, fill)
        val side = min(w, h) * 0.7f
        val box = RectF((w - side) / 2, (h - side) / 2, (w + side) / 2, (h + side) / 2)
        val qr = shareQr
        if (qr != null) {
            canvas.drawBitmap(qr, null, box, null)
        } else {
            textPaint.color = 0xFFFFFFFF.toInt()
            textPaint.textSize = side * 0.08f
            canvas.drawText(tr("\u52a0\u8f7d\u4e2d\u2026", "Loading\u2026"), w / 2, h / 2, textPaint)
        }
    }

    class Palette(val bg: Int, val key: Int, val fn: Int, val text: Int, val accent: Int, val hub: Int)

    companion object {
        /**
         * Key kinds choose the fill colour in drawKey and whether a swipe pages the suggestions.
         */
        private const val K_RING = 0
        private const val K_SUG = 1
        private const val K_HUB = 2
        private const val K_FN = 3
        private const val K_GRID = 4
        private const val K_MENU = 5
        private const val K_BAR = 6
        /**
         * Pixels between neighbouring keys, in layout space.
         */
        private const val GAP = 2f
        /** Milliseconds each date card line is shown. */
        private const val ROTATE = 5000L
        /**
         * The identity transform, for keys that do not move with the fan.
         */
        private val ID = OffsetScale(0f, 0f, 1f, 1f)
        /** Translucent tints of the finals by first vowel: a, e, i, o, u, ü. */
        private val VOWEL_TINTS = intArrayOf(0x66E53935, 0x66FB8C00, 0x6643A047, 0x661E88E5, 0x668E24AA, 0x6600ACC1)
        const val RELEASE_URL = "https://gitee.com/example/ime-release"

        /**
         * Colour literals are written as Long because 0xFF… exceeds the Int range, then narrowed
         * to Int.
         */
        private fun c(v: Long) = v.toInt()
        private val PALETTES = listOf(
            Palette(c(0xFFECEFF1), c(0xFFFFFFFF), c(0xFFCFD8DC), c(0xFF263238), c(0xFF1E88E5), c(0xFFB3E5FC)),
            Palette(c(0xFF1E1F22), c(0xFF34363B), c(0xFF2A2C30), c(0xFFECEFF1), c(0xFF64B5F6), c(0xFF3D5A80)),
            Palette(c(0xFFE3F2FD), c(0xFFFFFFFF), c(0xFFBBDEFB), c(0xFF0D47A1), c(0xFF1565C0), c(0xFF90CAF9)),
            Palette(c(0xFFE8F5E9), c(0xFFFFFFFF), c(0xFFC8E6C9), c(0xFF1B5E20), c(0xFF2E7D32), c(0xFFA5D6A7))
        )
        /** Top and bottom colour of each preset background id of the picker (SavedIds), dark for its dark ids. */
        @JvmField val BACKDROPS = listOf(
            c(0xFFFFF3E0) to c(0xFFFFCC80), c(0xFFE1F5FE) to c(0xFF81D4FA), c(0xFFF3E5F5) to c(0xFFCE93D8),
            c(0xFF37474F) to c(0xFF263238), c(0xFFFF8A65) to c(0xFF7E57C2), c(0xFFFCE4EC) to c(0xFFF48FB1),
            c(0xFF1A237E) to c(0xFF4A148C), c(0xFFEFEBE9) to c(0xFFBCAAA4), c(0xFFE8F5E9) to c(0xFFA5D6A7),
            c(0xFF212121) to c(0xFF000000), c(0xFF1B5E20) to c(0xFF0D3B12), c(0xFF004D40) to c(0xFF311B92),
            c(0xFFFFF176) to c(0xFF4DD0E1), c(0xFFFFFDE7) to c(0xFFFFF59D), c(0xFFE0F7FA) to c(0xFF80DEEA),
            c(0xFF3E2723) to c(0xFF1B0F0B), c(0xFFE3F2FD) to c(0xFF90CAF9), c(0xFFF1F8E9) to c(0xFFC5E1A5),
            c(0xFFFBE9E7) to c(0xFFFFAB91), c(0xFFB71C1C) to c(0xFF1A237E), c(0xFFF5F5F5) to c(0xFFBDBDBD),
            c(0xFFFAFAFA) to c(0xFFECEFF1), c(0xFFFFF8E1) to c(0xFFFFE082), c(0xFF263238) to c(0xFF102027),
            c(0xFFF9FBE7) to c(0xFFE6EE9C), c(0xFF80CBC4) to c(0xFFF48FB1), c(0xFFFFFFFF) to c(0xFFF5F5F5)
        )

        /** Emoji of the emoji panel. */
        val EMOJIS: List<String> = ("\ud83d\ude00 \ud83d\ude03 \ud83d\ude04 \ud83d\ude01 \ud83d\ude06 \ud83d\ude05 \ud83d\ude02 " +
            "\ud83e\udd23 \ud83d\ude0a \ud83d\ude07 \ud83d\ude42 \ud83d\ude43 \ud83d\ude09 \ud83d\ude0c \ud83d\ude0d \ud83e\udd70 " +
            "\ud83d\ude18 \ud83d\ude0b \ud83d\ude1c \ud83e\udd2a \ud83e\udd13 \ud83d\ude0e \ud83e\udd73 \ud83d\ude0f \ud83d\ude12 " +
            "\ud83d\ude1e \ud83d\ude14 \ud83d\ude1f \ud83d\ude15 \ud83d\ude23 \ud83d\ude2b \ud83d\ude29 \ud83e\udd7a \ud83d\ude22 " +
            "\ud83d\ude2d \ud83d\ude24 \ud83d\ude20 \ud83d\ude21 \ud83e\udd2f \ud83d\ude33 \ud83d\ude31 \ud83d\ude28 \ud83d\ude30 " +
            "\ud83d\ude13 \ud83e\udd17 \ud83e\udd14 \ud83e\udd2d \ud83e\udd2b \ud83d\ude36 \ud83d\ude10 \ud83d\ude11 \ud83d\ude2c " +
            "\ud83d\ude44 \ud83d\ude2f \ud83d\ude2e \ud83d\ude32 \ud83e\udd71 \ud83d\ude34 \ud83e\udd24 \ud83d\ude35 \ud83e\udd10 " +
            "\ud83e\udd22 \ud83e\udd27 \ud83d\ude37 \ud83e\udd12 \ud83d\udc4d \ud83d\udc4e \ud83d\udc4f \ud83d\ude4f \ud83e\udd1d " +
            "\ud83d\udcaa \ud83d\udc4c \u270c\ufe0f \ud83e\udd1e \ud83d\udc4b \u2764\ufe0f \ud83d\udc94 \ud83d\udcaf \ud83d\udd25 " +
            "\ud83c\udf89 \ud83c\udf82 \ud83c\udf39 \u2615 \ud83c\udf7a \ud83d\ude18").split(' ').distinct()

        /** Every emoji the keyboard knows: the panel's plus the pictographs of the Unicode emoji blocks. */
        val ALL_EMOJIS: Lazy<List<String>> = lazy {
            // Panel emoji come first in their own order, followed by defined OTHER_SYMBOL code
            // points from the listed ranges that are not already present.
            val all = LinkedHashSet(EMOJIS)
            val blocks = arrayOf(0x1F300..0x1F5FF, 0x1F600..0x1F64F, 0x1F680..0x1F6FF, 0x1F900..0x1F9FF, 0x2600..0x26FF, 0x2700..0x27BF)
            for (block in blocks) for (cp in block) {
                if (Character.isDefined(cp) && Character.getType(cp) == Character.OTHER_SYMBOL.toInt()) all.add(String(Character.toChars(cp)))
            }
            all.toList()
        }

        /** Symbols of the punctuation panel (less [HIDDEN_PUNCTUATION]); their use is recorded. */
        val PUNCTUATION: List<String> = ("\uff0c \u3002 \uff1f \uff01 \u3001 \uff1a \uff1b \u201c \u201d \u2018 \u2019 \uff08 \uff09 " +
            "\u300a \u300b \u3010 \u3011 \u2026 \u2014 \u00b7 \uff5e , . ? ! : ; \" ' ( ) [ ] { } < > - _ + = * / \\ | " +
            "@ # $ % ^ & ~ ` \u00a5").split(' ')

        /** Punctuation typed on other keys (hubs), so neither on the panel nor offered as suggestion. */
        val HIDDEN_PUNCTUATION: Set<String> = setOf(".", "'")

        @JvmStatic
        fun runDeferred(owner: KeyboardView) {
            // Entry point that reruns the backspace repeat on this view.
            owner.repeatKey()
        }

        /** Label size for a ring key of [sweep] degrees: [labelPx] shrunk by [hiBoundOf] the label's overflow. */
        @JvmStatic
        fun loBound(kb: KeyboardView, sweep: Float): Float = kb.labelPx * hiBoundOf(kb.boundScale / sweep)

        /** Shrink factor for a label [overflow] times wider than its key; at most 1. */
        @JvmStatic
        fun hiBoundOf(overflow: Float): Float = 1f / max(1f, overflow)

        /**
         * Degree and radian conversions; layout angles are in degrees and trigonometry takes
         * radians.
         */
        private fun rad(d: Float) = (d * PI / 180.0).toFloat()
        private fun deg(r: Float) = (r * 180.0 / PI).toFloat()
        private fun polar(cx: Float, cy: Float, angle: Float, r: Float) =
            PointF(cx + r * cos(rad(angle)), cy + r * sin(rad(angle)))
    }
}
