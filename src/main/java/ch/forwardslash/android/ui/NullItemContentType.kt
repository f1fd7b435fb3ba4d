/*
 * A content-type function that returns null for every item passed in.
 */
package ch.forwardslash.android.ui

object NullItemContentType : (Any) -> Any? {
    override operator fun invoke(item: Any): Any? = null
}
