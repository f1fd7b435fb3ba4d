/*
 * Looks up the key of the item at a given index in items; an index outside items throws.
 */
package ch.forwardslash.android.ui

internal class ItemKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
