/*
 * Maps a list index to a content type by applying contentType to that element.
 */
package ch.forwardslash.android.ui

class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        contentType.invoke(items[index])
}
