/*
 * Applies keyFn to items[index]; an out-of-range index throws IndexOutOfBoundsException.
 */
package ch.forwardslash.android.ui

/** Maps a list index to the key of the item at that index. */
class CompanyDetailItemKey(
    private val keyFn: (Any?) -> Any,
    private val items: List<*>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = keyFn(items[index])
}
