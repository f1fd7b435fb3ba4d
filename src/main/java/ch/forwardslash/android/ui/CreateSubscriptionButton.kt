/*
 * Confirms a staged command by passing it unchanged to write. The button stays enabled only while
 * canStartWebhookCommand still accepts it against the current snapshot, freshness and pending
 * state.
 */
package ch.forwardslash.android.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import ch.forwardslash.android.data.WebhookCommand
import ch.forwardslash.android.data.canStartWebhookCommand

@Composable
internal fun CreateSubscriptionButton(
    state: WebhookSettingsState,
    enabled: Boolean,
    captured: WebhookCommand,
    write: (WebhookCommand) -> Unit
) {
    TextButton(
        onClick = { write(captured) },
        enabled = enabled && canStartWebhookCommand(captured, state.snapshot, state.fresh, state.pending != null)
    ) { Text("Confirm") }
}
