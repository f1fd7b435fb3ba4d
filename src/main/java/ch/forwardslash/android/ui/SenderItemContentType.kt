/*
 * Turns an index into a content type by looking up the inbox sender and applying the content-type
 * function.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.InboxPotentialSender

internal class SenderItemContentType(
    val contentType: (Any?) -> Any?,
    val items: List<InboxPotentialSender>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
