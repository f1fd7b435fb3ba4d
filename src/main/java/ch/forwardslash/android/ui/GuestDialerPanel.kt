/*
 * Renders a card that loads a workspace's guest-dialer grants from the API, lists them with their
 * state and allowed actions, and lets the user create, disable, enable, rotate, expire or revoke
 * them. Every change follows one path: a button stages a GuestDialerCommand in confirmation, the
 * confirmation dialog calls writeGuestDialer, and that stores the command as saved JSON, sends it
 * (writeGuestDialerCommand), then reloads the list. The loading and busy flags plus the saved
 * pending JSON act together as a lock, so load and write never overlap and only one change is
 * outstanding. Busy state is reported to the caller through onBusyChanged around each send.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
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
import ch.forwardslash.android.data.guestDialerCreatePayload
import ch.forwardslash.android.data.guestDialerLinkCanCopy
import ch.forwardslash.android.data.parseGuestDialerCommand
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Panel state is keyed on api and workspaceId, so switching either one resets it. Only the pending
 * request JSON survives recreation through saved state. isActive (may manage the workspace) gates
 * all network work, and isReady also gates writes.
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
    val access = remember(api, workspaceId) { mutableStateOf<GuestDialerAccess?>(null) }
    val fresh = remember(api, workspaceId) { mutableStateOf(false) }
    val loading = remember(api, workspaceId) { mutableStateOf(false) }
    val busy = remember(api, workspaceId) { mutableStateOf(false) }
    val error = remember(api, workspaceId) { mutableStateOf<String?>(null) }
    val notice = remember(api, workspaceId) { mutableStateOf<String?>(null) }
    val receipt = remember(api, workspaceId) { mutableStateOf<GuestDialerReceipt?>(null) }
    val confirmation = remember(api, workspaceId) { mutableStateOf<GuestDialerCommand?>(null) }
    val creating = remember(api, workspaceId) { mutableStateOf(false) }
    // Holds the command being sent as JSON so it survives recreation; while it is set, only that
    // same command may be sent again.
    val pendingJson = rememberSaveable(workspaceId) { mutableStateOf<String?>(null) }
    val name = remember(api, workspaceId) { mutableStateOf("") }
    val listId = remember(api, workspaceId) { mutableStateOf("") }
    val campaignId = remember(api, workspaceId) { mutableStateOf("") }
    // The default expiry is one week ahead, cut to the minute.
    val expiryLocal = remember(api, workspaceId) {
        mutableStateOf(LocalDateTime.now().plusDays(7).withSecond(0).withNano(0).toString())
    }
    val pendingCommand = parseGuestDialerCommand(pendingJson.value, workspaceId)
    val reload = GuestDialerLoadReference(isActive, scope, loading, busy, fresh, error, onSessionExpired, api, workspaceId, access, listId)
    val canWrite = isActive && isReady && fresh.value && !loading.value && !busy.value && pendingJson.value == null

    LaunchedEffect(api, workspaceId, isActive) {
        guestDialerLoadEffect(isActive, scope, loading, busy, fresh, error, onSessionExpired, api, workspaceId, access, listId, receipt)
    }

    FsCard {
        Text("Guest dialing", style = MaterialTheme.typography.titleMedium)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            TextButton(onClick = reload, enabled = isActive && !loading.value && !busy.value) { Text("Refresh guest access") }
        }
        error.value?.let { FsBanner(it, true) }
        notice.value?.let { Text(it) }
        receipt.value?.let { created ->
            created.link?.let { link ->
                SelectionContainer { Text(link, fontFamily = FontFamily.Monospace) }
                TextButton(
                    onClick = { clipboardManager.setText(AnnotatedString(link)) },
                    enabled = guestDialerLinkCanCopy(created, access.value?.grants?.firstOrNull { it.id == created.grant.id }),
                ) { Text("Copy guest link") }
            }
            OutlinedButton(onClick = { receipt.value = null }) { Text("Done") }
        }
        // A request restored from saved state can be sent again unchanged.
        pendingCommand?.let { command ->
            Text("A guest access change is unconfirmed.", color = MaterialTheme.colorScheme.onSurfaceVariant)
            Button(
                enabled = isActive && isReady && !busy.value && !loading.value,
                onClick = { confirmation.value = command },
            ) { Text("Retry unchanged") }
        }
        access.value?.let { current ->
            OutlinedButton(enabled = canWrite && current.lists.isNotEmpty(), onClick = { creating.value = true }) { Text("New guest link") }
            if (current.grants.isEmpty()) Text("No guest access yet.")
            current.grants.forEach { grant ->
                Text(grant.name ?: "Guest access", style = MaterialTheme.typography.titleSmall)
                Text("${grant.list.name ?: grant.list.id} · ${grant.state} · Expires ${teamDateLabel(grant.expiresAt)} · Version ${grant.version}")
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    guestDialerAllowedActions(grant).forEach { action ->
                        // Each button only stages the command; nothing is sent until the
                        // confirmation dialog confirms it.
                        TextButton(
                            enabled = canWrite,
                            onClick = {
                                confirmation.value = GuestDialerCommand(action, grant.id, null, UUID.randomUUID().toString(), grant.version)
                            },
                        ) { Text(action.replaceFirstChar { it.uppercase() }) }
                    }
                }
            }
            if (creating.value) {
                val local = runCatching { LocalDateTime.parse(expiryLocal.value) }.getOrElse { LocalDateTime.now().plusDays(7) }
                AlertDialog(
                    onDismissRequest = { creating.value = false },
                    title = { Text("New guest link") },
                    text = { GuestDialerPanelContent(name, canWrite, current, listId, campaignId, context, expiryLocal, local, error) },
                    confirmButton = {
                        TextButton(enabled = canWrite, onClick = {
                            runCatching {
                                val expires = local.atZone(ZoneId.systemDefault()).toInstant().toString()
                                guestDialerCreatePayload(name.value, listId.value, campaignId.value.ifEmpty { null }, expires, current)
                            }.onSuccess {
                                error.value = null
                                confirmation.value = GuestDialerCommand("create", null, it.toString(), UUID.randomUUID().toString())
                            }.onFailure { error.value = it.message }
                        }) { Text("Review guest link") }
                    },
                    dismissButton = { TextButton(onClick = { creating.value = false }) { Text("Cancel") } },
                )
            }
        }
    }

    confirmation.value?.let { command ->
        AlertDialog(
            onDismissRequest = { if (!busy.value) confirmation.value = null },
            title = { Text("Confirm guest access change?") },
            text = { GuestDialerConfirmationText(command, access) },
            confirmButton = {
                GuestDialerSubmitButton(
                    pendingJson, workspaceId, isActive, isReady, loading, busy, fresh, access, confirmation, error,
                    notice, receipt, onBusyChanged, scope, api, onSessionExpired, creating, listId, command,
                    enabled = isActive && isReady && !busy.value && !loading.value &&
                        (pendingJson.value == null || pendingCommand == command),
                )
            },
            dismissButton = { GuestDialerCancelButton(confirmation, busy) },
        )
    }
}

/** Starts a load of the guest access unless one runs, a write runs, or the viewer may not manage. */
internal fun guestDialerPanelLoad(
    canManage: Boolean,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    fresh: MutableState<Boolean>,
    error: MutableState<String?>,
    onSessionExpired: () -> Unit,
    api: ForwardslashApi,
    workspaceId: String,
    access: MutableState<GuestDialerAccess?>,
    listId: MutableState<String>,
) {
    if (!canManage || loading.value || busy.value) return
    loading.value = true
    fresh.value = false
    error.value = null
    scope.launch { loadGuestDialerAccess(onSessionExpired, api, workspaceId, access, fresh, listId, error, loading) }
}

