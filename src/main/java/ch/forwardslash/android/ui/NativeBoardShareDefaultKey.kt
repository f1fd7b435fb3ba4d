/*
 * A key function that returns null for every item.
 */
package ch.forwardslash.android.ui

private object NativeBoardShareDefaultKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
