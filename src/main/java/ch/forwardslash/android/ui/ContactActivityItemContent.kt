/*
 * Draws one lazy-list row: the item at the index is cast to ContactActivity and shown by
 * ActivityTimelineItem inside an FsCard.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ch.forwardslash.android.data.ContactActivity

class ContactActivityItemContent(
    private val items: List<*>
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        (items[index] as ContactActivity).let { activity ->
            FsCard { ActivityTimelineItem(activity)(this) }
        }
    }
}
