/*
 * Maps a list index to its item's key using the given key function.
 */
package ch.forwardslash.android.ui

internal class ItemKeyLookup(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    override operator fun invoke(index: Int): Any = key(this.items[index])
}
