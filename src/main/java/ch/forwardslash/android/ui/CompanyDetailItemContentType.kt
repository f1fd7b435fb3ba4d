/*
 * Returns contentTypeFn applied to items[index]; the list is kept by reference, not copied.
 */
package ch.forwardslash.android.ui

/** Maps a list index to the content type of the item at that index. */
class CompanyDetailItemContentType(
    private val contentTypeFn: (Any?) -> Any,
    private val items: List<*>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentTypeFn(items[index])
}
