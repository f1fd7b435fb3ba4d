/*
 * Maps a list index to the content type of the item at that index, passing the item to a function
 * that also accepts null.
 */
package ch.forwardslash.android.ui

class McpConnectionScreenContentType<T>(
    private val contentType: Function1<T?, Any?>,
    private val items: List<T>,
) : ((Int) -> Any?) {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
