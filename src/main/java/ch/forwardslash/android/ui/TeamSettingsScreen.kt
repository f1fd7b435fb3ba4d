/*
 * Shows one workspace's team settings in Compose and sends every team change through a propose,
 * confirm and write sequence. All screen state is remembered under the api and workspaceId keys,
 * so switching either one resets it and starts a fresh load (loadTeamSettings). Each change is
 * proposed as a TeamSettingsCommand with a new UUID and put in confirmation, which opens a dialog.
 * The dialog calls writeTeamSettings, which keeps the command in pending until the server accepts
 * it and then reloads. The busy, loading and pending states block one another, so only one
 * request runs at a time and no new change starts while an earlier one is unresolved.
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
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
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
    val roster = remember(api, workspaceId) { mutableStateOf<TeamRoster?>(null) }
    val roles = remember(api, workspaceId) { mutableStateOf<TeamRoles?>(null) }
    val viewerRole = remember(api, workspaceId) { mutableStateOf<String?>(null) }
    val viewerUserId = remember(api, workspaceId) { mutableStateOf<String?>(null) }
    val workspaceName = remember(api, workspaceId) { mutableStateOf<String?>(null) }
    val region = remember(api, workspaceId) { mutableStateOf<String?>(null) }
    val emails = remember(api, workspaceId) { mutableStateOf("") }
    val inviteName = remember(api, workspaceId) { mutableStateOf("") }
    val inviteNote = remember(api, workspaceId) { mutableStateOf("") }
    val inviteRole = remember(api, workspaceId) { mutableStateOf("member") }
    // A non-null value opens the member panel below; nextRole and reassignUserId are its fields.
    val selectedMember = remember(api, workspaceId) { mutableStateOf<TeamMember?>(null) }
    val nextRole = remember(api, workspaceId) { mutableStateOf("member") }
    val reassignUserId = remember(api, workspaceId) { mutableStateOf("") }
    // pending is a command that write has sent but the server has not yet accepted. confirmation
    // is a proposed command that waits in the confirmation dialog.
    val pending = remember(api, workspaceId) { mutableStateOf<TeamSettingsCommand?>(null) }
    val confirmation = remember(api, workspaceId) { mutableStateOf<TeamSettingsCommand?>(null) }
    val invitationReceipts = remember(api, workspaceId) { mutableStateOf(emptyList<TeamInvitationReceipt>()) }
    val loading = remember(api, workspaceId) { mutableStateOf(false) }
    val busy = remember(api, workspaceId) { mutableStateOf(false) }
    val error = remember(api, workspaceId) { mutableStateOf<String?>(null) }
    val secondaryError = remember(api, workspaceId) { mutableStateOf<String?>(null) }
    val notice = remember(api, workspaceId) { mutableStateOf<String?>(null) }
    var guestBusy by remember(api, workspaceId) { mutableStateOf(false) }

    // Returns early while a load or write runs, so fetches never overlap a command.
    fun load() {
        if (busy.value || loading.value) return
        loading.value = true
        error.value = null
        secondaryError.value = null
        teamSettingsScreenLoadReference(
            scope, busy, loading, error, secondaryError, onSessionExpired, workspaceId,
            onIdentityChanged, api, viewerRole, viewerUserId, roster, roles,
            workspaceName, selectedMember, region
        )()
    }

    // A command equal to pending may be sent again (a retry), any other one waits until it resolves.
    fun write(command: TeamSettingsCommand) {
        if (busy.value || loading.value || !viewerRole.value.canManageWorkspace() ||
            (pending.value != null && pending.value != command)
        ) return
        val recovering = pending.value == command
        pending.value = command
        busy.value = true
        error.value = null
        notice.value = null
        scope.launch {
            writeTeamSettings(
                command, recovering, workspaceId, api, scope, busy, loading, error, secondaryError,
                notice, viewerRole, viewerUserId, pending, confirmation, invitationReceipts, emails,
                inviteName, inviteNote, workspaceName, selectedMember, roster, roles, region,
                onIdentityChanged, onSessionExpired
            )
        }
    }

    // Uses the same keys as the remembered state, so each workspace switch reloads once with clean
    // fields.
    LaunchedEffect(api, workspaceId) {
        loading.value = true
        teamSettingsScreenLoadBlock(
            scope, busy, loading, error, secondaryError, onSessionExpired, workspaceId,
            onIdentityChanged, api, viewerRole, viewerUserId, roster, roles,
            workspaceName, selectedMember, region
        )
    }

    // Gates every editing control below: nothing is editable during a request, while a command is
    // unresolved, or when the role does not allow management.
    val canEdit = !loading.value && !busy.value && !guestBusy && pending.value == null &&
        viewerRole.value.canManageWorkspace()

    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Team management", style = MaterialTheme.typography.headlineSmall)
        TextButton(onClick = ::load, enabled = !busy.value && !loading.value) { Text("Reload") }
        if (loading.value || busy.value) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
        error.value?.let { FsBanner(it, true) }
        secondaryError.value?.let { FsBanner(it, true) }
        notice.value?.let { FsBanner(it) }
        // The banner's Confirm resends the same command object, which makes write treat it as a
        // retry.
        pending.value?.let {
            Text("Unconfirmed change: ${it.label}. Other changes are paused until this request is resolved.")
            TextButton(
                onClick = { write(it) },
                enabled = !busy.value && !loading.value && viewerRole.value.canManageWorkspace(),
            ) { Text("Retry unchanged") }
        }
        // roster stays null until the first successful load, so the identity, invite form,
        // members and invitations are all hidden until then.
        roster.value?.let { data ->
            FsCard {
                Text("Your role: ${viewerRole.value ?: "Unavailable"}")
                teamSettingsIdentityContent(
                    workspaceName, canEdit, error, busy, loading, pending, viewerRole, confirmation, data, region
                )()
            }
            FsCard {
                TeamSettingsInviteSection(
                    data, emails, canEdit, inviteName, inviteNote, inviteRole, error, busy, loading,
                    pending, viewerRole, confirmation
                )
            }
            if (invitationReceipts.value.isNotEmpty()) {
                FsCard { TeamSettingsOutcomes(invitationReceipts, clipboard, error, busy) }
            }
            Text("Members (${data.members.size})", style = MaterialTheme.typography.titleMedium)
            data.members.forEach { member ->
                FsCard {
                    MemberContent(member, selectedMember, nextRole, reassignUserId, error, canEdit, viewerUserId)
                }
            }
            Text("Pending invitations (${data.invitations.size})", style = MaterialTheme.typography.titleMedium)
            if (data.invitations.isEmpty()) Text("No pending invitations.")
            data.invitations.forEach { invitation ->
                FsCard { InvitationContent(invitation, busy, loading, pending, viewerRole, confirmation, canEdit) }
            }
            roles.value?.let { currentRoles ->
                FsCard {
                    Text("Roles", style = MaterialTheme.typography.titleMedium)
                    currentRoles.holders.forEach { (key, holders) -> Text("$key · $holders") }
                }
            }
        }
        // The last lambda lets the panel mark itself busy, which also disables these controls
        // while the panel works.
        GuestDialerPanel(api, workspaceId, onSessionExpired, viewerRole.value.canManageWorkspace(), canEdit) { guestBusy = it }
    }

    // The member dialog: role change and removal of the selected member, both only proposed.
    val data = roster.value
    selectedMember.value?.takeIf { data != null }?.let { member ->
        AlertDialog(
            onDismissRequest = { if (!busy.value) selectedMember.value = null },
            confirmButton = { ClearSelectionButton(selectedMember, busy) },
            title = { Text(member.name) },
            text = {
                TeamSettingsScreenLambda(
                    member, canEdit, nextRole, viewerRole, data!!, busy, loading, pending,
                    confirmation, reassignUserId, viewerUserId, error
                ).invoke()
            },
        )
    }

    // On success write clears confirmation and the dialog closes. On failure it stays open with
    // the error, and Cancel only hides it, leaving the failed command in pending for the banner to
    // resend.
    confirmation.value?.let { command ->
        AlertDialog(
            onDismissRequest = { if (!busy.value) confirmation.value = null },
            confirmButton = {
                Button(
                    onClick = { write(command) },
                    enabled = !loading.value && !busy.value && viewerRole.value.canManageWorkspace(),
                ) { Text("Confirm") }
            },
            dismissButton = {
                OutlinedButton(onClick = { confirmation.value = null }, enabled = !busy.value) { Text("Cancel") }
            },
            title = { Text("Confirm team change?") },
            text = {
                Column {
                    Text(command.label)
                    // The error is repeated here because the dialog covers the error banner on the
                    // screen behind it.
                    error.value?.let { Text(it) }
                }
            },
        )
    }
}

/** Proposes a team change: sends nothing, only opens the confirmation with a fresh UUID key. */
internal fun propose(
    busy: State<Boolean>,
    loading: State<Boolean>,
    pending: State<TeamSettingsCommand?>,
    viewerRole: State<String?>,
    confirmation: MutableState<TeamSettingsCommand?>,
    kind: String,
    title: String,
    payload: JSONObject? = null,
    invitationId: String? = null,
    targetEmail: String? = null,
    memberUserId: String? = null,
) {
    if (busy.value || loading.value || pending.value != null || !viewerRole.value.canManageWorkspace()) return
    confirmation.value = TeamSettingsCommand(
        kind, invitationId, title, payload, UUID.randomUUID().toString(), memberUserId, targetEmail
    )
}

