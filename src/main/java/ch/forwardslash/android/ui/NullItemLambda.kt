/*
 * A one-argument function that ignores its input and always returns null.
 */
package ch.forwardslash.android.ui

object NullItemLambda : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
