/*
 * A key function that maps every item to null and ignores its argument.
 */
package ch.forwardslash.android.ui

private object ItemKeyNull : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
