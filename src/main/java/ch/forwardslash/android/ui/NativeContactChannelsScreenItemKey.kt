/*
 * Maps a list index to the key that key derives from that list item.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.NativeContactChannel

class NativeContactChannelsScreenItemKey(
    private val key: (NativeContactChannel) -> Any,
    private val items: List<NativeContactChannel>,
) : (Int) -> Any {
    override fun invoke(p1: Int): Any = key(items[p1])
}
