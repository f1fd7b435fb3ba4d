/*
 * Maps an index to its item's content type; indexes outside the list throw.
 */
package ch.forwardslash.android.ui

class ItemContentTypeAccessor(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
