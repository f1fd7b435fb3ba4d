/*
 * Keeps a JSON number's exact text, rejecting magnitudes beyond Double range, and yields a Long
 * only for whole values from 0 to 2^53−1.
 */
package ch.forwardslash.android.data

import java.math.BigDecimal

internal data class ChatNumber(val raw: String) {
    val decimal: BigDecimal = BigDecimal(raw).also { require(it.abs() <= BigDecimal.valueOf(Double.MAX_VALUE)) { "Nonfinite JSON number" } }
    fun natural(): Long {
        require(decimal.signum() >= 0 && decimal <= BigDecimal("9007199254740991"))
        // Stripping zeros lets 5.0 and 1E2 pass as whole.
        val whole = decimal.stripTrailingZeros()
        require(whole.scale() <= 0)
        return whole.longValueExact()
    }
}
