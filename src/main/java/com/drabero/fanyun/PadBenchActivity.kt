/*
 * Runs the keyboard view above a calibration bar and a three-line text box, and acts as its own
 * ImeHost, so key output goes into that text box through its input connection. onCreate loads
 * layout, syllable, word and code tables from assets into one CandidateController. It also
 * restores usage statistics and a saved calibration matrix, and ties each keyboard setting to the
 * "ime" preferences. Calibration runs as a session: startCalibration resets the touches and
 * recordTouch gathers four of them. fitAffine then solves a least-squares affine map through
 * solveLinear3 and stores it. onPause and onResume unregister and re-register the settings
 * provider.
 */
package com.drabero.fanyun

import android.app.Activity
import android.content.ClipboardManager
import android.os.Bundle
import android.text.InputType
import android.view.KeyEvent
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import app.ui.CalibrationState
import app.ui.CalibrationView
import app.ui.CandidateController
import app.ui.CharTable
import app.ui.CodeTableParser
import app.ui.Composer
import app.ui.PadController
import app.ui.ImeHost
import app.ui.Keyboard
import app.ui.LayoutLoader
import app.ui.CandidateKind
import app.ui.SugPos
import app.ui.UsageStats
import app.ui.readWords
import java.io.File
import java.util.Locale
import java.util.concurrent.Executors
import kotlin.math.abs
import org.json.JSONObject

class PadBenchActivity : Activity(), ImeHost {
    override val editorInfo = EditorInfo()
    override var inputConnection: InputConnection? = null

    override val clipboardText: CharSequence?
        get() {
            val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            // Returns null when there is no clip or the clip has no items; otherwise the first
            // item is turned into text.
            return cm.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(this)
        }

    /**
     * Sends a down event then an up event; both do nothing while inputConnection is still null,
     * before onCreate sets it.
     */
    override fun sendKeyTap(code: Int) {
        inputConnection?.sendKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        inputConnection?.sendKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
    }

    override fun showImePicker() {
        (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager).showInputMethodPicker()
    }

    override fun finishActivity() {
        finish()
    }

    private val ctl = CandidateController(this)
    /**
     * Reads the whole preference map on each call, so callers always see the latest stored value;
     * the same lambda instance is passed to register and unregister.
     */
    private val settingsProvider: (String) -> Any? = { key -> prefs().all[key] }
    fun prefs() = getSharedPreferences("ime", MODE_PRIVATE)

    lateinit var kb: Keyboard
    private lateinit var overlay: CalibrationView
    private lateinit var edit: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 保持屏幕常亮
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        val json = JSONObject(assets.open("layout.json").bufferedReader().use { it.readText() })
        ctl.layout = LayoutLoader(json)
        ctl.table = assets.open("syllables.txt").bufferedReader().use { CharTable(it.lineSequence()) }
        ctl.composer = Composer(ctl.table)
        // A missing or unreadable word list leaves wordIndex null instead of stopping startup.
        ctl.wordIndex = runCatching {
            assets.open("en_words.txt").bufferedReader().readWords()
        }.getOrNull()
        ctl.codeTable = CodeTableParser.parse(assets.open("wubi86.tsv").bufferedReader())
        val usageFile = File(filesDir, "usage.tsv").takeIf { it.exists() }
        if (usageFile != null) {
            runCatching {
                val composer = ctl.composer
                val reader = usageFile.bufferedReader()
                val stats = UsageStats()
                reader.forEachLine { stats.parseLine(it) }
                // Stats are assigned only after every line is parsed, so a failure partway through
                // keeps the composer's existing usage object.
                composer.usage = stats
            }
        }
        // Compaction runs whether or not a usage file was loaded.
        ctl.composer.usage.compact()
        val saved = prefs().getString("padcal", null)
        // The matrix is stored as comma-joined floats; pieces that are not numbers are dropped,
        // and anything other than exactly six numbers clears the matrix to null, e.g.
        // "1,0,0,0,1,0" is accepted.
        val mat = saved?.split(',')?.mapNotNull { it.toFloatOrNull() }
        CalibrationState.matrix = if (mat != null && mat.size == 6) mat.toFloatArray() else null

        // 后台预热
        Executors.newSingleThreadExecutor().execute {
            ctl.composer.warmUp()
        }

