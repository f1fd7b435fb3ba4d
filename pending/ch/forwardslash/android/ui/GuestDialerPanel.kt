/*
 * Renders a card that loads a workspace's guest-dialer grants from the API, lists them with their
 * usage and allowed actions, and lets the user create, renew or revoke grants. Every change
 * follows one path: a button stages a GuestDialerCommand in pendingGrantCommand, a confirmation
 * dialog calls write, and write stores the command as saved JSON, sends it, then reloads the list.
 * The loading, sending and loaded flags plus the saved pending JSON act together as a lock, so
 * load and write never overlap and only one change is outstanding. Busy state is reported to the
 * caller through onBusyChanged around each send.
 */
package ch.forwardslash.android.ui

import android.text.format.DateFormat
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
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
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.GuestDialerAccess
import ch.forwardslash.android.data.GuestDialerCommand
import ch.forwardslash.android.data.GuestDialerReceipt
import ch.forwardslash.android.data.guestDialerAllowedActions
import ch.forwardslash.android.data.parseGuestDialerCommand
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.launch

/**
 * Panel state is keyed on api and workspaceId, so switching either one resets it. Only the pending
 * authorization, the create-dialog flag and the form fields survive recreation through saved
 * state, and those are keyed on workspaceId alone. isActive gates all network work, and isReady
 * also gates writes.
 */
