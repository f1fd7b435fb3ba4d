/*
 * Draws one lazy-list row by casting the item at the index to ContactChannel and handing it to
 * ContactChannelCard; any other item type throws.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ch.forwardslash.android.data.ContactChannel

class ContactPhoneItemContent(
    private val items: List<*>
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        (items[index] as ContactChannel).let { channel -> ContactChannelCard(channel) }
    }
}