        kb = Keyboard(this).apply {
            setListener(ctl)
            leftHanded = prefs().getBoolean("left", false)
            val savedLang = prefs().getString("lang", null)
            // A saved language counts only if the keyboard lists it; otherwise a "zh" device
            // locale picks "zh" and any other locale picks "en".
            val validLang = if (savedLang != null && languages.any { it.first == savedLang }) savedLang else null
            lang = validLang ?: (if (java.util.Locale.getDefault().language == "zh") "zh" else "en")
            setOnLangChanged { prefs().edit().putString("lang", it).apply() }
            setScaleFactor(prefs().getFloat("scale", 0.8f))
            setOnScaleChanged { prefs().edit().putFloat("scale", it).apply() }
            setFitScale(prefs().getFloat("fitp", 1f))
            setOnFitChanged { prefs().edit().putFloat("fitp", it).apply() }
            offsetYN = prefs().getFloat("offY", 0f)
            offsetXN = prefs().getFloat("offX", 0f)
            setOnOffsetChanged { prefs().edit().putFloat("offY", it).apply() }
            setOnOffsetXChanged { prefs().edit().putFloat("offX", it).apply() }
            setOnHandChanged { prefs().edit().putBoolean("left", it).apply() }
            ctl.setChainEnabled(prefs().getBoolean("chain", false))
            ctl.onChainChanged = { v -> prefs().edit().putBoolean("chain", v).apply() }
            themeIdx = prefs().getInt("theme", 0)
            setOnThemeChanged { prefs().edit().putInt("theme", it).apply() }
            bgIdx = prefs().getInt("bgidx", -1)
            setOnBgChanged { prefs().edit().putInt("bgidx", it).apply() }
            sugPos = SugPos.RING
            normalMode = false
            // The panel is set after lang, so langZh reflects the language chosen above.
            panel = if (langZh) CandidateKind.PINYIN else CandidateKind.TOKEN
        }
        overlay = CalibrationView(this, this)
        editorInfo.inputType = InputType.TYPE_CLASS_TEXT
        editorInfo.imeOptions = EditorInfo.IME_ACTION_NONE
        edit = EditText(this).apply {
            // 不弹出系统输入法
            showSoftInputOnFocus = false
            setTextIsSelectable(true)
            minLines = 3
            gravity = android.view.Gravity.TOP
            setPadding(24, 12, 24, 12)
            textSize = 20f
        }
        // Key output from the host goes into this EditText; since showSoftInputOnFocus is off, the
        // system keyboard does not compete for it.
        inputConnection = edit.onCreateInputConnection(editorInfo)

