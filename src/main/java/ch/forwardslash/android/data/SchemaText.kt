/*
 * A JSON string captured by schemaCapture; json() writes it quoted.
 */
package ch.forwardslash.android.data

internal data class SchemaText(val value: String) : SchemaValue {
    override fun json(): String = schemaQuote(value)
}
