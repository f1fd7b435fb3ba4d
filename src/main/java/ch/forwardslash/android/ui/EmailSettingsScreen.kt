/*
 * The Email settings page (sender defaults and signatures, blackout dates, BCC-in address) and
 * the helpers its parts call. Every change is proposed, confirmed in a dialog and then written.
 *
 * writeEmailSettings sends one email-settings command off the main thread and applies the server's answer to the
 * screen's shared Compose state. When a receipt parses, it clears the pending and confirmation
 * commands, merges the returned value into the settings, and posts a notice for that action.
 * Otherwise it uses retainTargetCommand to decide whether the pending command is kept, then posts
 * an error. Busy is cleared in every case, and a sender-default change then calls load to refetch
 * everything.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import ch.forwardslash.android.data.settingsCommandCanReplay
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.UUID
import androidx.compose.runtime.snapshots.SnapshotStateMap
import ch.forwardslash.android.data.CrmEmailSettings
import ch.forwardslash.android.data.EmailSettingsCommand
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.SettingsEmailSignature
import ch.forwardslash.android.data.parseEmailSettingsReceipt
import ch.forwardslash.android.data.retainTargetCommand
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun writeEmailSettings(
    onSessionExpired: () -> Unit,
    command: EmailSettingsCommand,
    workspaceId: String,
    data: CrmEmailSettings,
    signatures: SnapshotStateMap<String, SettingsEmailSignature>,
    recovering: Boolean,
    api: ForwardslashApi,
    viewerUserId: MutableState<String>,
    pending: MutableState<EmailSettingsCommand?>,
    confirmation: MutableState<EmailSettingsCommand?>,
    settings: MutableState<CrmEmailSettings?>,
    blackout: MutableState<List<String>?>,
    notice: MutableState<String?>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    fresh: MutableState<Boolean>,
    reviewed: MutableState<EmailSettingsCommand?>,
    releaseOpen: MutableState<Boolean>,
    viewerRole: MutableState<String?>,
    selectedSender: MutableState<String?>
) {
    // Set only inside the try, so the reload runs after the finally has cleared busy.
    var reloadAfterDefault = false
    try {
        val response = withContext(Dispatchers.IO) { sendEmailSettingsCommand(api, command) }
        // A 401 notifies the caller but does not return early; since that response is not a
        // success, it falls through to the error branch.
        if (response.status == 401) onSessionExpired()
        // Parsing runs only on success and checks the body against the command, workspace and
        // current viewer. A null receipt is treated as a failure even with a success status.
        val receipt = if (response.isSuccess) parseEmailSettingsReceipt(response.body, command, workspaceId, viewerUserId.value) else null
        if (receipt != null) {
            pending.value = null
            confirmation.value = null
            when (command.action) {
                "rotate_bcc" -> {
                    // The copy is built from the data snapshot passed in, replacing whatever
                    // settings.value held at this point.
                    settings.value = data.copy(bccAddress = receipt.bccAddress!!)
                    notice.value = "BCC-in address rotated. The previous address is no longer current."
                }
                "set_blackout" -> {
                    settings.value = data.copy(blackout = receipt.blackout!!)
                    blackout.value = receipt.blackout
                    notice.value = "Blackout dates saved."
                }
                "set_signature" -> {
                    val identityId = command.payload.getString("senderIdentityId")
                    val signature = requireNotNull(receipt.signature)
                    // The signature goes both into settings and into the separate signatures map.
                    // An existing identityId entry is replaced.
                    settings.value = data.copy(signatures = data.signatures + (identityId to signature))
                    signatures[identityId] = signature
                    notice.value = if (receipt.htmlSanitized) "Signature saved. The server removed unsupported HTML; review the saved content." else "Signature saved."
                }
                "set_sender_default" -> {
                    // Nothing is merged locally here; the reload below fetches the stored
                    // defaults.
                    reloadAfterDefault = true
                    notice.value = if (command.payload.opt("scope") == "workspace") "Workspace sender default saved. Personal preferences and each person's own mailbox still take precedence." else "Your sender default saved."
                }
            }
        } else {
            // Without a valid receipt, the pending command survives only when retainTargetCommand
            // returns true for this status, error code and recovery flag.
            if (!retainTargetCommand(response.status, response.errorCode, false, recovering)) pending.value = null
            error.value = response.message ?: "The email setting change could not be confirmed. A captured keyed command can be retried; sender-default requests cannot be replayed."
        }
    } finally {
        // This runs even if sendCommand or parsing throws, so busy is reset; the exception still
        // propagates and skips the reload.
        busy.value = false
    }
    // Only a sender default change triggers a full reload of the settings.
    if (reloadAfterDefault) {
        loadEmailSettings(scope, loading, busy, pending, error, fresh, reviewed, releaseOpen, onSessionExpired, workspaceId, api, viewerUserId, viewerRole, settings, blackout, signatures, selectedSender)
    }
}

@Composable
fun EmailSettingsScreen(api: ForwardslashApi, workspaceId: String, holds: SettingsMutationHolds, onSessionExpired: () -> Unit, modifier: Modifier = Modifier) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val settings = remember(api, workspaceId) { mutableStateOf<CrmEmailSettings?>(null) }
    val blackout = remember(api, workspaceId) { mutableStateOf<List<String>?>(null) }
    val signatures = remember(api, workspaceId) { mutableStateMapOf<String, SettingsEmailSignature>() }
    val selectedSender = remember(api, workspaceId) { mutableStateOf<String?>(null) }
    val viewerUserId = remember(api, workspaceId) { mutableStateOf("") }
    val viewerRole = remember(api, workspaceId) { mutableStateOf<String?>(null) }
    // The unconfirmed command lives in the holds so it survives leaving the page.
    val pending = holds.email
    val reviewed = remember(api, workspaceId) { mutableStateOf<EmailSettingsCommand?>(null) }
    val confirmation = remember(api, workspaceId) { mutableStateOf<EmailSettingsCommand?>(null) }
    val fresh = remember(api, workspaceId) { mutableStateOf(false) }
    val busy = remember(api, workspaceId) { mutableStateOf(false) }
    val loading = remember(api, workspaceId) { mutableStateOf(false) }
    val releaseOpen = remember(api, workspaceId) { mutableStateOf(false) }
    val notice = remember(api, workspaceId) { mutableStateOf<String?>(null) }
    val error = remember(api, workspaceId) { mutableStateOf<String?>(null) }
    val reload = { review: Boolean -> loadEmailSettings(scope, loading, busy, pending, error, fresh, reviewed, releaseOpen, onSessionExpired, workspaceId, api, viewerUserId, viewerRole, settings, blackout, signatures, selectedSender, review) }
    val write = { command: EmailSettingsCommand, recovering: Boolean ->
        val data = settings.value
        if (data != null && !busy.value && !loading.value) {
            pending.value = command; busy.value = true; error.value = null; notice.value = null
            scope.launch { writeEmailSettings(onSessionExpired, command, workspaceId, data, signatures, recovering, api, viewerUserId, pending, confirmation, settings, blackout, notice, error, busy, scope, loading, fresh, reviewed, releaseOpen, viewerRole, selectedSender) }
        }
    }
    LaunchedEffect(api, workspaceId) {
        EmailSettingsLoadAction(scope, loading, busy, pending, error, fresh, reviewed, releaseOpen, onSessionExpired, workspaceId, api, viewerUserId, viewerRole, settings, blackout, signatures, selectedSender)()
    }
    val enabled = settings.value != null && !busy.value && !loading.value && pending.value == null && viewerUserId.value.isNotEmpty()
    Column(modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Email settings", style = MaterialTheme.typography.headlineSmall)
        if (loading.value || busy.value) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        error.value?.let { FsBanner(it, true) }
        notice.value?.let { Text(it) }
        pending.value?.let { held ->
            Text("An email setting change is unconfirmed. Other changes are paused until it is resolved.")
            Row {
                if (settingsCommandCanReplay("email", held.action)) TextButton({ write(held, true) }, enabled = !busy.value && !loading.value) { Text("Retry") }
                TextButton({ reload(true) }, enabled = !busy.value && !loading.value) { Text("Review current settings") }
            }
        }
        settings.value?.let { data ->
            FsCard { with(EmailSettingsSenderContent(data, enabled, selectedSender, viewerRole, error, busy, loading, pending, viewerUserId, confirmation, signatures)) { Content() } }
            FsCard { with(EmailSettingsBlackoutSection(data, context, blackout, enabled, error, busy, loading, pending, viewerUserId, confirmation)) { Content() } }
            FsCard {
                Text("BCC-in address", style = MaterialTheme.typography.titleMedium)
                Text(data.bccAddress)
                FsButton("Rotate BCC-in address", { propose(busy, loading, pending, viewerUserId, confirmation, "rotate_bcc", JSONObject().put("action", "rotate_bcc")) }, enabled = enabled)
            }
        }
    }
    confirmation.value?.let { command ->
        val text = when (command.action) {
            "set_signature" -> "Save this sender's email signature? The server may remove unsupported HTML."
            "set_blackout" -> "Save these workspace blackout dates? Sends and bookings use the updated calendar."
            "rotate_bcc" -> "Generate a new BCC-in address? Update any places that use the previous address."
            else -> if (command.payload.opt("scope") == "workspace") "Change the workspace's default sender? Personal sender preferences still take precedence." else "Use this authorized sender as your personal default?"
        }
        AlertDialog(
            onDismissRequest = { if (!busy.value) confirmation.value = null },
            confirmButton = { TextButton({ write(command, false) }, enabled = !busy.value && pending.value == null) { Text("Confirm") } },
            dismissButton = { TextButton({ confirmation.value = null }, enabled = !busy.value) { Text("Cancel") } },
            title = { Text("Confirm change") },
            text = { Text(text) },
        )
    }
    if (releaseOpen.value) {
        AlertDialog(
            onDismissRequest = { releaseOpen.value = false },
            confirmButton = { EmailSettingsReleaseHold(pending, reviewed, fresh, busy, loading, releaseOpen, confirmation, notice, error, scope, api, onSessionExpired, workspaceId, viewerUserId, viewerRole, settings, blackout, signatures, selectedSender) },
            dismissButton = { EmailSettingsDismissButton(releaseOpen) },
            title = { Text("Reviewed current settings") },
            text = { Text("The unconfirmed change may or may not have been applied. Release it only once the settings shown match what you expect.") },
        )
    }
}

/** Opens the confirmation dialog for a change; nothing is sent before it is confirmed. */
internal fun propose(busy: MutableState<Boolean>, loading: MutableState<Boolean>, pending: MutableState<EmailSettingsCommand?>, viewerUserId: MutableState<String>, confirmation: MutableState<EmailSettingsCommand?>, action: String, payload: JSONObject) {
    if (busy.value || loading.value || pending.value != null || viewerUserId.value.isEmpty()) return
    confirmation.value = EmailSettingsCommand(action, payload, UUID.randomUUID().toString())
}

