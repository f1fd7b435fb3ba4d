/*
 * Boolean node; renders as the bare literal true or false.
 */
package ch.forwardslash.android.data

internal data class SchemaBoolean(val value: Boolean) : SchemaValue {
    override fun json(): String = value.toString()
}
