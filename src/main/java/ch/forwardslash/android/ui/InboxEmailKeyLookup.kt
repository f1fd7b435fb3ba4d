/*
 * Turns a per-message key function into a lookup by position in a fixed message list; an
 * out-of-range index throws.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.InboxEmailMessage

private class InboxEmailKeyLookup(
    private val key: (InboxEmailMessage) -> Any,
    private val items: List<InboxEmailMessage>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