/** The blackout dates being edited, or null while the loaded ones stand. */
internal fun blackoutOverride(blackout: MutableState<List<String>?>): List<String>? = blackout.value

internal fun setBlackout(blackout: MutableState<List<String>?>, dates: List<String>) { blackout.value = dates }

internal fun setError(error: MutableState<String?>, message: String?) { error.value = message }

/** Starts a load of the email settings; review marks the held command as reviewed once the read succeeds. */
internal fun loadEmailSettings(
    scope: CoroutineScope, loading: MutableState<Boolean>, busy: MutableState<Boolean>, pending: MutableState<EmailSettingsCommand?>,
    error: MutableState<String?>, fresh: MutableState<Boolean>, reviewed: MutableState<EmailSettingsCommand?>, releaseOpen: MutableState<Boolean>,
    onSessionExpired: () -> Unit, workspaceId: String, api: ForwardslashApi, viewerUserId: MutableState<String>, viewerRole: MutableState<String?>,
    settings: MutableState<CrmEmailSettings?>, blackout: MutableState<List<String>?>, signatures: SnapshotStateMap<String, SettingsEmailSignature>,
    selectedSender: MutableState<String?>, review: Boolean = false,
) {
    if (loading.value || busy.value) return
    loading.value = true; error.value = null; fresh.value = false
    val reference = pending.value
    scope.launch {
        loadEmailSettings(
            workspaceId, preservePendingState = true, reviewedReference = reference, updateReviewedState = review, api, onSessionExpired,
            { viewerUserId.value = it }, { error.value = it }, { viewerRole.value = it }, { settings.value = it }, { fresh.value = it },
            { pending.value }, { reviewed.value = it }, { releaseOpen.value = it }, { blackout.value }, { blackout.value = it }, signatures,
            { selectedSender.value.orEmpty() }, { selectedSender.value = it }, { loading.value = it },
        )
    }
}
