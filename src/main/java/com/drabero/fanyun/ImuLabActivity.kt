/*
 * Records raw linear-acceleration, gyroscope and accelerometer samples for a fixed time, then
 * writes them to a CSV file in app storage. onCreate registers each present sensor and schedules
 * the stop. onSensorChanged appends rows to an in-memory buffer until the recording flag is
 * cleared, and the stop task writes the whole buffer at once.
 */
package com.drabero.fanyun

import android.app.Activity
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.TextView

class ImuLabActivity : Activity(), SensorEventListener {
    private lateinit var sensorManager: SensorManager
    /**
     * Holds the whole recording in memory until the timer fires, starting with a capacity of
     * 2,097,152 chars.
     */
    private val log = StringBuilder(1 shl 21) // 预分配采样缓冲
    private var recording = true
    private val handler = Handler(Looper.getMainLooper())
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The extras name the run and set its length, defaulting to "raw" and 15 seconds.
        val label = intent.getStringExtra("label") ?: "raw"
        val secs = intent.getIntExtra("secs", 15)
        val tv = TextView(this)
        tv.textSize = 18f
        tv.text = "IMU 记录 ${secs}s（$label）\n在手机背部做手势…"
        setContentView(tv)
        sensorManager = getSystemService(SENSOR_SERVICE) as SensorManager
        // 记录线性加速度、陀螺仪和加速度计，采样周期 4000 微秒。
        for (type in listOf(
            Sensor.TYPE_LINEAR_ACCELERATION,
            Sensor.TYPE_GYROSCOPE,
            Sensor.TYPE_ACCELEROMETER
        )) {
            val s = sensorManager.getDefaultSensor(type) ?: continue
            // Header lines start with # and come before all data rows.
            log.append("# sensor ${s.name} type=${s.type} minDelayUs=${s.minDelay}\n")
            sensorManager.registerListener(this, s, 4000)
        }
        // 到时停止记录。
        handler
            .postDelayed({
                // Cleared first so events that are already queued add no rows after the file is
                // written.
                recording = false
                sensorManager.unregisterListener(this)
                // 记录保存为 imu_<label>.csv。
                val out = java.io.File(getExternalFilesDir(null), "imu_$label.csv")
                // A file with the same label is overwritten, and a failed write is ignored.
                runCatching { out.writeText(log.toString()) }
                tv.text = "IMU 记录完成（$label）\n${out.path}"
            }, secs * 1000L)
    }

    override fun onSensorChanged(event: SensorEvent) {
        if (!recording) return
        val v = event.values
        // 每行：时间戳,传感器类型,x,y,z
        log.append(event.timestamp).append(',').append(event.sensor.type).append(',')
            .append(v[0]).append(',').append(v[1]).append(',').append(v[2]).append('\n')
    }
    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    // A screen left before the timer fires lets go of its sensors and timer.
    override fun onDestroy() {
        // Drops the pending stop, so nothing is written when the screen closes early.
        handler.removeCallbacksAndMessages(null)
        sensorManager.unregisterListener(this)
        super.onDestroy()
    }
}
