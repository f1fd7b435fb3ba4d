/*
 * Turns a list index into the contentType function's result for that item.
 */
package ch.forwardslash.android.ui

class TypeMapperFour(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
