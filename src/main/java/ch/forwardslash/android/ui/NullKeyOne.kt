/*
 * A function object that ignores its argument and always returns null.
 */
package ch.forwardslash.android.ui

object NullKeyOne : Function1<Any?, Void?> {
    override fun invoke(value: Any?): Void? = null
}
