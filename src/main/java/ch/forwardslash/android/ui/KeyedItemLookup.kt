/*
 * Turns an index into the key of items[index]. Out-of-range indices throw.
 */
package ch.forwardslash.android.ui

class KeyedItemLookup(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
