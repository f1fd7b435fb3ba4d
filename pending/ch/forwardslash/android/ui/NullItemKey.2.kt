/*
 * Ignores its argument and returns null for every item, including null.
 */
package ch.forwardslash.android.ui

// Default content type for list items: none.
object NullItemKey : (Any?) -> Void? {
    override fun invoke(item: Any?): Void? {
        return null
    }
}
