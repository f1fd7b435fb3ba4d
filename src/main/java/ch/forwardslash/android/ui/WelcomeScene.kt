/*
 * The welcome hero's motion scene. WelcomeSceneSensors feeds it screen-oriented gravity and shake
 * vectors; the hero leans with gravity and a shake nudges it. A hero creates one scene, starts it
 * and releases it through StackedHeroDisposable or WideHeroDisposable when it leaves composition.
 */
package ch.forwardslash.android.ui

import android.content.Context
import android.hardware.SensorManager
import android.view.Surface
import android.view.View
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class WelcomeScene internal constructor(private val context: Context, view: View) {
    private val sensors = WelcomeSceneSensors(context, view, this)

    var state by mutableStateOf(WelcomeSceneState.LOADING)
        private set

    /** The latest gravity plus any shake still settling, in m/s² on screen axes. */
    internal var lean by mutableStateOf(SceneVector(0f, 0f, 0f))
        private set

    fun start() {
        sensors.start()
        state = if (context.getSystemService(SensorManager::class.java) != null) WelcomeSceneState.READY else WelcomeSceneState.UNAVAILABLE
    }

    internal fun gravity(vector: SceneVector) {
        lean = vector
    }

    internal fun impulse(vector: SceneVector) {
        lean = SceneVector(lean.x + vector.x, lean.y + vector.y, lean.z + vector.z)
    }

    fun release() {
        sensors.stop()
        state = WelcomeSceneState.UNAVAILABLE
    }
}

/** The filters between raw sensor readings and the scene. */
internal object WelcomeSceneMotion {
    private const val SMOOTHING = 0.15f
    private const val SHAKE = 12f
    private const val SHAKE_GAP_NANOS = 600_000_000L
    private const val GRAVITY_GAP_NANOS = 33_000_000L
    private const val GRAVITY_STEP = 0.2f

    /** One low-pass step from [previous] towards [value]. */
    fun smooth(previous: Float, value: Float): Float = previous + SMOOTHING * (value - previous)

    /** Device axes turned into screen axes for the display [rotation]. */
    fun screenVector(x: Float, y: Float, z: Float, rotation: Int): SceneVector = when (rotation) {
        Surface.ROTATION_90 -> SceneVector(-y, x, z)
        Surface.ROTATION_180 -> SceneVector(-x, -y, z)
        Surface.ROTATION_270 -> SceneVector(y, -x, z)
        else -> SceneVector(x, y, z)
    }

    /** A strong enough jolt, and not too soon after the last shake. */
    fun isShake(vector: SceneVector, sinceLastNanos: Long): Boolean =
        vector.length >= SHAKE && sinceLastNanos >= SHAKE_GAP_NANOS

    /** The first vector always; later ones when they moved enough and not faster than a frame. */
    fun shouldSendGravity(vector: SceneVector, sent: SceneVector?, sinceLastNanos: Long): Boolean {
        if (sent == null) return true
        val moved = SceneVector(vector.x - sent.x, vector.y - sent.y, vector.z - sent.z).length
        return sinceLastNanos >= GRAVITY_GAP_NANOS && moved >= GRAVITY_STEP
    }
}
