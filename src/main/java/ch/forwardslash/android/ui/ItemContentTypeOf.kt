/*
 * Turns an item-based content-type function into an index lookup over items.
 */
package ch.forwardslash.android.ui

private class ItemContentTypeOf(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
