/*
 * Number node; 2.500 renders as 2.5, while 100 renders as 1E+2.
 */
package ch.forwardslash.android.data

import java.math.BigDecimal

internal data class SchemaNumber(val value: BigDecimal) : SchemaValue {
    override fun json(): String = value.stripTrailingZeros().toString()
}
