/*
 * Maps a list index to the key computed for the item there.
 */
package ch.forwardslash.android.ui

internal class ItemKeyAt6(
	private val key: (Any?) -> Any?,
	private val items: List<*>
) : Function1<Int, Any?> {
	override operator fun invoke(index: Int): Any? = this.key(this.items[index])
}
