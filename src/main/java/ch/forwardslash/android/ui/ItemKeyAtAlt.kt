/*
 * Works like ItemKeyAt: it applies key to items[index] and throws when index is out of range.
 */
package ch.forwardslash.android.ui

class ItemKeyAtAlt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int) = key(items[index])
}
