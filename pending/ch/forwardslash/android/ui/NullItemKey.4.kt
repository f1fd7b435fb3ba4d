/*
 * Key selector that returns null for every item, whatever it is given.
 */
package ch.forwardslash.android.ui

object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
