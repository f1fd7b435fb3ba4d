/*
 * Renders the personal-mailbox management screen for one workspace and drives its server calls.
 * load fetches account settings, checks that the returned workspace context matches workspaceId,
 * then fetches the mailbox list. sendCommand posts sync, test and disconnect actions and
 * interprets each response, while pollJobs refreshes tracked sync jobs for as long as a
 * LaunchedEffect keeps calling it. All of these share the remembered state below, and the loading,
 * busy and pendingCommand flags act as a lock: only one load or command runs at a time, and an
 * unconfirmed change blocks other edits. The dialogs at the end only set state and call
 * sendCommand.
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
import androidx.compose.material3.Switch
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.MAILBOX_JOB_STATES
import ch.forwardslash.android.data.MAILBOX_STATES
import ch.forwardslash.android.data.MailboxCommand
import ch.forwardslash.android.data.MailboxJob
import ch.forwardslash.android.data.PersonalMailbox
import ch.forwardslash.android.data.PersonalMailboxSettings
import ch.forwardslash.android.data.mailboxCommandCanReplay
import ch.forwardslash.android.data.mailboxDisconnectConfirmed
import ch.forwardslash.android.data.mailboxDisconnectRetryable
import ch.forwardslash.android.data.parseAccountSettings
import ch.forwardslash.android.data.parseMailboxJob
import ch.forwardslash.android.data.parseMailboxTestReceipt
import ch.forwardslash.android.data.parsePersonalMailboxSettings
import ch.forwardslash.android.data.parseWorkspaceContext
import ch.forwardslash.android.data.retainTargetCommand

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

import kotlinx.coroutines.Dispatchers
import java.util.UUID
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

@Composable
fun PersonalMailboxesScreen(
    api: ForwardslashApi,
    workspaceId: String,
    onSessionExpired: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val scope = rememberCoroutineScope()
    // Every piece of state is keyed on api and workspaceId, so changing either one discards
    // settings, jobs, pending commands and flags and starts from an empty screen.
    var settings by remember(api, workspaceId) { mutableStateOf<PersonalMailboxSettings?>(null) }
    var viewerEmail by remember(api, workspaceId) { mutableStateOf("") }
    var error by remember(api, workspaceId) { mutableStateOf<String?>(null) }
    var confirmation by remember(api, workspaceId) { mutableStateOf<MailboxCommand?>(null) }
    var disconnectTarget by remember(api, workspaceId) { mutableStateOf<PersonalMailbox?>(null) }
    // Mailbox ids whose test-email outcome could not be confirmed. A true entry blocks further
    // tests for that mailbox until the acknowledgement dialog removes it.
    val testOutcomeUnknown = remember(api, workspaceId) { mutableStateMapOf<String, Boolean>() }
    // Holds the latest known sync job per mailbox id, next to per-mailbox polling error text.
    // Writing to jobs is what starts the polling effect.
    val jobs = remember(api, workspaceId) { mutableStateMapOf<String, MailboxJob>() }
    val jobErrors = remember(api, workspaceId) { mutableStateMapOf<String, String>() }
    var loading by remember(api, workspaceId) { mutableStateOf(false) }
    var busy by remember(api, workspaceId) { mutableStateOf(false) }
    var pollBusy by remember(api, workspaceId) { mutableStateOf(false) }
    // Holds a disconnect or sync whose server outcome is unconfirmed. While it is set, any other
    // command is refused and editable stays false. Test commands are never stored here.
    var pendingCommand by remember(api, workspaceId) { mutableStateOf<MailboxCommand?>(null) }
    var retainLocalCopies by remember(api, workspaceId) { mutableStateOf(true) }
    // Mailbox id for which the acknowledgement dialog about an unknown test outcome is open.
    var unknownTestModal by remember(api, workspaceId) { mutableStateOf<String?>(null) }
    var notice by remember(api, workspaceId) { mutableStateOf<String?>(null) }

    // Refreshes the screen with two sequential requests and returns immediately while a load or
    // command is running. A 401 on either request calls onSessionExpired, but the function still
    // goes on to evaluate that response.
    fun load() {
        if (loading || busy) return
        loading = true
        error = null
        scope.launch {
            try {
                val rawProfile = withContext(Dispatchers.IO) { api.currentUser() }
                if (rawProfile.status == 401) onSessionExpired()
                val account = if (rawProfile.isSuccess) parseAccountSettings(rawProfile.body) else null
                val context = rawProfile.body?.optJSONObject("data")?.let { parseWorkspaceContext(it) }
                // Mailboxes are shown only when the account settings parse and the workspace
                // context names the same tenant as workspaceId. Otherwise all loaded data is
                // dropped, so nothing from another workspace stays on screen.
                if (account == null || context?.tenantId != workspaceId) {
                    settings = null
                    viewerEmail = ""
                    error = rawProfile.message ?: "Refresh the current workspace before managing mailboxes."
                    return@launch
                }
                viewerEmail = account.user.email.trim()
                val rawMailboxes = withContext(Dispatchers.IO) { api.getPersonalMailboxes() }
                if (rawMailboxes.status == 401) onSessionExpired()
                val mailboxSettings = if (rawMailboxes.isSuccess) parsePersonalMailboxSettings(rawMailboxes.body) else null
                // A 403 hides the mailbox list entirely. Any other failure keeps the previously
                // loaded settings visible and only shows the error.
                if (mailboxSettings == null) {
                    if (rawMailboxes.status == 403) settings = null
                    error = rawMailboxes.message ?: "Mailboxes could not be refreshed."
                    return@launch
                }
                settings = mailboxSettings
                // An unconfirmed disconnect is resolved by observation: if the reloaded list shows
                // that mailbox as disconnected, the pending lock and its dialog are cleared. If
                // the mailbox is in any other state, the lock stays.
                if (pendingCommand?.action == "disconnect") {
                    val disconnected = mailboxSettings.mailboxes.any { it.id == pendingCommand?.id && it.state == "disconnected" }
                    if (disconnected) {
                        pendingCommand = null
                        disconnectTarget = null
                        notice = "The mailbox is now disconnected."
                    }
                }
                // A sync that cannot be replayed is released once the mailbox information has
                // been refreshed, since a refresh is the only way left to inspect its outcome.
                val pendingSync = pendingCommand
                if (pendingSync != null && pendingSync.action == "sync" && !mailboxCommandCanReplay(pendingSync)) {
                    pendingCommand = null
                }
            } finally {
                loading = false
            }
        }
    }

    // Checks each tracked sync job once, one request at a time, against a snapshot of jobs taken
    // before launching. Jobs added in the meantime wait for the next round, and pollBusy prevents
    // overlapping rounds.
    fun pollJobs() {
        if (pollBusy) return
        pollBusy = true
        val current = jobs.toMap()
        scope.launch {
            try {
                current.forEach { (mailboxId, local) ->
                    val response = withContext(Dispatchers.IO) {
                        api.getMailboxSyncJob(mailboxId, local.id)
                    }
                    if (response.status == 401) onSessionExpired()
                    val next = if (response.isSuccess) parseMailboxJob(response.body, local.id, true) else null
                    if (next != null) {
                        // The job is overwritten only when the mailbox still tracks the same job
                        // id. A sync requested while this request was in flight may have stored a
                        // newer job, and the old job's status must not replace it.
                        if (jobs[mailboxId]?.id == local.id) jobs[mailboxId] = next
                        jobErrors.remove(mailboxId)
                    } else {
                        jobErrors[mailboxId] = response.message ?: "Sync status could not be refreshed."
                    }
                }
            } finally {
                pollBusy = false
            }
        }
    }

    // Runs the initial load, and runs it again whenever api or workspaceId changes.
    LaunchedEffect(api, workspaceId) { load() }
    // The key is the list of job id and status pairs, so every poll result that changes a status
    // cancels and restarts this effect, which also restarts the 15-second wait. Polling continues
    // only while some job is queued, running or retry_due. Once every job is in another status,
    // the effect exits without scheduling anything.
    LaunchedEffect(jobs.values.map { it.id to it.status }) {
        if (jobs.values.none { it.status in setOf("queued", "running", "retry_due") }) return@LaunchedEffect
        while (true) {
            delay(15_000)
            pollJobs()
        }
    }

    // Sends one mailbox action and turns the response into notices, errors and lock changes. The
    // mailbox must be in the current settings and must advertise the matching permission:
    // disconnect needs the disconnect action, sync needs syncNow, and any other action needs
    // sendTest.
    fun sendCommand(command: MailboxCommand) {
        val mailbox = settings?.mailboxes?.firstOrNull { it.id == command.id } ?: return
        val allowed = when (command.action) {
            "disconnect" -> mailbox.actions["disconnect"] == true
            "sync" -> mailbox.actions["syncNow"] == true
            else -> mailbox.actions["sendTest"] == true
        }
        // The command is refused while loading or busy, without a viewer email, while a different
        // command is pending, for a test whose last outcome is unknown, and when re-sending a
        // pending command that mailboxCommandCanReplay rejects. Re-sending the same pending
        // command is the only way past the pending lock, and recovering records that case.
        if (loading || busy || viewerEmail.isEmpty() || (pendingCommand != null && pendingCommand != command) ||
            !allowed || (command.action == "test" && testOutcomeUnknown[command.id] == true) ||
            (pendingCommand == command && !mailboxCommandCanReplay(command))) return
        val recovering = pendingCommand == command
        // Disconnect and sync are recorded as pending before the request is sent. If the outcome
        // cannot be confirmed, the lock stays in place and the retry button can replay the
        // identical command.
        if (command.action != "test") pendingCommand = command
        busy = true
        error = null
        notice = null
        scope.launch {
            var reload = false
            try {
                val response = withContext(Dispatchers.IO) { api.executeMailboxCommand(command) }
                if (response.status == 401) onSessionExpired()
                when (command.action) {
                    "disconnect" -> if (response.isSuccess && mailboxDisconnectConfirmed(response.body)) {
                        pendingCommand = null
                        confirmation = null
                        disconnectTarget = null
                        // The notice reports retained copies only when the payload holds the
                        // boolean true. A null payload or a missing key selects the removal
                        // message.
                        notice = if (command.payload?.opt("retainLocalCopies") == true) {
                            "Mailbox disconnected. Imported local copies were retained."
                        } else {
                            "Mailbox disconnected. Its imported local message copies were removed."
                        }
                        reload = true
                    } else if (response.isSuccess && mailboxDisconnectRetryable(response.body)) {
                        pendingCommand = null
                        confirmation = null
                        disconnectTarget = null
                        error = "Disconnect did not complete. Refresh the mailbox and review another attempt."
                        reload = true
                    } else {
                        if (!retainTargetCommand(response.status, response.errorCode, false, recovering)) pendingCommand = null
                        error = response.message ?: "The disconnect outcome is unknown. Refresh to check or retry the same request."
                    }
                    "test" -> {
                        // The receipt is checked against viewerEmail, the address the confirmation
                        // dialog names, and dryRun selects the simulated-delivery notice. The
                        // confirmation closes whatever the result.
                        val receipt = if (response.isSuccess) parseMailboxTestReceipt(response.body, viewerEmail) else null
                        confirmation = null
                        if (receipt != null) {
                            notice = if (receipt.dryRun) "Test email simulated for ${receipt.to}. No live delivery was requested."
                            else "Test email requested for ${receipt.to}: ${receipt.status}."
                        } else {
                            // When retainTargetCommand says the outcome must be kept, the mailbox
                            // is marked as having an unknown test outcome. That mark disables
                            // direct re-sending until the user acknowledges it.
                            if (retainTargetCommand(response.status, response.errorCode, false)) {
                                testOutcomeUnknown[command.id] = true
                            }
                            error = response.message ?: "The test-email outcome is unknown. Check your mailbox before requesting another test."
                        }
                    }
                    "sync" -> {
                        val created = if (response.isSuccess) parseMailboxJob(response.body) else null
                        if (created != null) {
                            // Storing the created job under the requesting mailbox id changes the
                            // polling effect's key, which starts polling if the job is active.
                            jobs[command.id] = created
                            jobErrors.remove(command.id)
                            pendingCommand = null
                            confirmation = null
                            notice = "Workspace mailbox sync requested. The queued job can cover all connected mailboxes."
                        } else {
                            // For an unconfirmed sync, the lock stays unless retainTargetCommand
                            // rejects it. The message warns that repeating the request could
                            // create a second job.
                            if (!retainTargetCommand(response.status, response.errorCode, false)) pendingCommand = null
                            error = response.message ?: "The sync request is unconfirmed. Refresh mailbox information; submitting sync again could create another job."
                        }
                    }
                }
            } finally {
                // busy must be cleared before the reload below, because load does nothing while
                // busy is true.
                busy = false
            }
            if (reload) {
                // Reloading clears the error, so the outcome message is put back afterwards.
                val keptError = error
                // If a load is already running, this call returns early without clearing error. If
                // the reload fails later, its own message replaces the kept one.
                load()
                if (keptError != null) error = keptError
            }
        }
    }

    // Edits are allowed only with loaded settings and with no load, command or pending change in
    // progress. Every mutating button and every dialog confirm uses this flag.
    val editable = !loading && !busy && pendingCommand == null && settings != null
    Column(
        modifier = modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Personal mailboxes", style = MaterialTheme.typography.headlineSmall)
        TextButton(onClick = { load() }, enabled = !loading && !busy) { Text("Refresh") }
        if (loading || busy) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        error?.let { FsBanner(message = it, isError = true) }
        notice?.let { Text(it) }
        // While a command is pending, a replayable one offers a retry of the identical command,
        // which sendCommand accepts as recovery. A command that cannot be replayed only gets an
        // explanation.
        pendingCommand?.let { command ->
            Text("An unconfirmed mailbox change is holding other edits.")
            if (mailboxCommandCanReplay(command)) TextButton(onClick = { sendCommand(command) }, enabled = !loading && !busy && settings != null) {
                Text("Retry the same request")
            } else {
                Text("The sync request has no known job ID and cannot be safely replayed. Refresh mailbox information to inspect the last successful sync. An unchanged timestamp does not prove the request failed.")
            }
        }
        settings?.let { mailboxSettings ->
            if (mailboxSettings.mailboxes.isEmpty()) Text("No personal mailboxes are connected.")
            mailboxSettings.mailboxes.forEach { mailbox ->
                FsCard {
                    Text(mailbox.name, style = MaterialTheme.typography.titleMedium)
                    FsLabeledValue("Email", mailbox.address)
                    FsLabeledValue("Provider", mailbox.provider)
                    FsLabeledValue("State", MAILBOX_STATES[mailbox.state] ?: mailbox.state)
                    FsLabeledValue("Health", if (mailbox.folderErrorCount == 0) "No folder errors" else "${mailbox.folderErrorCount} folders with errors")
                    FsLabeledValue("Renews", dateLabel(mailbox.renewal))
                    FsLabeledValue("Last sync", dateLabel(mailbox.lastSync))
                    // The sync request carries the tapped mailbox id and no payload.
                    TextButton(onClick = { sendCommand(MailboxCommand("sync", mailbox.id, null, UUID.randomUUID().toString())) }, enabled = editable && mailbox.actions["syncNow"] == true) { Text("Request workspace sync") }
                    jobs[mailbox.id]?.let { FsBanner(message = "Sync ${MAILBOX_JOB_STATES[it.status] ?: it.status}.", isError = it.status == "failed_terminal") }
                    jobErrors[mailbox.id]?.let { FsBanner(message = "$it Excessive status checks are limited by the server.", isError = true) }
                    // When the previous test outcome is unknown, the button opens the
                    // acknowledgement dialog instead of the confirmation dialog.
                    TextButton(onClick = {
                        if (testOutcomeUnknown[mailbox.id] == true) unknownTestModal = mailbox.id
                        else confirmation = MailboxCommand("test", mailbox.id, null, UUID.randomUUID().toString())
                    }, enabled = editable && mailbox.actions["sendTest"] == true) { Text("Send test email") }
                    // Each disconnect dialog opens with local-copy retention switched on, whatever
                    // was chosen for an earlier mailbox.
                    TextButton(onClick = {
                        retainLocalCopies = true
                        disconnectTarget = mailbox
                    }, enabled = editable && mailbox.actions["disconnect"] == true) { Text("Disconnect mailbox") }
                }
            }
            // The connect panel shares the busy flag through onBusyChanged, so its work also blocks
            // loads and commands here. A successful connection reloads the list.
            PasswordMailboxConnectPanel(
                api = api,
                settings = mailboxSettings,
                enabled = editable,
                onSessionExpired = onSessionExpired,
                onBusyChanged = { busy = it },
                onConnected = { load() },
            )
            Text("Google and Microsoft OAuth connection setup requires an authenticated web Settings session. Native session and callback-cookie handoff is not available.")
        }
    }
    // Dismissal is ignored while busy, so the dialog stays open until the request settles.
    // sendCommand clears confirmation once a test response arrives.
    confirmation?.let { command ->
        AlertDialog(
            onDismissRequest = { if (!busy) confirmation = null },
            confirmButton = { TextButton(onClick = { sendCommand(command) }, enabled = editable) { Text("Request test email") } },
            dismissButton = { TextButton(onClick = { confirmation = null }, enabled = !busy) { Text("Cancel") } },
            title = { Text("Confirm test email") },
            text = { Text("Request one test email from this mailbox to your sign-in address, $viewerEmail. Deployment dry-run may simulate delivery. Do not repeat an unconfirmed send.") },
        )
    }
    // The payload is built when Disconnect is pressed, capturing the switch value at that moment.
    // A later retry reuses the pending command with that same payload.
    disconnectTarget?.let { mailbox ->
        AlertDialog(
            onDismissRequest = { if (!busy) disconnectTarget = null },
            confirmButton = { TextButton(onClick = { sendCommand(MailboxCommand("disconnect", mailbox.id, JSONObject().put("retainLocalCopies", retainLocalCopies), UUID.randomUUID().toString())) }, enabled = editable) { Text("Disconnect mailbox") } },
            dismissButton = { TextButton(onClick = { disconnectTarget = null }, enabled = !busy) { Text("Cancel") } },
            title = { Text("Disconnect mailbox") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Disconnect ${mailbox.name}? Sending and syncing stop, subscriptions are disabled and stored provider credentials are removed.")
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                        Text("Keep imported local message copies", modifier = Modifier.weight(1f))
                        Switch(checked = retainLocalCopies, onCheckedChange = { retainLocalCopies = it }, enabled = editable)
                    }
                    if (!retainLocalCopies) Text("Imported local messages and associated potential-contact suggestions will be removed from this workspace.", color = MaterialTheme.colorScheme.error)
                    // Errors are repeated inside the dialog because an unknown disconnect outcome
                    // leaves disconnectTarget set, so the dialog stays open.
                    error?.let { FsBanner(message = it, isError = true) }
                }
            },
        )
    }
    // Confirming only removes the unknown-outcome mark, so the next tap opens the normal
    // confirmation dialog. It sends nothing itself.
    unknownTestModal?.let { mailboxId ->
        AlertDialog(
            onDismissRequest = { unknownTestModal = null },
            confirmButton = { TextButton(onClick = { testOutcomeUnknown.remove(mailboxId); unknownTestModal = null }) { Text("Check mailbox first") } },
            dismissButton = { TextButton(onClick = { unknownTestModal = null }) { Text("Cancel") } },
            title = { Text("Check delivery before another test") },
            text = { Text("Starting another test could duplicate an email the server already accepted. This acknowledgement is process-local; it is not an automatic retry and it is cleared after reload.") },
        )
    }
}

/**
 * Parses an ISO-8601 instant and formats it as a medium date with a short time in the device's
 * default zone. A null value, or text that Instant.parse rejects, yields Unavailable.
 */
private fun dateLabel(value: String?): String =
    value?.let { runCatching { DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT).withZone(ZoneId.systemDefault()).format(Instant.parse(it)) }.getOrNull() } ?: "Unavailable"
