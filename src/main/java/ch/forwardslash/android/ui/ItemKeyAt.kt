/*
 * Maps a list index to the key of the item at that index; an index outside items throws.
 */
package ch.forwardslash.android.ui

class ItemKeyAt<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(p1: Int): Any = key(items[p1])
}
