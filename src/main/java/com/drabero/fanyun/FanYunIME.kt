/*
 * The input method service: it builds the keyboard view, wires its callbacks to FanYunActions,
 * SettingsAction and AnimFrameTask, and gives CandidateController the editor and clipboard through
 * ImeHost. The engine's assets load once in prepareEngine before the first view. Settings are read
 * from the preferences each time onCreateInputView builds a view, and learned usage is written
 * back when the input view closes or the service is destroyed. Network work (update check,
 * promotions, rates) runs on background threads only after privacyAccepted, and results that touch
 * the view go through handler to the main thread. The companion holds the text helpers behind the
 * calculator, currency and amount cards.
 */
package com.drabero.fanyun

import android.content.ClipboardManager
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.BitmapFactory
import android.inputmethodservice.InputMethodService
import android.net.Uri
import android.os.Handler
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputMethodManager
import app.ui.AnimFrameTask
import app.ui.CalendarEntry
import app.ui.CalendarKind
import app.ui.Card
import app.ui.CardKind
import app.ui.CandidateController
import app.ui.CandidateKind
import app.ui.CharTable
import app.ui.Composer
import app.ui.ExpressionParser
import app.ui.FanYunActions
import app.ui.ImeHost
import app.ui.InputScheme
import app.ui.KeyboardView
import app.ui.LayoutLoader
import app.ui.MediaItem
import app.ui.MediaLoader
import app.ui.MemoPrefsReader
import app.ui.PrefsChangeListener
import app.ui.Promotion
import app.ui.RemoteFetchTask
import app.ui.SettingsAction
import app.ui.SortKeyComparator
import app.ui.TiebreakComparator
import app.ui.UsageStats
import app.ui.UsageTip
import app.ui.UsageTips
import app.ui.VersionInfo
import app.ui.parseVersion
import app.ui.readWords
import java.io.File
import java.net.URL
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.Executors
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

/**
 * The input method: hosts the fan keyboard and its CandidateController, keeps its settings in the
 * "ime" preferences and feeds the view the online content (promotions, share image, rates).
 */
class FanYunIME : InputMethodService(), ImeHost {
    /**
     * Set by onCreateInputView and null before the first view, so every caller checks it.
     */
    @JvmField var keyboardView: KeyboardView? = null
    /**
     * The controller receives this service as its ImeHost.
     */
    @JvmField val engine = CandidateController(this)
    @JvmField val state = State()
    /**
     * Written by checkUpdate on a background thread; stays null until a manifest has been parsed.
     */
    @JvmField var updateInfo: VersionInfo? = null
    /**
     * Replaced on the main thread at the end of loadPromotions.
     */
    @JvmField var promotion: Promotion? = null
    /** Carousel of promotion media, index i stored as adMediaDir()/i. */
    @JvmField var adCarousel: List<MediaItem> = emptyList()
    /** Loaded carousel media by index. */
    @JvmField val promotionCache = HashMap<Int, MediaLoader>()
    /** A share-image fetch is queued or running. */
    @JvmField @Volatile var shareFetching = false
    /** rates.json as read: {"base", "rates": {CODE: units per base}, "t": fetch time}. */
    @JvmField @Volatile var rates: JSONObject? = null
    /**
     * Set before a rates fetch is queued in onStartInputView, so that a second view start does not
     * queue another one.
     */
    @JvmField @Volatile var ratesFetching = false

    /**
     * Written inside the synchronized prepareEngine but read without the lock by saveUsage and
     * prepareEngine, hence volatile.
     */
    @Volatile private var prepared = false
    /**
     * The editor from the latest onStartInput or onStartInputView, used first by editorInfo.
     */
    private var startedEditor: EditorInfo? = null
    /**
     * The backdrop loader and the lastModified time of the file it was built from; loadMedia
     * rebuilds the loader when that time changes.
     */
    private var backdrop: MediaLoader? = null
    private var backdropStamp = 0L
    /**
     * Kept in a field because SharedPreferences holds its listeners only weakly, and onDestroy
     * needs the same object to unregister.
     */
    private val prefsListener = PrefsChangeListener(this)
    /**
     * Lazy, so the main looper is read only when the handler is first used.
     */
    private val handler by lazy { Handler(mainLooper) }

    /**
     * Falls back to currentInputConnection when no connection was assigned.
     */
    override var inputConnection: InputConnection? = null
        get() = field ?: currentInputConnection

