/*
 * Maps every item to null, so no item gets a distinct value.
 */
package ch.forwardslash.android.ui

// Default lazy-list content type: no type for any item.
internal object SenderDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
