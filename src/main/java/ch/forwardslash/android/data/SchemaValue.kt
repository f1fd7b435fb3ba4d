/*
 * Common interface for schema nodes; each renders itself to JSON text via json.
 */
package ch.forwardslash.android.data

internal interface SchemaValue {
    fun json(): String
}
