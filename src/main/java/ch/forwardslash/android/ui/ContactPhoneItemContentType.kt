/*
 * Delegates its call to an inner object that reads items[index] and returns the contentType
 * function's value for it; an out-of-range index throws.
 */
package ch.forwardslash.android.ui

// Maps a list index to the content type of the item at that index.
class ContactPhoneItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? by object : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
