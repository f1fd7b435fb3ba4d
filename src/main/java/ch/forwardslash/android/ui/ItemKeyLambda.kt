/*
 * Wraps an item-to-key function so callers can ask by list index instead.
 */
package ch.forwardslash.android.ui

// Maps a list index to the key of the item at that index.
class ItemKeyLambda(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(items[i])
}
