/*
 * Adapts a content-type function to index lookups, reading the item at that position.
 */
package ch.forwardslash.android.ui

private class ItemContentTypeAt(
    private val contentType: ((Any) -> Any?),
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
