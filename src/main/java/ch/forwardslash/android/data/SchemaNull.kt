/*
 * Singleton node that always renders as the JSON literal null.
 */
package ch.forwardslash.android.data

internal data object SchemaNull : SchemaValue {
    override fun json(): String = "null"
}