/** Saves the command as the pending request, marks the panel busy and sends it. */
internal fun writeGuestDialer(
    workspaceId: String,
    canManage: Boolean,
    parentEnabled: Boolean,
    onBusyChanged: (Boolean) -> Unit,
    scope: CoroutineScope,
    pendingJson: MutableState<String?>,
    loading: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    fresh: MutableState<Boolean>,
    access: MutableState<GuestDialerAccess?>,
    confirmation: MutableState<GuestDialerCommand?>,
    error: MutableState<String?>,
    notice: MutableState<String?>,
    receipt: MutableState<GuestDialerReceipt?>,
    onSessionExpired: () -> Unit,
    api: ForwardslashApi,
    creating: MutableState<Boolean>,
    listId: MutableState<String>,
    command: GuestDialerCommand,
) {
    if (!canManage || loading.value || busy.value) return
    val captured = parseGuestDialerCommand(pendingJson.value, workspaceId)
    if (captured != null && captured != command) return
    pendingJson.value = command.toJson()
    confirmation.value = null
    busy.value = true
    onBusyChanged(true)
    error.value = null
    notice.value = null
    scope.launch {
        writeGuestDialerCommand(
            onSessionExpired, api, command, captured, onBusyChanged, workspaceId, pendingJson, receipt, creating,
            notice, error, busy, canManage, scope, loading, fresh, access, listId
        )
    }
}
