/*
 * Content-type function that returns null, so every item shares one type.
 */
package ch.forwardslash.android.ui

object DefaultItemContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
