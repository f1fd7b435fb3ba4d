/*
 * Wraps an item-to-content-type function so callers pass a list index instead; an out-of-range
 * index throws.
 */
package ch.forwardslash.android.ui

// Maps a list index to the content type of the item at that index.
class ItemContentTypeLambda(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
