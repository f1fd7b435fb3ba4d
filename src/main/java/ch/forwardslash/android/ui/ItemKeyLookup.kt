/*
 * Maps an index to the key of the item at that position, and an index outside items throws.
 */
package ch.forwardslash.android.ui

class ItemKeyLookup<T>(
    private val key: (T) -> Any,
    private val items: List<T>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any {
        return key.invoke(items[index])
    }
}
