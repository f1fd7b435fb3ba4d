/*
 * Array node rendering elements in list order; an empty list renders as [].
 */
package ch.forwardslash.android.data

internal data class SchemaArray(val values: List<SchemaValue>) : SchemaValue {
    override fun json(): String = values.joinToString(separator = ",", prefix = "[", postfix = "]") { it.json() }
}