internal fun proposeTeamSettingsCommand(
    busy: State<Boolean>,
    loading: State<Boolean>,
    pending: State<TeamSettingsCommand?>,
    viewerRole: State<String?>,
    confirmations: MutableState<TeamSettingsCommand?>,
    kind: String,
    title: String,
    payload: JSONObject? = null,
    memberId: String? = null,
    target: String? = null,
) = propose(busy, loading, pending, viewerRole, confirmations, kind, title, payload, memberId, memberUserId = target)

internal fun fetchTeamDetails(api: ForwardslashApi, workspaceId: String): ApiResponse = api.getTeamDetails(workspaceId)

internal fun teamSettingsRegionValue(region: State<String?>): String? = region.value
internal fun teamSettingsWorkspaceNameValue(workspaceName: State<String?>): String? = workspaceName.value
internal fun setTeamSettingsWorkspaceName(workspaceName: MutableState<String?>, value: String) { workspaceName.value = value }
internal fun setTeamSettingsError(error: MutableState<String?>, value: String) { error.value = value }

// Parses an ISO-8601 instant and formats it in the device's time zone with a medium date and a
// short time. A null or unparsable value gives "Unavailable".
internal fun teamDateLabel(value: String?): String =
    value?.let {
        runCatching {
            DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)
                .withZone(ZoneId.systemDefault())
                .format(Instant.parse(it))
        }.getOrNull()
    } ?: "Unavailable"

/** The labels of the team actions. */
internal object SemanticStrings {
    const val renewAndEmail = "Renew & email"
    const val renewAndCopy = "Renew & new link"
    const val revokeInvitation = "Revoke"
    const val manageMember = "Manage"
    const val clearSelection = "Close"
}
