/*
 * Looks up the content type of the item at a given index, using contentType on items.
 */
package ch.forwardslash.android.ui

internal class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
