/*
 * A content-type function that returns null for whatever item it is given.
 */
package ch.forwardslash.android.ui

object NullContentType : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
