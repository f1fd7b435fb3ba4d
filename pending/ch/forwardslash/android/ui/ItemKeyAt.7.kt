/*
 * Adapts an item key function to index lookups, reading the item at that position.
 */
package ch.forwardslash.android.ui

private class ItemKeyAt(
    private val key: ((Any) -> Any),
    private val items: List<Any>
) : (Int) -> Any? {
    /**
     * An index outside items throws IndexOutOfBoundsException from the list access.
     */
    override fun invoke(i: Int): Any? = key(items[i])
}
