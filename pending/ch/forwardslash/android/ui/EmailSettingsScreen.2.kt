/*
 * Shows and edits a workspace's email settings: signatures per sender, blackout dates and identity
 * details. Every edit follows one path: a child card calls propose, a confirmation dialog holds
 * the command, and write sends it to saveEmailSettings with the current revision. A command whose
 * result is unknown stays in pending, which lives in holds rather than screen state. Other saves
 * stay blocked until that command is retried successfully or discarded through a reload. All other
 * state is keyed on api and workspaceId, so switching workspace starts from empty state and
 * triggers a fresh load.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import ch.forwardslash.android.data.CrmEmailSettings
import ch.forwardslash.android.data.EmailSettingsCommand
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.SettingsEmailSignature
import ch.forwardslash.android.data.settingsCommandCanReplay
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.UUID

@Composable
fun EmailSettingsScreen(
    api: ForwardslashApi,
    workspaceId: String,
    holds: SettingsMutationHolds,
    onSessionExpired: () -> Unit,
    modifier: Modifier = Modifier,
) {
        val scope = rememberCoroutineScope(); val context = LocalContext.current; val clipboard = LocalClipboardManager.current
        // Keying remember on api and workspaceId resets this value whenever either changes, so one
        // workspace's settings never appear under another.
        var settings by remember(api, workspaceId) { mutableStateOf<CrmEmailSettings?>(null) }
        var blackoutDates by remember(api, workspaceId) { mutableStateOf<List<String>?>(null) }
        val signatures = remember(api, workspaceId) { mutableStateMapOf<String, SettingsEmailSignature>() }
        var signatureSender by remember(api, workspaceId) { mutableStateOf("") }
        var revision by remember(api, workspaceId) { mutableStateOf("") }
        var signatureDraft by remember(api, workspaceId) { mutableStateOf<String?>(null) }
        // The unconfirmed command lives in the holds so it survives leaving the screen.
        var pending by holds.email
        var lastCommand by remember(api, workspaceId) { mutableStateOf<EmailSettingsCommand?>(null) }
        var loaded by remember(api, workspaceId) { mutableStateOf(false) }
        var showRecovery by remember(api, workspaceId) { mutableStateOf(false) }
        var proposal by remember(api, workspaceId) { mutableStateOf<EmailSettingsCommand?>(null) }
        var loading by remember(api, workspaceId) { mutableStateOf(false) }
        var saving by remember(api, workspaceId) { mutableStateOf(false) }
        var error by remember(api, workspaceId) { mutableStateOf<String?>(null) }
        var message by remember(api, workspaceId) { mutableStateOf<String?>(null) }

        // force replaces the local blackout and sender edits with server values, while a plain
        // reload keeps them once they are set. discard also clears the unconfirmed command, but
        // only if it is still the one present when the reload began.
        fun load(force: Boolean = false, discard: Boolean = false) {
            if (loading || saving) return
            // Captured before the request so that the comparison after the fetch refers to the
            // command that existed at call time, not one set while loading.
            val unconfirmed = pending
            // Clearing loaded disables canSave for the whole fetch, so no edit can be proposed
            // against a revision that is about to change.
            loading = true; error = null; loaded = false; lastCommand = null; showRecovery = false
            scope.launch {
                try {
                    val next = api.getEmailSettings(workspaceId)
                    settings = next; revision = next.revision
                    // The map is rebuilt from scratch and keyed by senderNamespace; if two
                    // signatures share a namespace, the later one wins.
                    signatures.clear(); next.signatures.forEach { signatures[it.senderNamespace] = it }
                    if (force || blackoutDates == null) blackoutDates = next.blackoutDates
                    if (force || signatureSender.isEmpty()) { signatureSender = next.preferredSender; signatureDraft = null }
                    if (discard && unconfirmed != null && pending == unconfirmed) pending = null
                    loaded = true
                } catch (failure: Exception) {
                    // A 401 hands off to onSessionExpired without showing a banner. On any failure
                    // loaded stays false, so editing remains off until a load succeeds.
                    if (failure.mobileHttpStatus() == 401) onSessionExpired()
                    else error = failure.mobileUserMessage("Could not load email settings.")
                } finally {
                    loading = false
                }
            }
        }
        // For example, after a failed save, loaded is false and pending is non-null, so every card
        // and the Verify button stay disabled until Retry succeeds or Discard reloads.
        val canSave = loaded && !saving && !loading && pending == null && revision.isNotEmpty()

        // Asks for confirmation first; nothing is sent until the dialog is confirmed.
        fun propose(action: String, payload: JSONObject) {
            if (saving || loading || pending != null) return
            if (revision.isEmpty()) return
            // Only sets up the dialog; each proposal gets a fresh random UUID string alongside its
            // action and payload.
            proposal = EmailSettingsCommand(action, payload, UUID.randomUUID().toString())
        }

        // A new command needs freshly loaded settings; the pending command may only be replayed as is.
        fun write(next: EmailSettingsCommand) {
            val current = settings
            if (current == null || saving || loading) return
            if (revision.isEmpty()) return
            // While a command is pending, only that same command may pass. Any other write is
            // dropped until the pending one is resolved.
            if (pending != null && pending != next) return
            val sameCommand = pending == next
            // A replay also needs settingsCommandCanReplay to allow this action, while a new
            // command needs a completed load.
            if (sameCommand && !settingsCommandCanReplay("email", next.action)) return
            if (!sameCommand && !loaded) return
            // pending is stored before the request starts, so a crash, navigation away or failure
            // leaves the command recorded in holds. Clearing loaded blocks parallel edits.
            pending = next; saving = true; error = null; message = null; loaded = false; lastCommand = null
            scope.launch {
                try {
                    // The revision from the last load or save goes with the command, so the server
                    // can judge it against the state the user saw.
                    val result = api.saveEmailSettings(workspaceId, next, revision)
                    settings = result; revision = result.revision
                    signatures.clear(); result.signatures.forEach { signatures[it.senderNamespace] = it }
                    blackoutDates = result.blackoutDates
                    // Only a signature save discards the signature draft; blackout and sender
                    // edits are replaced from the result just above.
                    if (next.action == "set_signature") signatureDraft = null
                    pending = null; proposal = null; loaded = true
                    message = "Email settings saved."
                } catch (failure: Exception) {
                    // On a 401 the pending command is kept, and the error asks the user to recheck
                    // server state after signing in again.
                    if (failure.mobileHttpStatus() == 401) {
                        error = "Email settings could not be saved. Sign in again to review the server state before retrying."
                        onSessionExpired()
                    } else {
                        // Any other failure leaves the outcome unknown. pending is kept, the
                        // confirmation dialog closes and the recovery dialog opens.
                        error = "The email setting result is unconfirmed. Retry the identical command before making any other setting changes."
                        proposal = null; showRecovery = true
                    }
                } finally {
                    saving = false
                }
            }
        }

        // Runs the first load once for each api and workspaceId pair.
        LaunchedEffect(api, workspaceId) { load() }
        Column(modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("Email settings", style = MaterialTheme.typography.headlineSmall)
            // Refresh keeps local edits, while Verify reloads with force. Verify requires canSave,
            // so it is unavailable while a command is pending.
            Row { TextButton({ load() }, enabled = !saving && !loading) { Text("Refresh") }; TextButton({ load(force = true) }, enabled = canSave) { Text("Verify") } }
            if (loading || saving) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            error?.let { FsBanner(it, true) }
            message?.let { Text(it) }
            // Retry appears only for actions that settingsCommandCanReplay accepts. Discard
            // reloads and clears pending if it is unchanged.
            pending?.let { record -> Text("An email setting change is unconfirmed. Other changes are paused until it is resolved."); if (settingsCommandCanReplay("email", record.action)) TextButton({ write(record) }, enabled = !saving && !loading && revision.isNotEmpty()) { Text("Retry") } else Text("The sender-default request has no idempotency key and will not be replayed."); TextButton({ load(discard = true) }, enabled = !saving && !loading) { Text("Discard") } }
            settings?.let { value ->
                FsCard { EmailSettingsSignatures(value, canSave, signatureSender, signatureDraft, signatures, { signatureSender = it }, { signatureDraft = it }, { error = it }) { action, payload -> propose(action, payload) } }
                FsCard { EmailSettingsCard(value, context, blackoutDates.orEmpty(), canSave, { blackoutDates = it }, { error = it }) { action, payload -> propose(action, payload) } }
                FsCard { EmailSettingsIdentity(value, clipboard, canSave) { action, payload -> propose(action, payload) } }
            }
        }
        // The dialog wording follows the action. Any unknown action is treated as a sender-default
        // change, and the payload's scope picks between the workspace and personal wording.
        proposal?.let { action ->
            val text = when (action.action) { "set_signature" -> "Save this sender's email signature? The server may remove unsupported HTML."; "set_blackout" -> "Save these workspace blackout dates? Sends and bookings use the updated calendar."; "rotate_bcc" -> "Generate a new BCC-in address? Update any places that use the previous address."; else -> if (action.payload.opt("scope") == "workspace") "Change the workspace's default sender? Personal sender preferences still take precedence." else "Use this authorized sender as your personal default?" }
            // Confirm uses canSave, so it cannot fire while another command is unconfirmed or a
            // load is running.
            AlertDialog(
                onDismissRequest = { if (!saving) proposal = null },
                confirmButton = { TextButton({ write(action) }, enabled = canSave) { Text("Confirm") } },
                dismissButton = { TextButton({ if (!saving) proposal = null }, enabled = !saving) { Text("Cancel") } },
                title = { Text("Confirm change") },
                text = { Column { Text(text); error?.let { Text(it) } } },
            )
        }
        // Shown only while a pending command exists. Retry closes the dialog and passes that
        // command to write, which still refuses actions that cannot be replayed.
        if (showRecovery && pending != null) {
            AlertDialog(
                onDismissRequest = { showRecovery = false },
                confirmButton = { TextButton({ showRecovery = false; pending?.let { write(it) } }, enabled = !saving && !loading) { Text("Retry") } },
                dismissButton = { TextButton({ showRecovery = false }) { Text("Later") } },
                title = { Text("Unconfirmed change") },
                text = { Text("Email setting change needs confirmation.") },
            )
        }
    }
