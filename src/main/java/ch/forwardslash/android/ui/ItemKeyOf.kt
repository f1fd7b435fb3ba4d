/*
 * Turns an item-based key function into an index lookup over items.
 */
package ch.forwardslash.android.ui

private class ItemKeyOf(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
