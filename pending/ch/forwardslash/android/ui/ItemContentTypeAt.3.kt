/*
 * Maps a list index to its item's content type, which may be null; the index must lie within
 * items.
 */
package ch.forwardslash.android.ui

internal class ItemContentTypeAt(
  private val contentType: (Any?) -> Any?,
  private val items: List<Any?>,
) : (Int) -> Any? {
  override operator fun invoke(index: Int): Any? = this.contentType.invoke(this.items[index])
}
