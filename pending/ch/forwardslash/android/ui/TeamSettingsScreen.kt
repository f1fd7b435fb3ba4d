/*
 * Shows one workspace's team settings in Compose and sends every team change through a propose,
 * confirm and write sequence. All screen state is remembered under the api and workspaceId keys,
 * so switching either one resets it and starts a fresh load. load fetches the settings and
 * replaces the roster, the roles and the caller's role. propose wraps a requested change in a
 * TeamSettingsCommand with a new UUID and puts it in confirm, which opens a dialog. The dialog
 * calls write, which keeps the command in pending until the server accepts it and then reloads.
 * The loading, writing and pending flags block one another, so only one request runs at a time and
 * no new change starts while an earlier one is unresolved.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.TeamInvitationReceipt
import ch.forwardslash.android.data.TeamMember
import ch.forwardslash.android.data.TeamRoles
import ch.forwardslash.android.data.TeamRoster
import ch.forwardslash.android.data.TeamSettingsCommand
import ch.forwardslash.android.data.canManageWorkspace
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.UUID
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun TeamSettingsScreen(
    api: ForwardslashApi,
    workspaceId: String,
    onSessionExpired: () -> Unit,
    onIdentityChanged: (ApiResponse) -> Unit,
    modifier: Modifier = Modifier,
) {
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current
    // Each remember is keyed on api and workspaceId, so changing either one resets every field
    // here to its initial value, including any pending command.
    var roster by remember(api, workspaceId) { mutableStateOf<TeamRoster?>(null) }
    var roles by remember(api, workspaceId) { mutableStateOf<TeamRoles?>(null) }
    var role by remember(api, workspaceId) { mutableStateOf<String?>(null) }
    var currentUserId by remember(api, workspaceId) { mutableStateOf("") }
    var updatedAt by remember(api, workspaceId) { mutableStateOf<String?>(null) }
    var teamName by remember(api, workspaceId) { mutableStateOf<String?>(null) }
    var email by remember(api, workspaceId) { mutableStateOf("") }
    var inviteName by remember(api, workspaceId) { mutableStateOf("") }
    var inviteMessage by remember(api, workspaceId) { mutableStateOf("") }
    var inviteRole by remember(api, workspaceId) { mutableStateOf("member") }
    // A non-null value opens the member dialog below. memberRole and memberNote are that dialog's
    // editable fields.
    var changeMember by remember(api, workspaceId) { mutableStateOf<TeamMember?>(null) }
    var memberRole by remember(api, workspaceId) { mutableStateOf("member") }
    var memberNote by remember(api, workspaceId) { mutableStateOf("") }
    // pending is a command that write has sent but the server has not yet accepted. confirm is a
    // command that propose has built and that waits in the confirmation dialog.
    var pending by remember(api, workspaceId) { mutableStateOf<TeamSettingsCommand?>(null) }
    var confirm by remember(api, workspaceId) { mutableStateOf<TeamSettingsCommand?>(null) }
    // Receipts are only appended, once for each successful write that returns one, and live only
    // as long as this state.
    var receipts by remember(api, workspaceId) { mutableStateOf(emptyList<TeamInvitationReceipt>()) }
    var loading by remember(api, workspaceId) { mutableStateOf(false) }
    var writing by remember(api, workspaceId) { mutableStateOf(false) }
    var error by remember(api, workspaceId) { mutableStateOf<String?>(null) }
    var notice by remember(api, workspaceId) { mutableStateOf<String?>(null) }
    var message by remember(api, workspaceId) { mutableStateOf<String?>(null) }

    // Returns early while a load or write runs, so fetches never overlap a command. It clears
    // error and notice but not message, so the "Saved" text survives the reload that write starts.
    fun load() {
        if (writing || loading) return
        loading = true
        error = null
        notice = null
        scope.launch {
            api.teamSettings(workspaceId).fold(
                success = { settings ->
                    role = settings.workspaceRole
                    currentUserId = settings.userId
                    teamName = settings.teamName
                    updatedAt = settings.updatedAt
                    roster = settings.roster
                    roles = settings.roles
                    if (settings.roster.members.none { it.userId == changeMember?.userId }) {
                        changeMember = null
                    }
                },
                failure = { response ->
                    when (response.status) {
                        // A 401 only triggers onSessionExpired. A 403 passes the whole response to
                        // onIdentityChanged and shows its message as a notice. Any other status
                        // becomes the error.
                        401 -> onSessionExpired()
                        403 -> {
                            onIdentityChanged(response)
                            notice = response.message
                        }
                        else -> error = response.message
                    }
                },
            )
            // Runs after either branch of fold, so a failed fetch still releases the loading
            // guard.
            loading = false
        }
    }

    // A command equal to pending may be sent again, but any other command is dropped while one is
    // unresolved. The same guard also rejects calls during a load or write, or when
    // canManageWorkspace refuses the current role.
    fun write(command: TeamSettingsCommand) {
        if (writing || loading || !canManageWorkspace(role) || (pending != null && pending != command)) return
        // Re-sending the command that is still unconfirmed is a retry of the same request.
        val retry = pending == command
        // pending is set before the request, so on failure it stays set and the banner can resend
        // it. For example, sending X the first time gives retry=false. If that fails with a 500,
        // the error shows and pending remains X. Tapping Confirm then gives pending == X, so
        // retry=true.
        pending = command
        writing = true
        error = null
        message = null
        scope.launch {
            api.executeTeamSettingsCommand(workspaceId, command, retry).fold(
                success = { receipt ->
                    pending = null
                    confirm = null
                    changeMember = null
                    if (receipt != null) {
                        // The invite fields are cleared only when a receipt comes back, so a
                        // command without a receipt leaves any typed invitation in place.
                        receipts = receipts + receipt
                        email = ""
                        inviteName = ""
                        inviteMessage = ""
                    }
                    message = "Saved: ${command.label}"
                },
                failure = { response ->
                    if (response.status == 401) onSessionExpired() else error = response.message
                },
            )
            // writing must be false before load() runs, because load returns immediately while
            // writing is true.
            writing = false
            load()
        }
    }

    // Sends nothing itself. Every call gets a new UUID, so proposing the same change twice gives
    // two distinct commands, while a retry through pending reuses the original one.
    fun propose(
        label: String,
        action: String,
        payload: JSONObject? = null,
        targetId: String? = null,
        previousRole: String? = null,
        newRole: String? = null,
    ) {
        // Matches the canEdit condition, so a stale click cannot open a second confirmation while
        // a command is pending.
        if (writing || loading || pending != null || !canManageWorkspace(role)) return
        confirm = TeamSettingsCommand(
            label,
            targetId,
            action,
            payload,
            UUID.randomUUID().toString(),
            previousRole,
            newRole,
        )
    }

    // Parses an ISO-8601 instant and formats it in the device's time zone with a medium date and a
    // short time. A null or unparsable value gives "Unavailable".
    fun dateLabel(value: String?): String =
        value?.let {
            runCatching {
                DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)
                    .withZone(ZoneId.systemDefault())
                    .format(Instant.parse(it))
            }.getOrNull()
        } ?: "Unavailable"

    // Uses the same keys as the remembered state, so each workspace switch reloads once with clean
    // fields.
    LaunchedEffect(api, workspaceId) { load() }

    // Gates every editing control below: nothing is editable during a request, while a command is
    // unresolved, or when the role does not allow management.
    val canEdit = !loading && !writing && pending == null && canManageWorkspace(role)

    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Team management", style = MaterialTheme.typography.headlineSmall)
        TextButton(onClick = ::load, enabled = !writing && !loading) { Text("Reload") }
        if (loading || writing) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
        error?.let { FsBanner(it, true) }
        notice?.let { FsBanner(it, true) }
        message?.let { Text(it) }
        // The banner's Confirm resends the same command object, which makes write treat it as a
        // retry.
        pending?.let {
            Text("Unconfirmed change: ${it.label}. Other changes are paused until this request is resolved.")
            TextButton(
                onClick = { write(it) },
                enabled = !writing && !loading && canManageWorkspace(role),
            ) { Text("Confirm") }
        }
        // roster stays null until the first successful load, so the summary, invite form, members
        // and invitations are all hidden until then.
        roster?.let {
            FsCard {
                Text(teamName ?: "Unavailable", style = MaterialTheme.typography.titleMedium)
                Text("Your role: ${role ?: "Unavailable"}")
                Text("Updated: ${dateLabel(updatedAt)}")
            }
            FsCard {
                OutlinedTextField(
                    value = email,
                    onValueChange = { email = it },
                    label = { Text("Email") },
                    enabled = canEdit,
                    modifier = Modifier.fillMaxWidth(),
                )
                OutlinedTextField(
                    value = inviteName,
                    onValueChange = { inviteName = it },
                    label = { Text("Name") },
                    enabled = canEdit,
                    modifier = Modifier.fillMaxWidth(),
                )
                OutlinedTextField(
                    value = inviteMessage,
                    onValueChange = { inviteMessage = it },
                    label = { Text("Message") },
                    enabled = canEdit,
                    modifier = Modifier.fillMaxWidth(),
                )
                OutlinedTextField(
                    value = inviteRole,
                    onValueChange = { inviteRole = it },
                    label = { Text("Role") },
                    enabled = canEdit,
                    modifier = Modifier.fillMaxWidth(),
                )
                // The chosen role goes to the command as newRole instead of in the payload. Email,
                // name and message are trimmed before they go into the JSON.
                Button(
                    onClick = {
                        propose(
                            "Invite ${email.trim()} as $inviteRole",
                            "create_invitation",
                            JSONObject()
                                .put("email", email.trim())
                                .put("name", inviteName.trim())
                                .put("message", inviteMessage.trim()),
                            newRole = inviteRole,
                        )
                    },
                    enabled = canEdit && email.trim().contains("@"),
                ) { Text("Invite executive") }
            }
            if (receipts.isNotEmpty()) {
                FsCard {
                    receipts.forEach { receipt ->
                        Text("Confirmed ${receipt.commandId}: ${receipt.firstAppliedEventId}")
                        TextButton(
                            onClick = { clipboard.setText(AnnotatedString(receipt.inviteUrl)) },
                            enabled = !writing,
                        ) { Text("Copy link") }
                    }
                }
            }
            Text("Members (${it.members.size})", style = MaterialTheme.typography.titleMedium)
            it.members.forEach { member ->
                FsCard {
                    Text(member.toString())
                    if (member.userId == currentUserId) Text("You")
                    // Seeds the dialog's role field with the member's current role, which keeps
                    // Change role disabled until the role is edited. It also clears the reason and
                    // any earlier error.
                    TextButton(
                        onClick = {
                            changeMember = member
                            memberRole = member.role
                            memberNote = ""
                            error = null
                        },
                        enabled = canEdit,
                    ) { Text("Manage") }
                }
            }
            Text("Pending invitations (${it.invitations.size})", style = MaterialTheme.typography.titleMedium)
            if (it.invitations.isEmpty()) Text("No pending invitations.")
            it.invitations.forEach { invitation ->
                FsCard {
                    Text(invitation.toString())
                    TextButton(
                        onClick = { propose("Revoke invitation", "revoke_invitation", targetId = invitation.id) },
                        enabled = canEdit,
                    ) { Text("Revoke") }
                }
            }
            roles?.let { currentRoles ->
                FsCard {
                    Text("Roles", style = MaterialTheme.typography.titleMedium)
                    currentRoles.roles.forEach { value -> Text(value) }
                }
            }
        }
        // The last lambda lets the panel set this screen's writing flag, which also disables these
        // controls and blocks load and write while the panel works.
        GuestDialerPanel(api, workspaceId, onSessionExpired, canManageWorkspace(role), canEdit, { writing = it })
    }

    changeMember?.let { member ->
        if (roster != null) {
            AlertDialog(
                onDismissRequest = { if (!writing) changeMember = null },
                confirmButton = {
                    TextButton(onClick = { changeMember = null }, enabled = !writing) { Text("Close") }
                },
                title = { Text(member.toString()) },
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedTextField(
                            value = memberRole,
                            onValueChange = { memberRole = it },
                            label = { Text("Role") },
                            enabled = canEdit,
                            modifier = Modifier.fillMaxWidth(),
                        )
                        OutlinedTextField(
                            value = memberNote,
                            onValueChange = { memberNote = it },
                            label = { Text("Reason") },
                            enabled = canEdit,
                            modifier = Modifier.fillMaxWidth(),
                        )
                        // Carries both the old and the new role so the command records the
                        // transition. This is disabled for the caller's own row and when the role
                        // field still equals the current role.
                        TextButton(
                            onClick = {
                                propose(
                                    "Change role to $memberRole",
                                    "update_role",
                                    JSONObject().put("reason", memberNote.trim()),
                                    member.userId,
                                    member.role,
                                    memberRole,
                                )
                            },
                            enabled = canEdit && member.userId != currentUserId && memberRole != member.role,
                        ) { Text("Change role") }
                        // Sends the member's current role as previousRole and no newRole. The
                        // caller cannot remove themselves.
                        TextButton(
                            onClick = {
                                propose(
                                    "Remove member",
                                    "remove_member",
                                    JSONObject().put("reason", memberNote.trim()),
                                    member.userId,
                                    member.role,
                                )
                            },
                            enabled = canEdit && member.userId != currentUserId,
                        ) { Text("Remove") }
                    }
                },
            )
        }
    }

    // On success write clears confirm and the dialog closes. On failure it stays open with the
    // error, and Cancel only hides it, leaving the failed command in pending for the banner to
    // resend.
    confirm?.let { command ->
        AlertDialog(
            onDismissRequest = { if (!writing) confirm = null },
            confirmButton = {
                Button(
                    onClick = { write(command) },
                    enabled = !loading && !writing && canManageWorkspace(role),
                ) { Text("Confirm") }
            },
            dismissButton = {
                OutlinedButton(onClick = { confirm = null }, enabled = !writing) { Text("Cancel") }
            },
            title = { Text("Confirm team change?") },
            text = {
                Column {
                    Text(command.label)
                    // The error is repeated here because the dialog covers the error banner on the
                    // screen behind it.
                    error?.let { Text(it) }
                }
            },
        )
    }
}
