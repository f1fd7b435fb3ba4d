/*
 * A key function that returns null for every item it is given.
 */
package ch.forwardslash.android.ui

object NullItemKey : (Any) -> Any? {
    override operator fun invoke(item: Any): Any? = null
}
