/*
 * A single shared function object that maps any input to null.
 */
package ch.forwardslash.android.ui

private object NullKeyLambda : (Any) -> Any? {
    override fun invoke(it: Any): Any? = null
}