        val stack = FrameLayout(this).apply {
            addView(kb, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            addView(this@PadBenchActivity.overlay, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }
        val bar = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(Button(this@PadBenchActivity).apply {
                text = "正校 · 点背部对应点"
                setOnClickListener { startCalibration(false) }
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(Button(this@PadBenchActivity).apply {
                text = "反校 · 点屏幕四角位"
                setOnClickListener { startCalibration(true) }
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        }
        // 上方为键盘与校准层，下方为文本框
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // The weights 0.56 and 0.44 split the height left over after the button bar between
            // keyboard and text box.
            addView(stack, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 0.56f))
            addView(bar, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            addView(edit, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 0.44f))
        }
        setContentView(root)
        // Panel history is cleared only when the controller was pointing at a different keyboard
        // instance.
        if (ctl.keyboardView !== kb) ctl.panelHistory.clear()
        ctl.keyboardView = kb
        CalibrationState.keyboardSupplier = app.ui.BenchSettingsBinder(this, 0)
        CalibrationState.register(settingsProvider)
        // Posting delays the keyboard warm-up until the current UI message, including this
        // onCreate, has finished.
        kb.post { kb.warmUp() }
    }

    override fun onPause() {
        super.onPause()
        CalibrationState.unregister(settingsProvider)
        // Usage is written only when changed, first to a temporary file and then renamed over
        // usage.tsv, so a failed write leaves the old file whole.
        if (ctl.composer.usage.dirty) {
            val tmp = java.io.File(filesDir, "usage.tsv.tmp")
            runCatching {
                tmp.bufferedWriter().use { ctl.composer.usage.write(it) }
                tmp.renameTo(java.io.File(filesDir, "usage.tsv"))
            }
        }
    }

    override fun onResume() {
        super.onResume()
        CalibrationState.register(settingsProvider)
    }
    @JvmField var calibrating = false
    @JvmField var reverseMode = false
    /**
     * Forward mode uses these four normalized pad targets and reverse mode uses the four
     * unit-square corners; both lists hold four points.
     */
    @JvmField val calibrationTargets = listOf(0.75f to 0.55f, 0.45f to 0.75f, 0.85f to 0.30f, 0.30f to 0.45f)
    @JvmField val unitCorners = listOf(0f to 0f, 1f to 0f, 1f to 1f, 0f to 1f)
    @JvmField val touchPoints = mutableListOf<Pair<Float, Float>>()

    /**
     * Each start drops earlier touches and installs a fresh PadController session for the overlay.
     */
    fun startCalibration(reverse: Boolean) {
        touchPoints.clear()
        calibrating = true
        reverseMode = reverse
        CalibrationState.calibrationSession = PadController(reverse, this)
        overlay.invalidate()
    }

    fun recordTouch(rx: Float, ry: Float) {
        touchPoints.add(rx to ry)
        // Both modes need four touches; the first three only redraw the overlay.
        val targetCount = (if (reverseMode) unitCorners else calibrationTargets).size
        if (touchPoints.size < targetCount) {
            overlay.invalidate()
            return
        }
        // Forward mode maps the recorded touches onto the targets; reverse mode maps the unit
        // corners onto the touches.
        val srcList = if (reverseMode) unitCorners else touchPoints
        val dstList = if (reverseMode) touchPoints else calibrationTargets
        // On a singular fit the session stays open, its touches start over and the matrix is not
        // replaced.
        val mat = fitAffine(srcList, dstList) ?: run {
            touchPoints.clear()
            overlay.invalidate()
            return
        }
        CalibrationState.matrix = mat
        // Saved in the same comma-joined six-value form that onCreate parses back.
        prefs().edit().putString("padcal", mat.joinToString(",")).apply()
        calibrating = false
        CalibrationState.calibrationSession = null
        overlay.invalidate()
    }

    // 最小二乘拟合 src→dst 的仿射变换，返回 6 个系数；方程组奇异时返回 null
    private fun fitAffine(src: List<Pair<Float, Float>>, dst: List<Pair<Float, Float>>): FloatArray? {
        // Fits x ≈ a·u + b·v + c and y ≈ d·u + e·v + f by normal equations, where the 3×3 matrix
        // sums the products of [u, v, 1] over all points and is shared by both fits. The result is
        // [a, b, c, d, e, f]; for example, unit corners mapped to themselves give 1, 0, 0, 0, 1,
        // 0. Points that are all equal or all on one line make the system singular.
        var sxx = 0.0; var sxy = 0.0; var sx = 0.0
        var syy = 0.0; var sy = 0.0
        for ((u, v) in src) { sx += u; sy += v; sxx += u * u; syy += v * v; sxy += u * v }
        val a = arrayOf(doubleArrayOf(sxx, sxy, sx), doubleArrayOf(sxy, syy, sy), doubleArrayOf(sx, sy, src.size.toDouble()))
        val bx = DoubleArray(3); val by = DoubleArray(3)
        var sux = 0.0; var svx = 0.0; var sxu = 0.0
        // The right-hand side for x holds the sums of u·x, v·x and x.
        for (i in src.indices) { sux += src[i].first.toDouble() * dst[i].first; svx += src[i].second.toDouble() * dst[i].first; sxu += dst[i].first }
        bx[0] = sux; bx[1] = svx; bx[2] = sxu
        var suy = 0.0; var svy = 0.0; var sxw = 0.0
        for (i in src.indices) { suy += src[i].first.toDouble() * dst[i].second; svy += src[i].second.toDouble() * dst[i].second; sxw += dst[i].second }
        by[0] = suy; by[1] = svy; by[2] = sxw
        val mx = solveLinear3(a, bx) ?: return null
        val my = solveLinear3(a, by) ?: return null
        return floatArrayOf(mx[0].toFloat(), mx[1].toFloat(), mx[2].toFloat(), my[0].toFloat(), my[1].toFloat(), my[2].toFloat())
    }

    private fun solveLinear3(a: Array<DoubleArray>, b: DoubleArray): DoubleArray? {
        // Works on an augmented copy, because the same matrix is passed in again for the y fit.
        val m = Array(3) { i -> doubleArrayOf(a[i][0], a[i][1], a[i][2], b[i]) }
        for (i in 0..2) {
            var max = i
            // Partial pivoting takes the row at or below i with the largest entry in column i.
            for (k in i + 1..2) if (abs(m[k][i]) > abs(m[max][i])) max = k
            // A pivot below 1e-9 is treated as singular and ends the solve with null.
            if (abs(m[max][i]) < 1e-9) return null
            m[i] = m[max].also { m[max] = m[i] }
            // Gauss-Jordan elimination clears column i from every other row; j can start at i
            // because the earlier columns of row i are already zero.
            for (k in 0..2) if (k != i) {
                val f = m[k][i] / m[i][i]
                for (j in i..3) m[k][j] -= f * m[i][j]
            }
        }
        // After elimination only the diagonal remains, so each unknown is its right-hand value
        // divided by its diagonal entry.
        return DoubleArray(3) { m[it][3] / m[it][it] }
    }
}
