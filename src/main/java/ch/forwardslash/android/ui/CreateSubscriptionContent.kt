/*
 * Renders the create-subscription form inside a column: a URL field capped at 4096 characters, one
 * checkbox for each event in the loaded snapshot, and a prompt to drop selected events that the
 * snapshot no longer lists. The review button builds a create command from the trimmed URL and the
 * sorted events. If canStartWebhookCommand accepts it, the command is stored in the shared
 * confirmation state for a later confirm step and is not sent here.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ch.forwardslash.android.data.WebhookCommand
import ch.forwardslash.android.data.canStartWebhookCommand
import ch.forwardslash.android.data.validateNativeWebhookUrl
import java.util.UUID

@Composable
internal fun ColumnScope.CreateSubscriptionContent(
    state: WebhookSettingsState,
    enabled: Boolean,
    confirmation: MutableState<WebhookCommand?>
) {
    Text("Create subscription", style = MaterialTheme.typography.titleMedium)
    // An edit that would exceed 4096 characters is dropped whole, so a paste past the cap leaves
    // the previous value unchanged.
    OutlinedTextField(
        value = state.url,
        onValueChange = { if (it.length <= 4096) state.url = it },
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled,
        label = { Text("Webhook URL") }
    )
    // No checkboxes appear until a snapshot with an events list exists, because a null snapshot or
    // list renders nothing.
    state.snapshot?.events?.forEach { event ->
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            Checkbox(
                checked = event in state.selectedEvents,
                onCheckedChange = { checked ->
                    state.selectedEvents =
                        if (checked) state.selectedEvents + event else state.selectedEvents - event
                },
                enabled = enabled
            )
            Text(event, modifier = Modifier.padding(top = 12.dp))
        }
    }
    // Selected events that the current catalog no longer offers
    val unknownSelected = state.selectedEvents - state.snapshot?.events.orEmpty().toSet()
    if (unknownSelected.isNotEmpty()) {
        Text("Some selected event names are no longer in the catalog. Review the selection.")
        // Removes only the stale names, so {a, b, x} with catalog [a, b] becomes {a, b}.
        TextButton(onClick = { state.selectedEvents = state.selectedEvents - unknownSelected }, enabled = enabled) {
            Text("Deselect invalid")
        }
    }
    // Enabled only for a valid trimmed URL, at least one event and no stale names. The click still
    // re-checks freshness and pending state before staging.
    Button(
        onClick = {
            val command = WebhookCommand(
                "create",
                null,
                state.url.trim(),
                state.selectedEvents.sorted(),
                UUID.randomUUID().toString()
            )
            if (canStartWebhookCommand(command, state.snapshot, state.fresh, state.pending != null)) {
                // Each click draws a new random id, so repeated reviews stage distinct commands.
                confirmation.value = command
            }
        },
        enabled = enabled && validateNativeWebhookUrl(state.url.trim()) && state.selectedEvents.isNotEmpty() &&
            unknownSelected.isEmpty()
    ) {
        Text("Review creation")
    }
}
