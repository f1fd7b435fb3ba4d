/*
 * Turns a per-item key function into one indexed by list position.
 */
package ch.forwardslash.android.ui

class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int) = key(items[index])
}
