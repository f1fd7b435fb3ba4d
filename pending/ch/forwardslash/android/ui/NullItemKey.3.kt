/*
 * A key function that ignores its argument and returns null for every item.
 */
package ch.forwardslash.android.ui

object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
