/*
 * Applies key to items[index]; an index outside the list throws, as List.get does.
 */
package ch.forwardslash.android.ui

/** Maps a list index to the key of the item at that index. */
internal class ItemKeyAt<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key(items[index])
}
