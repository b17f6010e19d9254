/*
 * Detects left or right swipes on the back of the phone from linear acceleration, and uses
 * gyroscope readings only to reject candidates. Gyroscope events update the latest rotation
 * magnitude. Each linear-acceleration event starts, extends or ends a gesture, and every buffered
 * row carries that latest rotation magnitude. When a gesture ends, classifySwipe splits the buffer
 * into runs and passes each run's verdict to showSwipe, which logs it, updates the counters and
 * shows a banner for a short time.
 */
package com.drabero.fanyun

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import java.io.File
import kotlin.math.abs
import kotlin.math.sqrt

/**
 * 手机背部划动检测演示：用线性加速度判定左右方向，陀螺仪模长用于拒识。
 * 每次判定结果追加写入 swipe_events.csv。
 */
class BackSwipeDemoActivity : Activity(), SensorEventListener {
    private lateinit var sensorManager: SensorManager
    lateinit var arrowView: TextView
    private lateinit var infoView: TextView

    /**
     * Tallies per outcome shown by updateCounters; each is incremented only in showSwipe.
     */
    private var leftCount = 0
    private var rightCount = 0
    private var uncertainCount = 0
    private var rejectedCount = 0

    /**
     * True from the sample that crossed ACTIVITY_THRESHOLD until classifySwipe clears it.
     */
    private var gestureActive = false
    /**
     * Sensor-event timestamps in nanoseconds; column 0 of each buffered row is measured from
     * gestureStartTime.
     */
    private var gestureStartTime = 0L
    /**
     * Set to the event time that ended a gesture, so a new one may start only more than
     * DEBOUNCE_NS later.
     */
    private var lastSwipeTime = 0L
    /**
     * Counts consecutive samples below QUIET_THRESHOLD; any louder sample resets it to 0.
     */
    private var quietCount = 0
    // [0] 时间 s, [1] 线性 x, [2] 线性 y, [3] 线性 z, [4] 线性模长, [5] 陀螺仪模长。
    private val samples = ArrayList<FloatArray>()
    /**
     * Latest gyroscope vector length, copied into every buffered row; it stays 0 without a
     * gyroscope, so the peak check then always passes.
     */
    private var magnitude = 0f

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arrowView = TextView(this).apply {
            textSize = 64f
            gravity = Gravity.CENTER
            text = "在手机背部划动"
            setTextColor(Color.DKGRAY)
        }
        infoView = TextView(this).apply {
            textSize = 14f
            gravity = Gravity.CENTER
            setTextColor(Color.GRAY)
        }
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // Weight 1 with height 0 lets the banner take all the height the info line leaves.
            addView(arrowView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
            addView(infoView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        setContentView(layout)

        sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val inner = sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION)
        // A missing sensor is skipped; without linear acceleration no gesture can ever start.
        if (inner != null) sensorManager.registerListener(this, inner, SAMPLING_PERIOD_US)
        val outer = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE)
        if (outer != null) sensorManager.registerListener(this, outer, SAMPLING_PERIOD_US)

