/*
 * Turns an index into a key by looking up the inbox sender and applying the key function.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.InboxPotentialSender

internal class SenderItemKey(
    val key: (Any?) -> Any,
    val items: List<InboxPotentialSender>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
