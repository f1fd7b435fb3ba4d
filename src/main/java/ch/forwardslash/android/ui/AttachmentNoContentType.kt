/*
 * A shared content-type function that ignores its argument and always returns null.
 */
package ch.forwardslash.android.ui

object AttachmentNoContentType : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null }
