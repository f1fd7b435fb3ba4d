/*
 * Turns device sensor readings into screen-oriented gravity and shake updates for a WelcomeScene.
 * start registers one gravity source plus the linear-acceleration sensor. onSensorChanged maps
 * each reading through WelcomeSceneMotion.screenVector using the display rotation. Gravity vectors
 * reach the scene only when shouldSendGravity accepts them, and shake vectors reach it only when
 * isShake accepts them. stop unregisters every sensor at once.
 */
package ch.forwardslash.android.ui

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.view.Surface
import android.view.View

internal class WelcomeSceneSensors(
    context: Context,
    private val view: View,
    private val scene: WelcomeScene,
) : SensorEventListener {
    private val manager = context.getSystemService(SensorManager::class.java)
    private val gravitySensor = manager?.getDefaultSensor(Sensor.TYPE_GRAVITY)
    /**
     * The raw accelerometer is used only when no gravity sensor exists, so onSensorChanged never
     * gets both gravity sources.
     */
    private val accelerometer = if (gravitySensor == null) manager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) else null
    private val linear = manager?.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION)
    /**
     * Running low-pass state for accelerometer readings, meaningful only while smoothing is true.
     */
    private val smoothed = FloatArray(3)
    private var smoothing = false
    private var running = false
    private var shakeAt = 0L
    private var sentAt = 0L
    private var sent: SceneVector? = null

    fun start() {
        val manager = manager ?: return
        if (running) return
        running = true
        // Resetting these makes a restarted session reseed the filter and send gravity with no
        // previous vector.
        sent = null
        smoothing = false
        listOfNotNull(gravitySensor ?: accelerometer, linear).forEach { sensor ->
            manager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME)
        }
    }

    fun stop() {
        if (!running) return
        running = false
        manager?.unregisterListener(this)
    }

    override fun onSensorChanged(event: SensorEvent) {
        val values = event.values
        if (!running || values.size < 3) return
        // A detached view has no display, so rotation falls back to natural orientation.
        val rotation = view.display?.rotation ?: Surface.ROTATION_0
        when (event.sensor.type) {
            Sensor.TYPE_GRAVITY -> gravity(values[0], values[1], values[2], rotation, event.timestamp)
            Sensor.TYPE_ACCELEROMETER -> {
                if (!smoothing) {
                    // The first sample seeds the filter rather than blending with stale values.
                    values.copyInto(smoothed, endIndex = 3)
                    smoothing = true
                } else {
                    smoothed.indices.forEach { index ->
                        smoothed[index] = WelcomeSceneMotion.smooth(smoothed[index], values[index])
                    }
                }
                gravity(smoothed[0], smoothed[1], smoothed[2], rotation, event.timestamp)
            }

            Sensor.TYPE_LINEAR_ACCELERATION -> {
                val vector = WelcomeSceneMotion.screenVector(values[0], values[1], values[2], rotation)
                // shakeAt starts at zero, so the first gap is the whole event timestamp in
                // nanoseconds.
                if (!WelcomeSceneMotion.isShake(vector, event.timestamp - shakeAt)) return
                shakeAt = event.timestamp
                scene.impulse(vector)
            }
        }
    }

    private fun gravity(x: Float, y: Float, z: Float, rotation: Int, timestamp: Long) {
        val vector = WelcomeSceneMotion.screenVector(x, y, z, rotation)
        if (!WelcomeSceneMotion.shouldSendGravity(vector, sent, timestamp - sentAt)) return
        sentAt = timestamp
        sent = vector
        scene.gravity(vector)
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit
}
