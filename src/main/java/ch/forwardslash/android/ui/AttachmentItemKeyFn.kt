/*
 * Turns an item key function into an index-based one, so index 2 yields key(items[2]).
 */
package ch.forwardslash.android.ui

class AttachmentItemKeyFn(
    private val key: (Any?) -> Any,
    private val items: List<*>,
) : (Int) -> Any {
    override fun invoke(p1: Int): Any { val index = p1
        return key(items[index])
    }
}
