/*
 * Turns inbox filter values into display labels and draws per-item action buttons that report a
 * target state and a flag through the caller's onAction.
 */
package ch.forwardslash.android.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import ch.forwardslash.android.data.InboxItem

// Human-readable label for a filter value; values without a fixed label are prettified.
fun inboxFilterLabel(filter: String, value: String): String {
    // Matching on the pair lets a value like "all" get a different label per filter; the fallback
    // turns "waiting_reply" into "Waiting reply".
    return when (filter to value) {
        "View" to "future" -> "Snoozed"
        "Type" to "all" -> "All types"
        "Type" to "sms" -> "SMS"
        "Type" to "messages" -> "Chat and social"
        "State" to "all" -> "Any status"
        "Order" to "newest" -> "Newest first"
        "Order" to "oldest" -> "Oldest first"
        else -> value.replace('_', ' ').replaceFirstChar { it.uppercase() }
    }
}

@Composable
fun InboxItemActions(item: InboxItem, enabled: Boolean, onAction: (String, Boolean) -> Unit) {
    // Completed or scheduled items get only the move-back button; the early return keeps Done and
    // Snooze from also showing.
    if (item.state == "completed" || item.state == "scheduled") {
        TextButton(onClick = { onAction("inbox", false) }, enabled = enabled) { Text("Move to inbox", fontSize = 12.sp) }
        return
    }
    TextButton(onClick = { onAction("done", false) }, enabled = enabled) { Text("Done", fontSize = 12.sp) }
    // Only Snooze passes true as the second argument.
    TextButton(onClick = { onAction("future", true) }, enabled = enabled) { Text("Snooze", fontSize = 12.sp) }
}
