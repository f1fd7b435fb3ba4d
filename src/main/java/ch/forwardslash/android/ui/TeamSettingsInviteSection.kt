/*
 * Renders the team invitation form: a seat summary, capped text fields for emails, name and note,
 * a role picker, and a submit button. All input lives in caller-owned MutableState values, so the
 * caller keeps the draft across recompositions. On submit, teamInvitationPayload validates the
 * draft against the current seats. Its result is handed to propose together with the shared busy,
 * loading, pending, viewerRole and confirmation states. A validation failure only sets error.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import ch.forwardslash.android.data.TeamRoster
import ch.forwardslash.android.data.TeamSettingsCommand
import ch.forwardslash.android.data.teamInvitationPayload

@Composable
internal fun ColumnScope.TeamSettingsInviteSection(
    data: TeamRoster,
    emails: MutableState<String>,
    enabled: Boolean,
    inviteName: MutableState<String>,
    inviteNote: MutableState<String>,
    inviteRole: MutableState<String>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    pending: MutableState<TeamSettingsCommand?>,
    viewerRole: MutableState<String?>,
    confirmation: MutableState<TeamSettingsCommand?>,
) {
    Text("Invite teammates", style = MaterialTheme.typography.titleMedium)
    // With 3 used, 1 pending, 6 remaining and a limit of 10, this reads "3 seats used · 1 pending
    // · 6 of 10 seats available"; on an unlimited plan the last part becomes "Unlimited plan"
    // instead.
    Text(
        "${data.seats.used} seats used · ${data.seats.pending} pending · ${
            if (data.seats.unlimited) "Unlimited plan" else "${data.seats.remaining} of ${data.seats.limit} seats available"
        }",
    )
    Text("Pending invitations reserve seats.")
    OutlinedTextField(
        value = emails.value,
        onValueChange = { emails.value = it.take(9_000) },
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled,
        label = { Text("Emails, one per line") },
        supportingText = { Text("Each generates its own acceptance link.") },
    )
    OutlinedTextField(
        value = inviteName.value,
        onValueChange = { inviteName.value = it.take(200) },
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled,
        label = { Text("Optional name") },
        singleLine = true,
    )
    OutlinedTextField(
        value = inviteNote.value,
        onValueChange = { inviteNote.value = it.take(1_200) },
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled,
        label = { Text("Optional note") },
    )
    // The stored key is lowercase, and only the label is capitalised, so "admin" shows as "Admin";
    // the callback writes the chosen key back.
    SettingsChoice(
        "Invitation role",
        inviteRole.value.replaceFirstChar { it.uppercase() },
        listOf("member" to "Member", "admin" to "Admin"),
        enabled,
    ) { inviteRole.value = it }
    FsButton(
        "Create invitations & send email",
        onClick = {
            runCatching {
                // Any exception thrown while building the payload is caught, and its message
                // becomes the error text; the confirmation label counts the payload's own "emails"
                // array, so three accepted addresses give "Create 3 invitations…".
                teamInvitationPayload(emails.value, inviteName.value, inviteRole.value, inviteNote.value, data.seats)
            }.onSuccess { payload ->
                propose(busy, loading, pending, viewerRole, confirmation, "invite", "Create ${payload.getJSONArray("emails").length()} invitations and send their emails", payload)
            }.onFailure { error.value = it.message }
        },
        // Seats must be available unless the plan is unlimited.
        enabled = enabled && data.seats.enabled &&
            (data.seats.unlimited || (data.seats.remaining ?: 0) > 0),
    )
}
