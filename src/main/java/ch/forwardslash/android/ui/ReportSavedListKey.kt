/*
 * Turns an item key function into an index-based one by reading items[index].
 */
package ch.forwardslash.android.ui

internal class ReportSavedListKey(private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
