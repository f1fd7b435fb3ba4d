/*
 * Renders one message of an email thread as a card in a lazy list, showing the sender, an optional
 * sent time, the subject and the body, followed by an attachments panel for that message's id.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.InboxEmailMessage
import ch.forwardslash.android.data.formatTaskDueAt

@Composable
internal fun LazyItemScope.EmailItemContent(
    items: List<InboxEmailMessage>,
    index: Int,
    api: ForwardslashApi,
    onSessionExpired: () -> Unit,
) {
    // The index must lie within items, or this lookup throws before anything is drawn.
    val message = items[index]
    FsCard {
        Text(message.from, style = MaterialTheme.typography.titleSmall)
        // A blank sentAt hides the time row entirely; a non-blank value that formatTaskDueAt
        // cannot turn into text shows the fallback label instead.
        if (message.sentAt.isNotBlank()) {
            Text(
                formatTaskDueAt(message.sentAt) ?: "Time unavailable",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        Text(message.subject, style = MaterialTheme.typography.titleMedium)
        Text(message.body)
        InboxEmailAttachmentsPanel(
            api,
            message.id,
            onSessionExpired,
        )
    }
}
