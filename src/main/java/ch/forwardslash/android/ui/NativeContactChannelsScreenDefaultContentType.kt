/*
 * Returns a content-type lambda that yields null for every item.
 */
package ch.forwardslash.android.ui

object NativeContactChannelsScreenDefaultContentType : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
