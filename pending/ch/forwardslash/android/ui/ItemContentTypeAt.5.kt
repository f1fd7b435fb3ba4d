/*
 * Uses the same lookup as ItemKeyAt but applies contentType, which may return null.
 */
package ch.forwardslash.android.ui

/** Maps a list index to the content type of the item at that index. */
internal class ItemContentTypeAt<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
