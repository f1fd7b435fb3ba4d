/*
 * Adapts a per-item content-type function to an index-based one via items[index]; an out-of-range
 * index throws.
 */
package ch.forwardslash.android.ui

class ItemContentTypeFunction(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
