/*
 * A key function that returns null for any item.
 */
package ch.forwardslash.android.ui

internal object NullItemKey : Function1<Any?, Nothing?> {
    override operator fun invoke(p1: Any?): Nothing? = null
}
