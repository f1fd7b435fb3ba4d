/*
 * Builds the guest access Create button. A click parses the expiry, builds the create payload,
 * then closes the form and stages a create command for confirmation rather than calling the API.
 * Any exception keeps the form open and shows its message.
 */
package ch.forwardslash.android.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.GuestDialerAccess
import ch.forwardslash.android.data.GuestDialerCommand
import ch.forwardslash.android.data.guestDialerCreatePayload
import ch.forwardslash.android.data.taskDueAtInstant
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.UUID

internal fun createButtonContent(
    expiryLocal: MutableState<String>,
    name: MutableState<String>,
    listId: MutableState<String>,
    campaignId: MutableState<String>,
    data: GuestDialerAccess,
    error: MutableState<String?>,
    creating: MutableState<Boolean>,
    confirmation: MutableState<GuestDialerCommand?>,
    enabled: Boolean,
): @Composable () -> Unit = {
    TextButton(
        onClick = {
            runCatching {
                // The expiry text must be an ISO local date-time in yyyy-MM-ddTHH:mm form, or
                // parse throws. A null instant means the local time falls in a clock-change gap.
                val expiresAt = LocalDateTime.parse(expiryLocal.value)
                    .taskDueAtInstant(ZoneId.systemDefault())
                    ?: throw IllegalArgumentException(
                        "This local time does not exist because the clocks change. " +
                            "Choose another time.",
                    )
                // An empty campaign field is sent as null rather than as an empty string.
                guestDialerCreatePayload(
                    customerName = name.value,
                    listInput = listId.value,
                    campaignInput = campaignId.value.ifEmpty { null },
                    expiresAt = expiresAt,
                    data = data,
                )
            }.onSuccess { payload ->
                creating.value = false
                // Each successful click gets a new random requestId, so two clicks stage two
                // distinct commands. dialerId is null because no dialer exists yet.
                confirmation.value = GuestDialerCommand(
                    action = "create",
                    dialerId = null,
                    payload = payload.toString(),
                    requestId = UUID.randomUUID().toString(),
                )
            }.onFailure { failure ->
                error.value = failure.message ?: "Review the guest access fields."
            }
        },
        enabled = enabled,
        content = { Text("Create") },
    )
}
