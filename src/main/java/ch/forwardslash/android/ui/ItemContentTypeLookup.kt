/*
 * Maps an index to its item's content type, which may be null, and out-of-range indexes throw.
 */
package ch.forwardslash.android.ui

class ItemContentTypeLookup<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
