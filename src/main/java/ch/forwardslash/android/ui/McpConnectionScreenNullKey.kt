/*
 * A stateless singleton, so every caller shares one instance of this function.
 */
package ch.forwardslash.android.ui

// Default content type: every item maps to null.
object McpConnectionScreenNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
