/*
 * Turns an item content-type function into an index-based one by reading items[index].
 */
package ch.forwardslash.android.ui

internal class ReportSavedListContentType(private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
