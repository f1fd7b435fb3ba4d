/*
 * Maps a list index to the key the key function gives that item.
 */
package ch.forwardslash.android.ui

class ItemKeyAccessor(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
