/*
 * Holds a 3D float vector, its length, and a comma-separated string of its sanitized components.
 */
package ch.forwardslash.android.ui

import java.util.Locale
import kotlin.math.sqrt

internal data class SceneVector(val x: Float, val y: Float, val z: Float) {
    /**
     * Uses the raw components, so NaN or infinity carries into the result.
     */
    val length: Float get() = sqrt(x * x + y * y + z * z)

    /**
     * Locale.ROOT keeps a dot as the decimal point, so (1.5, NaN, 12) gives 1.5000,0.0000,8.0000.
     */
    val arguments: String
        get() = String.format(Locale.ROOT, "%.4f,%.4f,%.4f", finite(x), finite(y), finite(z))

    // Non-finite values and zero (including -0) become 0; the rest is clamped to [-8, 8].
    private fun finite(value: Float): Float =
        if (value.isFinite() && value != 0f) value.coerceIn(-8f, 8f) else 0f
}
