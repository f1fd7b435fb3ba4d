/*
 * Maps a list index to the content type computed for that list item.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.NativeContactChannel

class NativeContactChannelsScreenItemContentType(
    private val contentType: (NativeContactChannel) -> Any?,
    private val items: List<NativeContactChannel>,
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
