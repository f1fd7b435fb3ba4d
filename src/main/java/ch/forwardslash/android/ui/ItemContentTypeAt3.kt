/*
 * Maps a list index to the content type computed for that item.
 */
package ch.forwardslash.android.ui

internal class ItemContentTypeAt3(
	private val contentType: (Any?) -> Any?,
	private val items: List<*>
) : Function1<Int, Any?> {
	override operator fun invoke(item: Int): Any? = this.contentType(this.items[item])
}
