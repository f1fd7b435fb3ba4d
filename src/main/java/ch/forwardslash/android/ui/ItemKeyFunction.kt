/*
 * Adapts a per-item key function to an index-based one by looking up items[index].
 */
package ch.forwardslash.android.ui

class ItemKeyFunction(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
