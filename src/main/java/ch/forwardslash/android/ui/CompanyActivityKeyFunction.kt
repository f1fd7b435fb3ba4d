/*
 * Adapts a per-item key function to index-based lazy list callbacks. An out-of-range index throws.
 */
package ch.forwardslash.android.ui

// Maps a lazy list index to the key of the item at that index.
internal class CompanyActivityKeyFunction<T>(
        private val key: (T) -> Any,
        private val items: List<T>,
) : Function1<Int, Any> {
    override operator fun invoke(index: Int): Any = key(items[index])
}
