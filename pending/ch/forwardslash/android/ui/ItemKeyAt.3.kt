/*
 * Maps a list index to its item's key; an out-of-range index throws.
 */
package ch.forwardslash.android.ui

internal class ItemKeyAt(
  private val key: (Any?) -> Any,
  private val items: List<Any?>,
) : (Int) -> Any {
  override operator fun invoke(index: Int): Any = this.key.invoke(this.items[index])
}