        updateCounters()
    }

    override fun onDestroy() {
        // Removes this listener from both sensors at once.
        sensorManager.unregisterListener(this)
        super.onDestroy()
    }

    /**
     * Both sensors share this listener, so events are routed by type.
     */
    override fun onSensorChanged(event: SensorEvent) {
        when (event.sensor.type) {
            Sensor.TYPE_GYROSCOPE -> onGyroscope(event)
            Sensor.TYPE_LINEAR_ACCELERATION -> onLinearAcceleration(event)
        }
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}

    /**
     * Only records the rotation magnitude; linear-acceleration samples read it when they are
     * buffered.
     */
    private fun onGyroscope(event: SensorEvent) {
        magnitude = sqrt(event.values[0] * event.values[0] + event.values[1] * event.values[1] + event.values[2] * event.values[2])
    }

    /**
     * Idle samples are dropped until one is strong enough, then every sample is buffered until
     * quiet or a timeout ends the gesture.
     */
    private fun onLinearAcceleration(event: SensorEvent) {
        val x = event.values[0]
        val y = event.values[1]
        val z = event.values[2]
        val lateralMag = sqrt(x * x + y * y + z * z)
        val now = event.timestamp

        if (!gestureActive) {
            // Example: magnitude 0.5 starts a gesture only if more than 0.3 s have passed since
            // the last one ended; 0.4 is ignored.
            if (lateralMag > ACTIVITY_THRESHOLD && now - lastSwipeTime > DEBOUNCE_NS) {
                gestureActive = true
                gestureStartTime = now
                quietCount = 0
                samples.clear()
            } else return
        }
        // Buffered before the end checks, so the quiet samples that close a gesture are part of
        // the buffer.
        samples.add(floatArrayOf((now - gestureStartTime) / 1_000_000_000f, x, y, z, lateralMag, magnitude))
        // With QUIET_FRAMES 6 the seventh consecutive quiet sample ends the gesture, about 28 ms
        // at the requested 4 ms period.
        if (lateralMag < QUIET_THRESHOLD) {
            quietCount++
            if (quietCount > QUIET_FRAMES) {
                lastSwipeTime = now
                classifySwipe()
            }
        } else {
            quietCount = 0
            // Only reached while samples stay loud, so a continuous signal is cut off after 3 s.
            if (now - gestureStartTime > MAX_GESTURE_NS) {
                lastSwipeTime = now
                classifySwipe()
            }
        }
    }

    // 把缓冲切成连续超阈值的段，每段单独判定方向。
    private fun classifySwipe() {
        // Cleared first so the next strong sample starts a fresh gesture; the buffer itself is
        // emptied only after all runs are judged.
        gestureActive = false
        val n = samples.size
        var i = 0
        while (i < n) {
            // A run can only start on a sample at or above THRESHOLD.
            if (samples[i][4] < THRESHOLD) {
                i++
                continue
            }
            var j = i + 1
            // gap counts weak samples since the last strong one; up to MAX_GAP_FRAMES of them are
            // bridged inside the run.
            var gap = 0
            while (j < n) {
                if (samples[j][4] < THRESHOLD) {
                    gap++
                    if (gap > MAX_GAP_FRAMES) {
                        // j passes the sample that broke the gap, so exactly the gap is trimmed.
                        j++
                        break
                    }
                } else {
                    gap = 0
                }
                j++
            }
            // Drops trailing weak samples, also when the buffer ran out; e.g. a run from i=10
            // whose last strong sample is 20, followed by seven weak ones, breaks at j=28 and
            // gives end=21.
            val end = j - gap
            // Runs shorter than three samples are discarded silently, with no counter incremented.
            if (end - i >= MIN_RUN_FRAMES) {
                var wMx = 0f
                var wMz = 0f
                var wAbsX = 0f
                var sumWeight = 0f
                var peakG = 0f
                // Each sample is weighted by its linear magnitude, so strong samples dominate the
                // mean x and z.
                for (k in i until end) {
                    val s = samples[k]
                    wMx += s[1] * s[4]
                    wAbsX += abs(s[1]) * s[4]
                    wMz += s[3] * s[4]
                    sumWeight += s[4]
                    if (s[5] > peakG) peakG = s[5]
                }
                if (!(sumWeight <= 0f)) {
                    val meanX = wMx / sumWeight
                    // conc is 1 when all weighted x share one sign; e.g. equal-weight x of 0.6,
                    // 0.6 and -0.2 give 1.0/1.4 ≈ 0.71, above MIN_CONC.
                    val conc = abs(wMx) / wAbsX
                    // Run length in ms from the column-0 seconds of its first and last samples.
                    val duration = (samples[end - 1][0] - samples[i][0]) * 1000f
                    val info = "mx=${"%.2f".format(meanX)} mz=${"%.2f".format(wMz / sumWeight)} c=${"%.2f".format(conc)} d=${duration.toInt()} g=${"%.2f".format(peakG)}"
                    // All four tests must pass; otherwise the run is reported as rejected (-2).
                    val dir = if (duration in MIN_DURATION_MS..MAX_DURATION_MS &&
                        conc > MIN_CONC &&
                        peakG < MAX_PEAK_G &&
                        abs(meanX) > ACCEPT_THRESHOLD
                    ) {
                        // A positive mean x is shown as right (1), a negative one as left (-1).
                        if (meanX > 0f) 1 else -1
                    } else {
                        -2
                    }
                    showSwipe(dir, info)
                }
            }
            // The search resumes past every sample the run consumed, including the weak sample
            // that broke it.
            i = j
        }
        samples.clear()
    }

    /**
     * classifySwipe passes 1, -1 or -2; any other value, such as NONE, is counted as uncertain.
     */
    private fun showSwipe(dir: Int, info: String) {
        try {
            // Appends one line with epoch milliseconds, the code and the info; a failed write is
            // ignored and the display still updates.
            File(getExternalFilesDir(null), "swipe_events.csv")
                .appendText("${System.currentTimeMillis()},$dir,$info\n")
        } catch (e: Exception) {}
        when (dir) {
            1 -> {
                rightCount++
                arrowView.text = "右 →  $info"
                arrowView.setTextColor(Color.WHITE)
                arrowView.setBackgroundColor(0xFF3A9E4F.toInt())
            }
            -1 -> {
                leftCount++
                arrowView.text = "← 左  $info"
                arrowView.setTextColor(Color.WHITE)
                arrowView.setBackgroundColor(0xFF2F6FDE.toInt())
            }
            -2 -> {
                rejectedCount++
                arrowView.text = "驳回 $info"
                arrowView.setTextColor(Color.WHITE)
                arrowView.setBackgroundColor(0xFF9E3A3A.toInt())
            }
            else -> {
                uncertainCount++
                arrowView.text = "?  $info"
                arrowView.setTextColor(Color.WHITE)
                arrowView.setBackgroundColor(Color.GRAY)
            }
        }
        updateCounters()
        // Each result schedules its own reset to the idle prompt after SHOW_MS.
        arrowView.postDelayed({
            arrowView.text = "在手机背部划动"
            arrowView.setTextColor(Color.DKGRAY)
            arrowView.setBackgroundColor(Color.TRANSPARENT)
        }, SHOW_MS)
    }

    private fun updateCounters() {
        infoView.text = "左 $leftCount   右 $rightCount   不确定 $uncertainCount   驳回 $rejectedCount"
    }

    companion object {
        /** Direction code of no decision (shown as ?). */
        const val NONE = 0
        // 传感器采样周期（微秒）。
        private const val SAMPLING_PERIOD_US = 4000
        // 线性加速度模长超过此值开始一次手势。
        private const val ACTIVITY_THRESHOLD = 0.45f
        // 段内样本的线性模长下限。
        private const val THRESHOLD = 0.2f
        // 段内允许的连续低于阈值的最大帧数。
        private const val MAX_GAP_FRAMES = 6
        // 候选段的最少帧数。
        private const val MIN_RUN_FRAMES = 3
        // 有符号 x 加权和 / 绝对值 x 加权和的下限。
        private const val MIN_CONC = 0.55f
        // 段持续时间范围（毫秒）。
        private const val MIN_DURATION_MS = 30f
        private const val MAX_DURATION_MS = 450f
        // 段内陀螺仪模长峰值上限。
        private const val MAX_PEAK_G = 1.4f
        // 加权平均 x 的绝对值需超过此值才判定方向。
        private const val ACCEPT_THRESHOLD = 0.08f
        // 低于这个线性加速度模长计为静止帧，连续超过 QUIET_FRAMES 帧结束手势。
        private const val QUIET_THRESHOLD = 0.25f
        private const val QUIET_FRAMES = 6
        // 强制结束长时间连续信号。
        private const val MAX_GESTURE_NS = 3_000_000_000L
        // 两次手势之间的最短间隔。
        private const val DEBOUNCE_NS = 300_000_000L
        /**
         * Milliseconds a result banner stays before it is cleared.
         */
        private const val SHOW_MS = 700L
    }
}