@Composable
fun GuestDialerPanel(
    api: ForwardslashApi,
    workspaceId: String,
    onSessionExpired: () -> Unit,
    isActive: Boolean,
    isReady: Boolean,
    onBusyChanged: (Boolean) -> Unit,
) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val clipboardManager = LocalClipboardManager.current
    var access by remember(api, workspaceId) { mutableStateOf<GuestDialerAccess?>(null) }
    var loaded by remember(api, workspaceId) { mutableStateOf(false) }
    var loading by remember(api, workspaceId) { mutableStateOf(false) }
    var sending by remember(api, workspaceId) { mutableStateOf(false) }
    var error by remember(api, workspaceId) { mutableStateOf<String?>(null) }
    var status by remember(api, workspaceId) { mutableStateOf<String?>(null) }
    // Holds the command being authorized as JSON so it survives configuration changes and process
    // recreation. While it is set, write accepts only that same command and canWrite stays false.
    var pendingAuthorizationCommandJson by rememberSaveable(workspaceId) { mutableStateOf<String?>(null) }
    var receipt by remember(api, workspaceId) { mutableStateOf<GuestDialerReceipt?>(null) }
    var pendingGrantCommand by remember(api, workspaceId) { mutableStateOf<GuestDialerCommand?>(null) }
    var showCreateDialog by rememberSaveable(workspaceId) { mutableStateOf(false) }
    var portal by rememberSaveable(workspaceId) { mutableStateOf("") }
    var owner by rememberSaveable(workspaceId) { mutableStateOf("") }
    var tunnelId by rememberSaveable(workspaceId) { mutableStateOf("") }
    var expiresAt by rememberSaveable(workspaceId) {
        // The default expiry is one week ahead, cut to the minute, so the ISO text shown in the
        // field ends at minutes without seconds.
        mutableStateOf(LocalDateTime.now().plusDays(7).withSecond(0).withNano(0).toString())
    }
    // Decoded again on each composition from the saved JSON; a non-null result drives the resume
    // prompt below.
    val pendingCommand = parseGuestDialerCommand(pendingAuthorizationCommandJson, workspaceId)
    fun load() {
        // Refuses to start while a load or send is running or the panel is inactive, which keeps
        // at most one request in flight.
        if (loading || sending || !isActive) return
        loading = true
        loaded = false
        error = null
        scope.launch {
            // On failure the previous access is kept, so a list already on screen stays visible
            // beside the error. An unauthorized failure hands off to onSessionExpired instead of
            // showing a message.
            runCatching { api.guestDialerAccess(workspaceId) }
                .onSuccess { access = it }
                .onFailure { throwable ->
                    if (throwable.isUnauthorized()) onSessionExpired() else error = throwable.message.orEmpty()
                }
            loading = false
            // loaded is set even after a failure, and that is what lets a later write pass its
            // guard.
            loaded = true
        }
    }

    fun write(command: GuestDialerCommand) {
        // When a pending authorization exists, only an equal command may be sent, such as the one
        // resumed after recreation. With nothing pending, a write needs a completed load.
        val authorizedCommand = parseGuestDialerCommand(pendingAuthorizationCommandJson, workspaceId)
        if (!isActive || !isReady || sending || loading || (pendingAuthorizationCommandJson != null && authorizedCommand != command) ||
            (authorizedCommand == null && !loaded)
        ) {
            return
        }
        // Preflight for renew and revoke against the last loaded list. For a command with
        // previousVersion 3, the grant with that id must still be at version 3 and must still
        // allow the action. A missing previousVersion makes let return null, so the comparison
        // with true fails and the write is rejected. Create commands skip this because they target
        // no existing grant.
        if (authorizedCommand == null && command.action != "create") {
            val currentGrant = access?.grants?.firstOrNull { it.id == command.id }
            val preflightVersionMatches = command.previousVersion?.let { expected ->
                currentGrant != null && currentGrant.version == expected &&
                    guestDialerAllowedActions(currentGrant).contains(command.action)
            } == true
            if (!preflightVersionMatches) {
                pendingGrantCommand = null
                error = "This grant changed or this action is no longer available. Review the current grant before confirming another change."
                return
            }
        }
        // Persisted before the request starts so an interrupted send can be resumed. loaded is
        // cleared so no second write passes the gate until the reload after this send finishes.
        pendingAuthorizationCommandJson = command.toJson()
        sending = true
        loaded = false
        error = null
        status = null
        pendingGrantCommand = null
        receipt = null
        // Paired with onBusyChanged(false) after the request, which runs on both success and
        // failure.
        onBusyChanged(true)
        scope.launch {
            runCatching { api.sendGuestDialerCommand(workspaceId, command) }
                .onSuccess { result ->
                    pendingAuthorizationCommandJson = null
                    // Only creation returns a receipt worth showing; its deep link is displayed
                    // for sharing and the create dialog is closed.
                    if (command.action == "create") {
                        showCreateDialog = false
                        receipt = result
                    }
                    status = if (command.action == "create") {
                        "Guest-dialer grant ready to share."
                    } else {
                        "Guest-dialer grant update accepted."
                    }
                }
                .onFailure { throwable ->
                    pendingAuthorizationCommandJson = null
                    // The pending JSON is dropped on failure too, so a failed change is not
                    // offered for resumption and must be started again.
                    if (throwable.isUnauthorized()) onSessionExpired() else error = throwable.message.orEmpty()
                }
            // sending must be false before load runs, because load returns early while sending is
            // true. The reload refreshes grant versions for the next preflight.
            sending = false
            onBusyChanged(false)
            // Skipped if the panel became inactive while the request was running.
            if (isActive) load()
        }
    }

    // Runs again when isActive flips, so a panel that becomes active fetches its grants; load
    // itself ignores calls while inactive.
    LaunchedEffect(api, workspaceId, isActive) { load() }
    // Grant changes are only offered once access is loaded and no authorization is outstanding.
    val canWrite = isActive && isReady && loaded && !loading && !sending && pendingAuthorizationCommandJson == null
    FsCard {
        // Also clears access, so the card falls back to the spinner or error view rather than a
        // stale list.
        fun retry() {
            loaded = false
            access = null
            error = null
            status = null
            pendingGrantCommand = null
            receipt = null
            load()
        }
        Text("Guest dialing", style = MaterialTheme.typography.titleMedium)
        Text("Create, change, and share resource-scoped access", color = MaterialTheme.colorScheme.onSurfaceVariant)
        // The spinner and error-only views appear only before any access has loaded. Reloads after
        // a write keep the list on screen.
        when {
            loading && access == null -> Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                CircularProgressIndicator(strokeWidth = 2.dp)
                Text("Loading grants…")
            }
            error != null && access == null -> Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(error.orEmpty(), color = MaterialTheme.colorScheme.error)
                OutlinedButton(onClick = { retry() }) { Text("Retry") }
            }
            else -> access?.let { current ->
                if (error != null) Text(error.orEmpty(), color = MaterialTheme.colorScheme.error)
                status?.let { Text(it) }
                receipt?.let { created ->
                    SelectionContainer {
                        Text(created.deepLink, fontFamily = FontFamily.Monospace)
                    }
                    // Copies the same deep link shown above it. "Done" dismisses the receipt,
                    // which also brings back the create button.
                    TextButton(onClick = { clipboardManager.setText(AnnotatedString(created.deepLink)) }) {
                        Text("Copy web‑app link")
                    }
                    OutlinedButton(onClick = { receipt = null }) { Text("Done") }
                }
                // An authorization restored from saved state can be sent again.
                pendingCommand?.let { command ->
                    Text("A grant change is waiting for authorization.", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    // Does not use canWrite, which stays false while the pending JSON is set.
                    // write's gate accepts only this exact command.
                    Button(
                        enabled = isActive && isReady && !sending && !loading,
                        onClick = { write(command) },
                    ) { Text("Resume authorization") }
                }
                // Hidden while a receipt is showing, so a new creation starts only after the link
                // is dismissed.
                if (receipt == null && current.canCreate) {
                    OutlinedButton(
                        enabled = canWrite,
                        onClick = { showCreateDialog = true },
                    ) { Text("Create grant…") }
                }
                if (pendingCommand == null && current.grants.isEmpty()) {
                    Text("No guest-dialer grants for this owner.", color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                current.grants.forEachIndexed { grantIndex, grant ->
                    if (grantIndex > 0) HorizontalDivider(Modifier.padding(vertical = 6.dp))
                    Text(grant.title, style = MaterialTheme.typography.titleSmall)
                    Text("${grant.resourceJid} · ${grant.status}", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    Text(
                        "Owner: ${grant.jid} · Expires ${grant.expiresAt} · Version ${grant.version}",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Text("Connection policy: ${grant.policy.replaceFirstChar { it.uppercase() }}")
                    // With a maximum the text reads like "3/10"; without one it reads "3 used".
                    val uses = grant.usage.maxOrNull?.let { "${grant.usage.used}/$it" }
                        ?: "${grant.usage.used} used"
                    Text("Uses: $uses · Active calls: ${grant.usage.active}")
                    if (grant.upgradeRequired) {
                        Text("This grant uses a newer guest-dialer policy. Review it in the web app before changing it here.", color = MaterialTheme.colorScheme.error)
                    }
                    val actions = guestDialerAllowedActions(grant)
                    // When upgradeRequired is set, the warning above stands in for the "no
                    // changes" note.
                    if (actions.isEmpty() && !grant.upgradeRequired) {
                        Text("No grant changes are available.", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    } else {
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            // Renewal resends the grant's current expiresAt together with its
                            // version. It is disabled when the grant has no expiry to send.
                            if ("renew" in actions) OutlinedButton(
                                enabled = canWrite && grant.expiresAt != null,
                                onClick = {
                                    pendingGrantCommand = GuestDialerCommand(
                                        action = "renew",
                                        id = grant.id,
                                        previousVersion = grant.version,
                                        expiresAt = grant.expiresAt,
                                    )
                                },
                            ) { Text("Renew") }
                            // Both buttons only stage the command; nothing is sent until the
                            // confirmation dialog calls write.
                            if ("revoke" in actions) Button(
                                enabled = canWrite,
                                onClick = {
                                    pendingGrantCommand = GuestDialerCommand(action = "revoke", id = grant.id, previousVersion = grant.version)
                                },
                            ) { Text("Revoke") }
                        }
                    }
                }
            } ?: Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Reached when access is still null with no load running and no error, for
                // instance while an inactive panel has never loaded.
                CircularProgressIndicator(strokeWidth = 2.dp)
                Text("Queued…")
            }
        }
    }
    if (showCreateDialog) {
        access?.let { current ->
            val expiry = runCatching { LocalDateTime.parse(expiresAt) }.getOrDefault(LocalDateTime.now().plusDays(7))
            // The preview line parses the raw field and falls back to one week from now, so
            // mistyped text still shows a date while the confirm handler reports the error.
            // Dismissal is blocked while a send is in progress.
            AlertDialog(
                onDismissRequest = { if (!sending) showCreateDialog = false },
                confirmButton = {
                    TextButton(
                        enabled = canWrite && current.canCreate && portal.isNotBlank() && owner.isNotBlank() && tunnelId.isNotBlank(),
                        onClick = {
                            val expiryInZone = runCatching {
                                // The input is trimmed and read as local time in the device zone,
                                // then sent with its offset. For example, 18:00 in a zone at
                                // +02:00 is sent as that date with T18:00+02:00.
                                LocalDateTime.parse(expiresAt.trim()).atZone(ZoneId.systemDefault())
                            }.getOrNull()
                            if (expiryInZone == null) {
                                // error is shared state, so this message appears at the top of the
                                // dialog and in the card behind it.
                                error = "Enter the expiry as a local date and time."
                            } else {
                                // A create command carries no id or previousVersion. It is staged
                                // for the confirmation dialog rather than sent here.
                                pendingGrantCommand = GuestDialerCommand(
                                    action = "create",
                                    jid = portal.trim(),
                                    portalOwner = owner.trim(),
                                    tunnel = tunnelId.trim(),
                                    expiresAt = expiryInZone.toOffsetDateTime().toString(),
                                )
                                showCreateDialog = false
                            }
                        },
                    ) { Text("Authorize creation…") }
                },
                dismissButton = {
                    TextButton(
                        enabled = !sending,
                        onClick = { showCreateDialog = false },
                    ) { Text("Cancel") }
                },
                title = { Text("Create grant") },
                text = {
                    val timeFormat = DateTimeFormatter.ofPattern(
                        if (DateFormat.is24HourFormat(context)) "yyyy-MM-dd HH:mm" else "yyyy-MM-dd h:mm a",
                    )
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                        if (!current.canCreate) {
                            Text("Grant creation is not available for this workspace.", color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                        // The form fields follow canWrite, so they lock while a load, a send or a
                        // pending authorization is outstanding.
                        OutlinedTextField(
                            value = portal,
                            onValueChange = { portal = it },
                            label = { Text("Portal") },
                            enabled = canWrite,
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth(),
                        )
                        OutlinedTextField(
                            value = owner,
                            onValueChange = { owner = it },
                            label = { Text("Portal owner") },
                            enabled = canWrite,
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth(),
                        )
                        OutlinedTextField(
                            value = tunnelId,
                            onValueChange = { tunnelId = it },
                            label = { Text("Tunnel") },
                            enabled = canWrite,
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth(),
                        )
                        OutlinedTextField(
                            value = expiresAt,
                            onValueChange = { expiresAt = it },
                            label = { Text("Expires at (local time)") },
                            placeholder = { Text("2026-06-12T18:00") },
                            prefix = { Text("${ZoneId.systemDefault()} · ") },
                            enabled = canWrite,
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth(),
                        )
                        // The preview uses a 24-hour or 12-hour pattern depending on the device's
                        // setting.
                        Text(
                            "Valid until ${expiry.format(timeFormat)}",
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                },
            )
        }
    }
    // Confirming calls write, which closes this dialog when the send starts or when the preflight
    // rejects a changed grant. Other gate failures leave the dialog open.
    pendingGrantCommand?.let { command ->
        AlertDialog(
            onDismissRequest = { if (!sending) pendingGrantCommand = null },
            confirmButton = {
                TextButton(
                    enabled = canWrite,
                    onClick = { write(command) },
                ) {
                    Text(if (command.action == "create") "Create grant" else "Confirm")
                }
            },
            dismissButton = {
                TextButton(
                    enabled = !sending,
                    onClick = { pendingGrantCommand = null },
                ) { Text("Cancel") }
            },
            title = { Text("Confirm grant change?") },
            text = {
                val grant = access?.grants?.firstOrNull { it.id == command.id }
                Text(
                    if (command.action == "create") {
                        "This will create a time-bound dialing grant for exactly one portal, its current portal owner, and your workspace tunnel. There is no separate revoke edit flow; revoking is a grant change after it is issued.\n\nAllow phone connections now?"
                    } else {
                        // The grant is looked up by id in the loaded list. A create command, or a
                        // grant that has since disappeared, gets the generic text.
                        grant?.let { "${it.title}: this grant change is final once accepted." }
                            ?: "This grant change is final once accepted."
                    },
                )
            },
        )
    }
}
