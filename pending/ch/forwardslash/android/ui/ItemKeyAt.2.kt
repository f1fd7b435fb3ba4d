/*
 * Turns a per-item key function into a lookup by index over a list.
 */
package ch.forwardslash.android.ui

class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
