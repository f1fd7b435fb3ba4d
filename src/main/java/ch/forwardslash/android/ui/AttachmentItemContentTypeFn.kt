/*
 * Turns an item content-type function into an index-based one, so index 2 yields
 * contentType(items[2]).
 */
package ch.forwardslash.android.ui

class AttachmentItemContentTypeFn(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? { val index = p1
        return contentType(items[index])
    }
}
