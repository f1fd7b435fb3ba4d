/*
 * Maps an index to the content type the function computes for that item.
 */
package ch.forwardslash.android.ui

internal class ItemContentTypeAt7(
	private val contentType: (Any?) -> Any?,
	private val items: List<*>
) : Function1<Int, Any?> {
	override operator fun invoke(index: Int): Any? = this.contentType(this.items[index])
}
