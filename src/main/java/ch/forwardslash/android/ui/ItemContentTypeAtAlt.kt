/*
 * Works like ItemContentTypeAt: it applies contentType to items[index] and throws when index is
 * out of range.
 */
package ch.forwardslash.android.ui

class ItemContentTypeAtAlt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
