/*
 * Turns a list index into the key function's result for that item.
 */
package ch.forwardslash.android.ui

class KeyMapperThree(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
