/*
 * Maps a list index to the key of the item at that index, and throws when the index is out of
 * range.
 */
package ch.forwardslash.android.ui

class McpConnectionScreenItemKey<T>(
    private val key: Function1<T, Any>,
    private val items: List<T>,
) : ((Int) -> Any) {
    override fun invoke(index: Int): Any = key(items[index])
}
