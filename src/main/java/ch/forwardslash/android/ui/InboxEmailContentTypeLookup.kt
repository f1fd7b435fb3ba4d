/*
 * Turns a per-message content-type function into a lookup by position in a fixed message list; a
 * null result passes through unchanged.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.InboxEmailMessage

private class InboxEmailContentTypeLookup(
    private val contentType: (InboxEmailMessage) -> Any?,
    private val items: List<InboxEmailMessage>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
