/*
 * Adapts a per-item content type function to index-based lazy list callbacks. A null result is
 * passed through, and an out-of-range index throws.
 */
package ch.forwardslash.android.ui

// Maps a lazy list index to the content type of the item at that index.
internal class CompanyContentTypeFunction<T>(
        private val contentType: (T) -> Any?,
        private val items: List<T>,
) : Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
