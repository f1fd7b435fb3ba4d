package ch.forwardslash.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ch.forwardslash.android.data.StatusTone
import org.json.JSONObject

class NotificationItemContent(
    private val items: List<JSONObject>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        val title = listOf("title", "text", "message", "description")
            .firstNotNullOfOrNull { key -> item.optString(key).takeUnless { it.isBlank() } } ?: "CRM update"
        val body = listOf("body", "summary", "preview")
            .firstNotNullOfOrNull { key -> item.optString(key).takeUnless { it.isBlank() } }
            ?: "Open the CRM to review this update."
        val createdAt = listOf("createdAt", "created_at", "at")
            .firstNotNullOfOrNull { key -> item.optString(key).takeUnless { it.isBlank() } }
        // Only a literal boolean true counts as "read"; any read timestamp also marks it read.
        val unread = item.opt("read") != true && item.opt("isRead") != true && item.isNull("readAt") && item.isNull("read_at")

        FsCard {
            NotificationCardContent(title = title, body = body, createdAt = createdAt, unread = unread)
        }
    }
}

/** Title (with an unread pill), body and the time it was created, if known. */
@Composable
private fun NotificationCardContent(title: String, body: String, createdAt: String?, unread: Boolean) {
    Text(title, style = MaterialTheme.typography.titleSmall)
    if (unread) FsStatusPill("Unread", StatusTone.Indigo)
    Text(body)
    createdAt?.let { Text(it, style = FsType.Detail) }
}
