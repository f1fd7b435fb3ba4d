/*
 * Maps a list index to its item's content type, which may be null.
 */
package ch.forwardslash.android.ui

internal class ItemContentTypeLookup(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
