/*
 * Key function that returns null for every item, whatever it holds.
 */
package ch.forwardslash.android.ui

private object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
