/*
 * A key function that gives every item, whatever it is, a null key.
 */
package ch.forwardslash.android.ui

internal object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
