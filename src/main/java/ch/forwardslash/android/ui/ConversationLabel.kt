/*
 * Renders a conversation row's one-line label of title, type and unread count.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ch.forwardslash.android.data.NativeTeamChatConversation

@Composable
private fun RowScope.ConversationLabel(row: NativeTeamChatConversation) {
    // With a null title, member display names are joined with ", ", for example "A, B · …".
    val title = row.title ?: row.members.joinToString(transform = MemberName)
    Text(
        "$title · ${row.type} · ${row.unread} unread",
    )
}
