/*
 * Maps a list index to its item's content type through contentType; an index out of range throws.
 */
package ch.forwardslash.android.ui

class ItemContentTypeAt<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