    /**
     * Never null: the last fallback is an empty EditorInfo.
     */
    override val editorInfo: EditorInfo
        get() = startedEditor ?: currentInputEditorInfo ?: EditorInfo()

    override val clipboardText: CharSequence?
        get() {
            val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            // Null when the clipboard has no clip or the clip has no items; otherwise the first
            // item coerced to text.
            return cm.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(this)
        }

    override fun sendKeyTap(code: Int) {
        // A down event followed by an up event makes one complete key tap.
        inputConnection?.sendKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        inputConnection?.sendKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
    }

    override fun finishActivity() {
        // Hides the keyboard window.
        requestHideSelf(0)
    }

    override fun showImePicker() {
        (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager).showInputMethodPicker()
    }

    fun prefs(): SharedPreferences = getSharedPreferences("ime", MODE_PRIVATE)

    /** The language setting: the saved one if the keyboard offers it, else the system's. */
    inner class State {
        fun applyLanguage() {
            val kb = keyboardView ?: return
            val saved = prefs().getString("lang", null)
            // A saved language is used only if the keyboard offers it; a saved "fr" that is not
            // offered falls back to the system, which gives "zh" or otherwise "en".
            kb.lang = if (saved != null && kb.languages.any { it.first == saved }) saved
                else if (Locale.getDefault().language == "zh") "zh" else "en"
            kb.invalidate()
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Lets static code reach the running service; onDestroy clears it only if it still points
        // here.
        instance = this
        val prefs = prefs()
        prefs.registerOnSharedPreferenceChangeListener(prefsListener)
        // The setting, or RATES_URL when it is unset, becomes the only rate source.
        rateUrls = arrayOf(prefs.getString("ratesUrl", RATES_URL)!!)
        // Rates saved on disk are loaded first, so currency cards work before any fetch finishes.
        rates = readRates()
        Executors.newSingleThreadExecutor().execute(RemoteFetchTask(this, 1))
        // The update check and promotions reach the network only after the privacy notice was
        // accepted.
        if (prefs.getBoolean("privacyAccepted", false)) {
            Executors.newSingleThreadExecutor().execute { checkUpdate() }
            if (prefs.getBoolean("promotionsEnabled", true)) thread { FanYunActions(this, 20).invoke() }
        }
    }

    override fun onDestroy() {
        prefs().unregisterOnSharedPreferenceChangeListener(prefsListener)
        saveUsage()
        if (instance === this) instance = null
        super.onDestroy()
    }

    /** Loads what the pad bench loads (layout, syllables, English words, saved usage, dictionary), once. */
    @Synchronized
    fun prepareEngine() {
        // Assets are parsed once per service; later calls return at once.
        if (prepared) return
        val ctl = engine
        // The table is built before the composer, because the composer takes it.
        ctl.layout = LayoutLoader(JSONObject(assets.open("layout.json").bufferedReader().readText()))
        ctl.table = CharTable(assets.open("syllables.txt").bufferedReader().lineSequence())
        ctl.composer = Composer(ctl.table)
        // The English word list is optional: a missing or unreadable asset leaves wordIndex null.
        ctl.wordIndex = runCatching { assets.open("en_words.txt").bufferedReader().readWords() }.getOrNull()
        val usageFile = File(filesDir, "usage.tsv").takeIf { it.exists() }
        if (usageFile != null) {
            // The stats are assigned only after the whole file parsed, so an unreadable usage.tsv
            // keeps the composer's own usage instead of a partial one.
            runCatching {
                val stats = UsageStats()
                usageFile.bufferedReader().forEachLine { stats.parseLine(it) }
                ctl.composer.usage = stats
            }
        }
        ctl.composer.usage.compact()
        ctl.composer.warmUp()
        // Set last, so an exception above leaves prepared false and the next call tries again.
        prepared = true
    }

    /** Runs on the loader thread once the wubi table is in the engine: a wubi board redraws with it. */
    fun onCodeTableLoaded() {
        // Posted because it runs on the loader thread and the view may only be touched on the main
        // thread.
        handler.post {
            val kb = keyboardView
            if (kb != null && kb.inputScheme == InputScheme.WUBI) engine.refreshKeyboard()
        }
    }

    override fun onCreateInputView(): View {
        // The engine must hold its layout and tables before a view is attached to it.
        prepareEngine()
        val p = prefs()
        val kb = KeyboardView(this)
        // keyboardView is set before applyLanguage, which returns early while it is null.
        keyboardView = kb
        kb.setListener(engine)
        kb.leftHanded = p.getBoolean("left", false)
        state.applyLanguage()
        // Float settings fall back to their defaults, 0.8 for scale and 1 for scaleU, when unset.
        kb.setScaleFactor(p.getFloat("scale", 0.8f))
        kb.setFitScale(p.getFloat("scaleU", 1f))
        kb.offsetXN = p.getFloat("offX", 0f)
        kb.offsetYN = p.getFloat("offY", 0f)
        kb.winHeight = p.getInt("winh", 0)
        kb.themeIdx = p.getInt("theme", 0)
        kb.bgIdx = p.getInt("bgsave", -1)
        kb.bgIdx = p.getInt("bgidx", -1)
        kb.depth = p.getInt("depth", 4)
        kb.layoutMode = p.getInt("layoutMode", 0)
        kb.fanCircle = p.getBoolean("fanShape", true)
        kb.soundOn = p.getBoolean("soundOn", false)
        kb.soundStyle = p.getInt("soundStyle", 0)
        kb.promotionsEnabled = p.getBoolean("promotionsEnabled", true)
        kb.setOnOpenMemo(FanYunActions(this, 0))
        kb.setOnOpenPhrases { startActivity(Intent(this, PhrasesActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
        kb.setOnOpenAnniversaries { startActivity(Intent(this, AnniversaryActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
        kb.setOnOpenUpdate(FanYunActions(this, 1))
        kb.setOnPromotionClick(FanYunActions(this, 2))
        kb.setOnOpenLink(FanYunActions(this, 3))
        kb.setOnWinHeightChanged(FanYunActions(this, 4))
        kb.setOnOffsetChanged(FanYunActions(this, 5))
        kb.setOnOffsetXChanged(FanYunActions(this, 6))
        kb.setOnHandChanged(FanYunActions(this, 7))
        val chain = FanYunActions(this, 8)
        engine.onChainChanged = { chain(it) }
        kb.onSchemeChanged = FanYunActions(this, 9)
        kb.setOnThemeChanged(FanYunActions(this, 10))
        kb.setOnDepthChanged(FanYunActions(this, 11))
        kb.setOnPickBackground(FanYunActions(this, 12))
        kb.setOnShare(FanYunActions(this, 13))
        kb.setOnLangChanged(FanYunActions(this, 14))
        kb.setOnScaleChanged(FanYunActions(this, 15))
        kb.setOnFitChanged(FanYunActions(this, 16))
        kb.setOnLayoutModeChanged(FanYunActions(this, 17))
        kb.setOnFanShapeChanged(FanYunActions(this, 18))
        kb.setOnSoundChanged(FanYunActions(this, 19))
        kb.setOnBgChanged(SettingsAction(this, kb, 0))
        kb.setOnPromotionsChanged(SettingsAction(kb, this))
        kb.setOnShareQr(SettingsAction(this, kb, 0))
        kb.setAdFrames { index: Int -> AnimFrameTask(this, index, 0).invoke() }
        kb.setBackdropFrames(AnimFrameTask(this, BACKDROP, 0), AnimFrameTask(this, BACKDROP, 1))
        kb.setCardSource { cardsFor(it) }
        kb.adCarousel = adCarousel
        // Empty when promotions are off or no promotion has been loaded yet.
        kb.promotionText = if (kb.promotionsEnabled) promotion?.promotionText ?: "" else ""
        val share = File(filesDir, "share.png")
        // The saved share image is decoded again each time a view is built.
        if (share.exists()) kb.shareQr = share.readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        // Panel history is cleared only when a new view replaces the one the engine had.
        if (engine.keyboardView !== kb) engine.panelHistory.clear()
        engine.keyboardView = kb
        engine.setChainEnabled(p.getBoolean("chain", false))
        kb.panel = if (kb.langZh) CandidateKind.PINYIN else CandidateKind.TOKEN
        val schemes = InputScheme.values()
        val scheme = p.getInt("scheme", 0)
        // Index 0 leaves the engine's scheme as it is, and a stored index outside 1 until
        // schemes.size is ignored.
        if (scheme in 1 until schemes.size) engine.setInputScheme(schemes[scheme])
        // Posted, so warmUp runs after the view has been attached.
        kb.post { kb.warmUp() }
        return kb
    }

    override fun onStartInput(attribute: EditorInfo?, restarting: Boolean) {
        super.onStartInput(attribute, restarting)
        // Stored even when null, so editorInfo then falls back to currentInputEditorInfo.
        startedEditor = attribute
    }

    override fun onStartInputView(info: EditorInfo?, restarting: Boolean) {
        super.onStartInputView(info, restarting)
        // A null info keeps the editor recorded by onStartInput.
        if (info != null) startedEditor = info
        val kb = keyboardView ?: return
        engine.refreshKeyboard()
        engine.updateEditorPreview()
        SettingsAction(this, kb, 0).invoke()
        // Recomputed each time the keyboard opens, so the date lines follow today's date.
        kb.dateCardLines = dateCardLines()
        kb.tip = usageTip()
        val r = rates
        if (prefs().getBoolean("privacyAccepted", false) && !ratesFetching &&
            (r == null || System.currentTimeMillis() - r.optLong("t") > RATES_MAX_AGE)) {
            // Set before the task is queued, so a start that follows quickly sees the flag.
            ratesFetching = true
            Executors.newSingleThreadExecutor().execute(RemoteFetchTask(this, 3))
        }
    }

    override fun onUpdateSelection(oldSelStart: Int, oldSelEnd: Int, newSelStart: Int, newSelEnd: Int,
                                   candidatesStart: Int, candidatesEnd: Int) {
        super.onUpdateSelection(oldSelStart, oldSelEnd, newSelStart, newSelEnd, candidatesStart, candidatesEnd)
        // the editor changed (a key event such as Enter lands after the key's own refresh): capitals and preview follow it
        engine.refreshKeyboard()
    }

    override fun onFinishInputView(finishingInput: Boolean) {
        super.onFinishInputView(finishingInput)
        saveUsage()
    }

    /** Writes the learned usage as the bench does: to a temporary file, then over usage.tsv. */
    private fun saveUsage() {
        // Nothing is written before the engine was prepared or while the usage is unchanged.
        if (!prepared || !engine.composer.usage.dirty) return
        val tmp = File(filesDir, "usage.tsv.tmp")
        runCatching {
            tmp.bufferedWriter().use { engine.composer.usage.write(it) }
            // Writing to a temporary file first means a failed write leaves the existing usage.tsv
            // untouched.
            tmp.renameTo(File(filesDir, "usage.tsv"))
        }
    }

    /** Reads the update manifest from the release server (setting versionUrl). */
    private fun checkUpdate() {
        runCatching {
            // The versionUrl setting overrides the default manifest address.
            val url = prefs().getString("versionUrl", VERSION_URL)!!
            // Any network or JSON failure leaves updateInfo as it was.
            updateInfo = parseVersion(JSONObject(String(download(url), Charsets.UTF_8)))
        }
    }

    /**
     * Reads the promotion config from the promotion server (setting promoUrl), or the cached copy
     * "adcfg" when offline: {"rev", "text", "url", "media": [media URLs]}. Media are downloaded
     * once per URL; the bar text and the carousel are then handed to the view.
     */
    fun loadPromotions() {
        val p = prefs()
        // Nothing is fetched or shown while promotions are off.
        if (!p.getBoolean("promotionsEnabled", true)) return
        var cfg = runCatching { JSONObject(String(download(p.getString("promoUrl", PROMO_URL)!!), Charsets.UTF_8)) }.getOrNull()
        if (cfg != null) {
            // A fresh config replaces the cached copy, so it can be used offline later.
            p.edit().putString("adcfg", cfg.toString()).apply()
        } else {
            // With no network copy and no readable cached copy, nothing changes.
            cfg = p.getString("adcfg", null)?.let { runCatching { JSONObject(it) }.getOrNull() } ?: return
        }
        // Empty text or url strings become null.
        val promo = Promotion(cfg.optString("text").ifEmpty { null }, cfg.optString("rev"), cfg.optString("url").ifEmpty { null })
        val media = cfg.optJSONArray("media")
        val items = ArrayList<MediaItem>()
        for (i in 0 until (media?.length() ?: 0)) {
            // media is non-null here, because the loop has no iterations when it is null.
            val url = media!!.optString(i)
            val file = File(adMediaDir(), i.toString())
            val key = "admedia.key$i"
            // A file is downloaded again when the URL stored for its index differs or the file is
            // missing. The key is removed first, so a failed download leaves no key; a changed URL
            // at index 1 replaces file 1, while an unchanged one with its file present is skipped.
            if (p.getString(key, null) != url || !file.exists()) {
                p.edit().remove(key).apply()
                runCatching {
                    file.writeBytes(download(url))
                    p.edit().putString(key, url).apply()
                }
            }
            // The item gets its file only when the key confirms the file holds this url; otherwise
            // the file is null.
            items.add(MediaItem(if (p.getString(key, null) == url) file else null))
        }
        handler.post {
            // Checked again because the setting may have changed while the media downloaded.
            if (!prefs().getBoolean("promotionsEnabled", true)) return@post
            promotion = promo
            // Cached loaders are dropped, because a file at the same index may now hold different
            // media.
            promotionCache.clear()
            adCarousel = items
            keyboardView?.adCarousel = items
            RemoteFetchTask(this, 4).run()
        }
    }

    /**
     * Creates the folder on each call if it is missing.
     */
    fun adMediaDir(): File = File(filesDir, "admedia").apply { mkdirs() }

    /**
     * The media of carousel entry [index], loaded once, or of the user's backdrop for [BACKDROP]
     * (the file "backdrop" in the files folder: a photo, GIF or video). Null when there is none.
     */
    fun loadMedia(index: Int): MediaLoader? {
        if (index == BACKDROP) {
            val file = File(filesDir, "backdrop")
            val current = backdrop
            if (!file.exists()) return null
            // The cached loader is reused while the file's lastModified still matches the time it
            // was built from.
            if (current != null && backdropStamp == file.lastModified()) return current
            // The old loader is marked stopped before it is replaced.
            current?.stopped = true
            backdropStamp = file.lastModified()
            // A failed load stores null, so the next call tries again.
            return runCatching { MediaLoader(file) }.getOrNull().also { backdrop = it }
        }
        promotionCache[index]?.let { return it }
        val file = adCarousel.getOrNull(index)?.photo ?: return null
        // Only loaders that load are cached, so a failure is retried on the next call; an index
        // outside the carousel or an entry without a photo gives null.
        return runCatching { MediaLoader(file) }.getOrNull()?.also { promotionCache[index] = it }
    }

    fun readRates(): JSONObject? =
        runCatching { JSONObject(File(filesDir, "rates.json").readText()) }.getOrNull()

    /** Main thread, after new rates were read: the view redraws its cards with them. */
    fun onRatesUpdated() {
        keyboardView?.invalidate()
    }

    /** What the date card rotates through: the coming birthdays and anniversaries, then the memos. */
    fun dateCardLines(): List<String> {
        // Chinese follows the view's language, or the system language when there is no view.
        val zh = keyboardView?.langZh ?: (Locale.getDefault().language == "zh")
        val lines = ArrayList<String>()
        val now = Calendar.getInstance()
        val entries = ArrayList<CalendarEntry>()
        // A bad entry ends the reading but keeps the entries already added.
        runCatching {
            val array = JSONArray(prefs().getString("anniversaries", "[]"))
            for (i in 0 until array.length()) {
                val o = array.getJSONObject(i)
                val e = CalendarEntry(o.getString("id"), o.getString("title"), o.getInt("year"), o.getInt("month"),
                    o.getInt("day"), CalendarKind.valueOf(o.getString("kind")))
                if (e.isValid) entries.add(e)
            }
        }
        entries.sortWith(TiebreakComparator(SortKeyComparator(0), 0))
        val today = now.get(Calendar.MONTH) + 1 to now.get(Calendar.DAY_OF_MONTH)
        // partition keeps the sort order: coming holds today and later dates this year, later
        // holds dates already past, which recur next year. On Dec 20, Dec 25 is listed before Jan
        // 3.
        val (coming, later) = entries.partition { it.month > today.first || (it.month == today.first && it.day >= today.second) }
        for (e in coming + later) {
            val next = Calendar.getInstance().apply {
                // clear() zeroes the time fields, so both dates fall at midnight.
                clear()
                set(now.get(Calendar.YEAR), e.month - 1, e.day)
                // Dates already past move to next year; Calendar is lenient by default, so Feb 29
                // in a non-leap year becomes Mar 1.
                if (e.month < today.first || (e.month == today.first && e.day < today.second)) add(Calendar.YEAR, 1)
            }
            val start = Calendar.getInstance().apply { clear(); set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH)) }
            // Adding half a day before the integer division rounds to the nearest day, so an hour
            // gained or lost at a daylight-saving change does not drop a day; Dec 20 to Jan 3
            // gives 14.
            val days = ((next.timeInMillis - start.timeInMillis + 43_200_000L) / 86_400_000L).toInt()
            // Only dates within COMING_DAYS are shown; today counts as 0.
            if (days > COMING_DAYS) continue
            // The age is the year of the next occurrence minus the stored year: 1990 with a next
            // date in 2025 gives 35.
            val years = next.get(Calendar.YEAR) - e.year
            val birthday = e.kind == CalendarKind.BIRTHDAY
            lines.add(if (zh) {
                (if (days == 0) "\u4eca\u5929" else "${days}\u5929\u540e") + " \u00b7 ${e.title}" +
                    (if (birthday) " ${years}\u5c81\u751f\u65e5" else " ${years}\u5468\u5e74")
            } else {
                (if (days == 0) "Today" else "In $days days") + " \u00b7 ${e.title}" +
                    (if (birthday) " turns $years" else " $years years")
            })
        }
        // Memos follow the dated lines.
        lines.addAll(MemoPrefsReader.readMemos(prefs()))
        return lines
    }

    /** A tip for the keyboard as it is now set up: with a photo backdrop, on the fan or on the grid. */
    fun usageTip(): UsageTip {
        // A photo counts only while the backdrop is on (bgIdx 0 or more), the same rule
        // BgPickActivity uses.
        val photo = File(filesDir, "backdrop").exists() && (keyboardView?.bgIdx ?: -1) >= 0
        val grid = (keyboardView?.layoutMode ?: 0) == 1
        // Bit 1 is photo and bit 2 is grid: a photo on the grid gives 3, neither gives 0.
        val mode = (if (photo) 1 else 0) or (if (grid) 2 else 0)
        return (UsageTips.tipsByWeight[mode] as List<*>).random() as UsageTip
    }

    /**
     * Cards for the text in the editor (its last line): CALC the value of an expression, CONVERT a
     * currency amount in the other currencies (needs rates), AMOUNT a number in words.
     */
    fun cardsFor(text: String): List<Card> {
        // Only the last line of the text, trimmed, is examined.
        val line = text.substringAfterLast('\n').trim()
        val cards = ArrayList<Card>()
        // The trailing "=" is dropped and the four listed characters are mapped to ASCII *, /, (
        // and ), so the parser sees only ASCII.
        val expr = line.removeSuffix("=").replace('\u00d7', '*').replace('\u00f7', '/')
            .replace('\uff08', '(').replace('\uff09', ')').trim()
        // OPERATOR needs an operator between two operands, so "42" or "-5" alone gives no CALC
        // card.
        if (EXPR.matches(expr) && OPERATOR.containsMatchIn(expr)) {
            val parser = ExpressionParser(expr)
            val value = parser.parseExpression()
            // The parser must consume the whole input, and NaN or infinite results such as 1/0
            // give no card.
            if (value != null && parser.peekChar() == null && !value.isNaN() && !value.isInfinite()) {
                cards.add(Card(CardKind.CALC, expr, listOf("= " + format(value))))
            }
        }
        // Both patterns yield (amount, unit), with the symbol form tried first.
        val money = MONEY_BEFORE.find(line)?.let { it.groupValues[2] to it.groupValues[1] }
            ?: MONEY_AFTER.find(line)?.let { it.groupValues[1] to it.groupValues[2] }
        // An unknown unit gives a null code, so no CONVERT card is made.
        val code = money?.let { CURRENCY_NAMES[it.second.lowercase(Locale.ROOT)] }
        val table = rates?.optJSONObject("rates")
        if (money != null && code != null && table != null) {
            // The base defaults to CNY when the table does not name one.
            val base = rates?.optString("base", "CNY") ?: "CNY"
            val amount = money.first.toDouble()
            // optDouble returns NaN for a missing code, and NaN fails the > 0 test below.
            val perBase = if (code == base) 1.0 else table.optDouble(code)
            if (perBase > 0) {
                val rows = ArrayList<String>()
                for (c in listOf(base) + currencyCodes.map { it.uppercase(Locale.ROOT) }) {
                    val r = if (c == base) 1.0 else table.optDouble(c)
                    // Dividing by perBase converts the amount to base units, and multiplying by r
                    // converts it to c. With 0.14 USD and 0.13 EUR per CNY, "$10" gives CNY 71.43
                    // and EUR 9.29.
                    if (c != code && r > 0) rows.add("$c " + String.format(Locale.ROOT, "%.2f", amount / perBase * r))
                }
                if (rows.isNotEmpty()) cards.add(Card(CardKind.CONVERT, "$code ${money.first}", rows))
            }
        }
        // Without a currency the whole line must be a number; with one, only CNY amounts get a
        // words card.
        val number = if (money == null) NUMBER.matchEntire(line)?.value else money.first.takeIf { code == "CNY" }
        val value = number?.toDoubleOrNull()
        // Below 1e12 the integer part has at most 12 digits, which keeps chineseAmount's group
        // index at 2 or less.
        if (value != null && value < 1e12) {
            cards.add(Card(CardKind.AMOUNT, number, listOf(chineseAmount(value), englishAmount(value))))
        }
        return cards
    }

    companion object {
        /** The running input method, if any. */
        @JvmField var instance: FanYunIME? = null
        private const val RATES_URL = "https://rates.example/currencies/cny.json"
        private const val PROMO_URL = "https://release.example/promotion.json"
        private const val VERSION_URL = "https://git.example/vendor/app-release/raw/master/version.json"
        /**
         * Six hours in milliseconds.
         */
        private const val RATES_MAX_AGE = 6 * 3_600_000L
        /**
         * How many days ahead an anniversary appears on the date card.
         */
        private const val COMING_DAYS = 30
        /** loadMedia index of the user's backdrop. */
        const val BACKDROP = -1

        /** Rate sources tried in order: the setting ratesUrl (a CNY-keyed table or a "rates" table). */
        @JvmField var rateUrls = arrayOf(RATES_URL)

        /** Currencies shown besides CNY, lower case as the CNY-keyed source names them. */
        @JvmField val currencyCodes = arrayOf("usd", "eur", "jpy", "hkd", "gbp", "krw")

        @JvmStatic
        fun openLinkInBrowser(ime: FanYunIME, url: String?) {
            // Blank urls are ignored, and runCatching swallows a failure to start the activity,
            // for example when no app can handle the link.
            if (url.isNullOrBlank()) return
            runCatching {
                ime.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        }

        /**
         * Blocks the calling thread, with 8-second connect and read timeouts, and throws on
         * failure; the callers shown wrap it in runCatching.
         */
        private fun download(url: String): ByteArray {
            val connection = URL(url).openConnection()
            connection.connectTimeout = 8000
            connection.readTimeout = 8000
            return connection.getInputStream().use { it.readBytes() }
        }

        /**
         * Only digits, dots, operators, brackets and spaces; letters or other symbols rule out a
         * CALC card.
         */
        private val EXPR = Regex("""[\d.+\-*/%^()\s]+""")
        private val OPERATOR = Regex("""[\d.)]\s*[-+*/%^]\s*[\d.(]""")
        /**
         * Up to 12 integer digits with at most 2 decimals.
         */
        private val NUMBER = Regex("""\d{1,12}(\.\d{1,2})?""")
        /**
         * Group 1 is a currency symbol and group 2 the amount.
         */
        private val MONEY_BEFORE = Regex("""([$\u00a5\uffe5\u20ac\u00a3])\s*(\d{1,12}(?:\.\d{1,2})?)""")
        /**
         * Amount followed by a unit, matched without regard to case.
         */
        private val MONEY_AFTER = Regex(
            """(\d{1,12}(?:\.\d{1,2})?)\s*(usd|cny|rmb|eur|jpy|hkd|gbp|krw|\u7f8e\u5143|\u7f8e\u91d1|\u4eba\u6c11\u5e01|\u5143|\u5757|\u6b27\u5143|\u65e5\u5143|\u6e2f\u5e01|\u6e2f\u5143|\u82f1\u9551|\u97e9\u5143)""",
            RegexOption.IGNORE_CASE)
        /**
         * Keys are lower case because lookups lowercase the matched unit.
         */
        private val CURRENCY_NAMES = mapOf(
            "$" to "USD", "\u00a5" to "CNY", "\uffe5" to "CNY", "\u20ac" to "EUR", "\u00a3" to "GBP",
            "usd" to "USD", "cny" to "CNY", "rmb" to "CNY", "eur" to "EUR", "jpy" to "JPY", "hkd" to "HKD",
            "gbp" to "GBP", "krw" to "KRW", "\u7f8e\u5143" to "USD", "\u7f8e\u91d1" to "USD",
            "\u4eba\u6c11\u5e01" to "CNY", "\u5143" to "CNY", "\u5757" to "CNY", "\u6b27\u5143" to "EUR",
            "\u65e5\u5143" to "JPY", "\u6e2f\u5e01" to "HKD", "\u6e2f\u5143" to "HKD", "\u82f1\u9551" to "GBP",
            "\u97e9\u5143" to "KRW")

        /**
         * Whole values print without a decimal point; others are rounded to 12 significant digits
         * and stripped of trailing zeros, so 0.1 + 0.2 prints as 0.3.
         */
        private fun format(v: Double): String =
            if (v == Math.rint(v) && Math.abs(v) < 1e15) v.toLong().toString()
            else java.math.BigDecimal(v).round(java.math.MathContext(12)).stripTrailingZeros().toPlainString()

        /** The amount in Chinese capital numerals, e.g. 1005.3 gives 壹仟零伍元叁角. */
        private fun chineseAmount(v: Double): String {
            // digits is indexed by digit value, units by position within a group of four, groups
            // by which group of four.
            val digits = "\u96f6\u58f9\u8d30\u53c1\u8086\u4f0d\u9646\u67d2\u634c\u7396"
            val units = arrayOf("", "\u62fe", "\u4f70", "\u4edf")
            val groups = arrayOf("", "\u4e07", "\u4ebf")
            // Rounding to whole fen first: 12.34 gives fen 1234, yuan 12, jiao 3, cents 4.
            val fen = Math.round(v * 100)
            val yuan = fen / 100
            val jiao = (fen / 10 % 10).toInt()
            val cents = (fen % 10).toInt()
            val sb = StringBuilder()
            if (yuan > 0) {
                val s = yuan.toString()
                // zero records a run of zeros, and one zero digit is written only before the next
                // non-zero digit, so 1005 gets one zero and trailing zeros get none.
                var zero = false
                var groupHas = false
                for (i in s.indices) {
                    val d = s[i] - '0'
                    val pos = s.length - 1 - i
                    if (d == 0) {
                        zero = true
                    } else {
                        if (zero) sb.append(digits[0])
                        zero = false
                        sb.append(digits[d]).append(units[pos % 4])
                        groupHas = true
                    }
                    // At each group boundary the group marker is written only if that group had a
                    // non-zero digit, so 100000000 gets the 10^8 marker but no 10^4 marker.
                    if (pos % 4 == 0) {
                        if (groupHas && pos > 0) sb.append(groups[pos / 4])
                        groupHas = false
                    }
                }
                sb.append('\u5143')
            }
            // With no fraction the whole-amount suffix is added; an amount of 0 gives the
            // zero-yuan text with that suffix.
            if (jiao == 0 && cents == 0) return (if (yuan == 0L) "\u96f6\u5143" else sb.toString()) + "\u6574"
            // With jiao 0 but cents present, a zero digit separates yuan from cents, as for 5.05.
            if (jiao > 0) sb.append(digits[jiao]).append('\u89d2') else if (yuan > 0) sb.append(digits[0])
            if (cents > 0) sb.append(digits[cents]).append('\u5206')
            return sb.toString()
        }

        private val ONES = ("zero one two three four five six seven eight nine ten eleven twelve thirteen fourteen " +
            "fifteen sixteen seventeen eighteen nineteen").split(' ')
        /**
         * Indices 0 and 1 are empty strings and never used, because numbers below 20 go to ONES.
         */
        private val TENS = "  twenty thirty forty fifty sixty seventy eighty ninety".split(' ')

        private fun words(n: Long): String = when {
            n < 20 -> ONES[n.toInt()]
            n < 100 -> TENS[(n / 10).toInt()] + if (n % 10 > 0) "-" + ONES[(n % 10).toInt()] else ""
            n < 1000 -> ONES[(n / 100).toInt()] + " hundred" + if (n % 100 > 0) " " + words(n % 100) else ""
            else -> {
                // Takes the largest scale not above n: 1234 gives one thousand, then words(234)
                // gives two hundred thirty-four.
                val (scale, name) = listOf(1_000_000_000L to "billion", 1_000_000L to "million", 1000L to "thousand").first { n >= it.first }
                words(n / scale) + " " + name + if (n % scale > 0) " " + words(n % scale) else ""
            }
        }

        /** The amount in English words, cents as a fraction, e.g. 12.5 gives twelve and 50/100. */
        private fun englishAmount(v: Double): String {
            val cents = Math.round(v * 100)
            // Cents print as two digits over 100: 12.05 gives twelve and 05/100, and 12.00 gives
            // just twelve.
            return words(cents / 100) + if (cents % 100 > 0) " and %02d/100".format(cents % 100) else ""
        }
    }
}
