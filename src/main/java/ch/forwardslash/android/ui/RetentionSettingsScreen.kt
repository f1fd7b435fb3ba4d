/*
 * Shows and edits a workspace's retention rules, legal holds and retention run history, and sends
 * each change as one RetentionCommand. Data flows from load(), which reads settings and then the
 * run history, into screen state and per-entity drafts; the review dialogs build a command and
 * write() sends it. The shared `pending` hold gates every edit through `editable`. It is set
 * before a send, cleared only by a confirmed response or by a declined retention, and otherwise
 * cleared only through the review dialog after a fresh read. A successful write calls load()
 * again, so the shown state always comes from the server.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.RETENTION_ACTIONS
import ch.forwardslash.android.data.RETENTION_ENTITIES
import ch.forwardslash.android.data.RetentionCommand
import ch.forwardslash.android.data.RetentionHold
import ch.forwardslash.android.data.RetentionRuleDraft
import ch.forwardslash.android.data.RetentionRun
import ch.forwardslash.android.data.RetentionSettings
import ch.forwardslash.android.data.legalHoldPayload
import ch.forwardslash.android.data.legalHoldReleasePayload
import ch.forwardslash.android.data.legalHoldPlacementConfirmed
import ch.forwardslash.android.data.parseRetentionRunHistory
import ch.forwardslash.android.data.parseRetentionSettings
import ch.forwardslash.android.data.retainTargetCommand
import ch.forwardslash.android.data.retentionRulesConfirmed
import ch.forwardslash.android.data.retentionRulesPayload
import ch.forwardslash.android.data.toDraft

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Workspace retention rules, legal holds and retention run history. An
// unconfirmed change is kept as a local hold in `holds.retention` and blocks
// further edits until it is reviewed; it is never replayed.
@Composable
fun RetentionSettingsScreen(
    api: ForwardslashApi,
    workspaceId: String,
    holds: SettingsMutationHolds,
    onSessionExpired: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val scope = rememberCoroutineScope()
    // Every remembered value is keyed on api and workspaceId, so switching either one resets
    // settings, drafts and dialogs to empty.
    var settings by remember(api, workspaceId) { mutableStateOf<RetentionSettings?>(null) }
    // Drafts are keyed by rule entity and hold unsaved edits for each rule; load() seeds them and
    // the Review button reads them.
    val drafts = remember(api, workspaceId) { mutableStateMapOf<String, RetentionRuleDraft>() }
    var reason by remember(api, workspaceId) { mutableStateOf("") }
    var confirm by remember(api, workspaceId) { mutableStateOf("") }
    var holdType by remember(api, workspaceId) { mutableStateOf("") }
    var holdId by remember(api, workspaceId) { mutableStateOf("") }
    var holdReason by remember(api, workspaceId) { mutableStateOf("") }
    var releaseDialog by remember(api, workspaceId) { mutableStateOf<RetentionHold?>(null) }
    var releaseReason by remember(api, workspaceId) { mutableStateOf("") }
    var reviewing by remember(api, workspaceId) { mutableStateOf<RetentionCommand?>(null) }
    // Set only after a successful settings read and cleared before every load and write, so a
    // write always follows a fresh read.
    var freshRead by remember(api, workspaceId) { mutableStateOf(false) }
    var reviewOpen by remember(api, workspaceId) { mutableStateOf(false) }
    var action by remember(api, workspaceId) { mutableStateOf<RetentionCommand?>(null) }
    var loading by remember(api, workspaceId) { mutableStateOf(false) }
    var saving by remember(api, workspaceId) { mutableStateOf(false) }
    var runHistory by remember(api, workspaceId) { mutableStateOf<List<RetentionRun>?>(null) }
    var error by remember(api, workspaceId) { mutableStateOf<String?>(null) }
    var message by remember(api, workspaceId) { mutableStateOf<String?>(null) }
    // Delegates to holds.retention, which is passed in rather than remembered here, so the
    // api/workspaceId keys never reset it.
    var pending by holds.retention

    // Reads settings, then the run history. `preserve` overwrites existing drafts with server
    // values, but only when no hold is pending. `reviewUncertain` opens the pending-change review
    // afterwards.
    fun load(preserve: Boolean = false, reviewUncertain: Boolean = false) {
        // Returns early during a save, which is why write() calls load() only after its finally
        // block has reset `saving`.
        if (loading || saving) return
        // The hold is captured before the read so that review opens only if the same command is
        // still pending after the read.
        val before = pending
        loading = true
        error = null
        freshRead = false
        reviewing = null
        reviewOpen = false
        scope.launch {
            try {
                val response = withContext(Dispatchers.IO) { api.getRetentionSettings() }
                // A 401 notifies the caller but does not stop this flow; parsing or the error
                // branch still runs.
                if (response.status == 401) onSessionExpired()
                val loaded = (if (response.isSuccess) parseRetentionSettings(response.body) else null)
                    ?: run {
                        // Only a 403 clears the shown settings and history. Other failures keep
                        // the last good state on screen with the error.
                        if (response.status == 403) {
                            settings = null
                            runHistory = null
                        }
                        error = response.message ?: "Retention settings could not be loaded. Your drafts remain here."
                        return@launch
                    }
                settings = loaded
                freshRead = true
                // Seeds a draft only for entities that have none, so local edits survive a plain
                // refresh. For example, if A is edited and B is new, A keeps its edit and B gets
                // the server value; with preserve, both are reset.
                loaded.rules.forEach { rule ->
                    if (!drafts.containsKey(rule.entity) || (preserve && pending == null)) {
                        drafts[rule.entity] = rule.toDraft()
                    }
                }
                // `reviewing` records exactly which command was seen after a fresh read; the
                // review dialog compares it with `pending` before releasing.
                if (reviewUncertain && before != null && before == pending) {
                    reviewing = before
                    reviewOpen = true
                }
                // Load the full recent run history; the runs bundled with the
                // settings stay shown if this second read fails.
                val runsResponse = withContext(Dispatchers.IO) { api.getRetentionRuns() }
                // Reached only after settings are applied, so a failed history read leaves the
                // settings editable and shows only a banner.
                if (runsResponse.status == 401) onSessionExpired()
                val runs = if (runsResponse.isSuccess) parseRetentionRunHistory(runsResponse.body) else null
                // A null `runHistory` keeps the bundled runs from the settings on screen.
                if (runs != null) {
                    runHistory = runs
                } else {
                    error = runsResponse.message ?: "Retention settings loaded, but the full run history could not be refreshed."
                }
            } finally {
                loading = false
            }
        }
    }

    // Does nothing unless settings came from a fresh read and no load, save or hold is active, so
    // only one unconfirmed command can exist at a time.
    fun write(command: RetentionCommand) {
        if (settings == null || !freshRead || saving || loading || pending != null) return
        // The hold is set before sending, so `editable` turns false and the UI cannot queue a
        // second command while this one is unconfirmed.
        pending = command
        saving = true
        error = null
        message = null
        // Clearing freshRead forces a reload before any later write, even when this one fails.
        freshRead = false
        reviewing = null
        scope.launch {
            var refresh = false
            try {
                val response = withContext(Dispatchers.IO) { api.executeRetentionCommand(command) }
                if (response.status == 401) onSessionExpired()
                // A 2xx counts only when the body confirms the reviewed change;
                // otherwise the local hold stays so the request is never replayed.
                val verified = response.isSuccess && when (command.action) {
                    "rules" -> retentionRulesConfirmed(response.body, command)
                    "place_hold" -> legalHoldPlacementConfirmed(response.body, command, workspaceId)
                    "release_hold" -> {
                        // A release is confirmed only when the body carries data.released.
                        response.body?.optJSONObject("data")?.opt("released") == true
                    }
                    else -> false
                }
                // On confirmation, the hold and both dialogs are cleared and a reload is scheduled
                // for after `saving` resets.
                if (verified) {
                    pending = null
                    action = null
                    releaseDialog = null
                    message = when (command.action) {
                        "rules" -> "Retention rules saved."
                        "place_hold" -> {
                            // The placement is confirmed either way; data.created only tells a new
                            // hold apart from one that already existed.
                            val created = response.body?.optJSONObject("data")?.opt("created") == true
                            if (created) "Legal hold placed."
                            else "This record already has an active legal hold. Its existing reason is unchanged."
                        }
                        else -> "Legal hold released."
                    }
                    refresh = true
                } else if (!retainTargetCommand(response.status, response.errorCode, false)) {
                    pending = null
                    error = response.message ?: "The retention change is unconfirmed. This unkeyed request will not be replayed."
                } else {
                    error = response.message ?: "The retention change is unconfirmed. This unkeyed request will not be replayed."
                }
            } finally {
                saving = false
            }
            // Runs after finally so that load()'s `saving` guard does not skip it.
            if (refresh) load()
        }
    }

    // Formats an ISO-8601 instant in the device zone with medium date and short time; any
    // unparseable input, including an empty one, shows "Unavailable".
    fun dateLabel(value: String): String = runCatching {
        DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)
            .withZone(ZoneId.systemDefault())
            .format(Instant.parse(value))
    }.getOrElse { "Unavailable" }

    // Runs on first composition and again whenever api or workspaceId changes, right after the
    // remembered state resets.
    LaunchedEffect(api, workspaceId) { load() }
    val current = settings
    // The single gate for every input and button below: a fresh read, settings present, no load or
    // save running and no pending hold.
    val editable = freshRead && current != null && !loading && !saving && pending == null
    Column(
        modifier = modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Retention and legal holds", style = MaterialTheme.typography.headlineSmall)
        Text("Workspace owners manage retention rules. Changes are recorded with your reason.")
        Row(verticalAlignment = Alignment.Top) {
            TextButton(onClick = { load() }, enabled = !loading && !saving) { Text("Refresh") }
            // Reloads with preserve so that server values replace all drafts; it is enabled only
            // when no hold is pending, so the preserve branch always applies.
            TextButton(onClick = { load(preserve = true) }, enabled = editable) { Text("Discard draft") }
        }
        if (loading || saving) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
        error?.let { FsBanner(it, isError = true) }
        message?.let { Text(it) }
        // Comes before the early return, so a pending hold can be reviewed even when settings
        // failed to load.
        if (pending != null) {
            Text("An unconfirmed retention change is holding other edits until you review its local hold.")
            Text("This captured unkeyed request will not be replayed. A current policy or hold is not proof of the original outcome.")
            // Asks load() to open the review dialog only when the same command is still pending
            // after the read.
            TextButton(onClick = { load(preserve = false, reviewUncertain = true) }, enabled = !loading && !saving) {
                Text("Check pending change")
            }
        }
        // Without settings, only the header, banners and pending notice are shown.
        if (current == null) return@Column
        Text(current.workspaceName, style = MaterialTheme.typography.titleMedium)
        current.rules.forEach { rule ->
            val draft = drafts[rule.entity] ?: rule.toDraft()
            FsCard {
                // getValue requires every rule entity to be a key of RETENTION_ENTITIES; a missing
                // key throws during composition.
                Text(RETENTION_ENTITIES.getValue(rule.entity), style = MaterialTheme.typography.titleMedium)
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    Text(if (draft.enabled) "Enabled" else "Disabled")
                    // Each edit replaces the whole draft with a copy, so the state map notices the
                    // change and recomposes.
                    Switch(
                        checked = draft.enabled,
                        onCheckedChange = { drafts[rule.entity] = draft.copy(enabled = it) },
                        enabled = editable,
                    )
                }
                // Shows the label for the draft's action, or blank when the action is not in
                // RETENTION_ACTIONS; choosing stores the option's key.
                SettingsChoice(
                    "Action",
                    RETENTION_ACTIONS[draft.action].orEmpty(),
                    RETENTION_ACTIONS.toList(),
                    editable,
                ) { drafts[rule.entity] = draft.copy(action = it) }
                OutlinedTextField(
                    value = draft.days,
                    onValueChange = { drafts[rule.entity] = draft.copy(days = it.take(4)) },
                    enabled = editable,
                    label = { Text("Days") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
        Text(
            "Anonymisation removes personal content. Purge permanently removes eligible records. " +
                "Legal holds and data requests may skip records.",
        )
        OutlinedTextField(
            value = reason,
            onValueChange = { reason = it.take(500) },
            enabled = editable,
            label = { Text("Reason") },
            modifier = Modifier.fillMaxWidth(),
        )
        // The workspace-name confirmation appears only when some enabled draft anonymises;
        // `confirm` is passed to the payload either way.
        if (drafts.values.any { it.enabled && it.action == "anonymise" }) {
            OutlinedTextField(
                value = confirm,
                onValueChange = { confirm = it.take(500) },
                enabled = editable,
                label = { Text("Type workspace name: ${current.workspaceName}") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
        }
        FsButton(
            text = "Review retention rules",
            onClick = {
                runCatching { retentionRulesPayload(current.rules.map { drafts[it.entity] ?: it.toDraft() }, current.workspaceName, reason, confirm) }
                    .onSuccess { action = RetentionCommand("rules", it) }
                    .onFailure { error = it.message }
            },
            enabled = editable,
        )
        Text("Place a legal hold", style = MaterialTheme.typography.titleMedium)
        Text("Use the exact record type and record ID. Active holds prevent applicable retention processing.")
        // The caps here are 60 characters for the type, 200 for the ID and 500 for the reason.
        OutlinedTextField(holdType, { holdType = it.take(60) }, enabled = editable, label = { Text("Record type") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(holdId, { holdId = it.take(200) }, enabled = editable, label = { Text("Record ID") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(holdReason, { holdReason = it.take(500) }, enabled = editable, label = { Text("Hold reason") }, modifier = Modifier.fillMaxWidth())
        FsButton(
            text = "Review legal hold",
            onClick = {
                runCatching { legalHoldPayload(holdType, holdId, holdReason) }
                    .onSuccess { action = RetentionCommand("place_hold", it) }
                    .onFailure { error = it.message }
            },
            enabled = editable,
        )
        Text("Active legal holds", style = MaterialTheme.typography.titleMedium)
        if (current.holds.isEmpty()) Text("No active legal holds.")
        current.holds.forEach { hold ->
            FsCard {
                Text("${hold.entityType} · ${hold.entityId}")
                Text(hold.reason)
                Text("Placed ${dateLabel(hold.createdAt)}", style = MaterialTheme.typography.bodySmall)
                // Opening the dialog clears any release reason left over from an earlier hold.
                TextButton(onClick = { releaseDialog = hold; releaseReason = "" }, enabled = editable) { Text("Release") }
            }
        }
        Text("Retention run history", style = MaterialTheme.typography.titleMedium)
        // Uses the separately loaded history when present, otherwise the runs bundled with the
        // settings.
        val history = runHistory ?: current.runs
        Text(
            if (runHistory == null) "Latest runs supplied with settings. Refresh to load the full recent history."
            else "Up to 30 recent runs.",
        )
        if (history.isEmpty()) Text("No retention runs.")
        history.forEach { run ->
            val status = run.status.replaceFirstChar { it.uppercase() }
            FsCard {
                Text(
                    "${RETENTION_ENTITIES[run.entity]} · $status${if (run.dryRun) " · Dry run" else ""}",
                    style = MaterialTheme.typography.titleMedium,
                )
                Text("Scanned ${run.scanned} · Actioned ${run.actioned}")
                Text("Skipped by legal hold ${run.held} · Skipped by data request ${run.dsar}")
                Text("Started ${dateLabel(run.startedAt)}")
                run.finishedAt?.let { Text("Finished ${dateLabel(it)}") }
            }
        }
    }

    // A non-null `action` opens the confirmation. A failed write leaves it open with the error
    // banner, and a confirmed write closes it.
    action?.let { command ->
        AlertDialog(
            onDismissRequest = { if (!saving) action = null },
            title = {
                Text(if (command.action == "rules") "Save retention rules?" else "Place legal hold?")
            },
            text = {
                Column {
                    Text(
                        if (command.action == "rules") {
                            "These rules apply to future retention processing in this workspace. Review the " +
                                "action and age of each enabled rule."
                        } else {
                            "Hold ${command.payload.optString("entity_type")} record ${command.payload.optString("entity_id")}? " +
                                "An existing active hold keeps its existing reason."
                        },
                    )
                    error?.let { FsBanner(it, isError = true) }
                }
            },
            confirmButton = {
                TextButton(onClick = { write(command) }, enabled = editable) {
                    Text(
                        when {
                            saving -> "Saving…"
                            command.action == "rules" -> "Save rules"
                            else -> "Place hold"
                        },
                    )
                }
            },
            dismissButton = { TextButton(onClick = { action = null }, enabled = !saving) { Text("Cancel") } },
        )
    }
    releaseDialog?.let { hold ->
        AlertDialog(
            onDismissRequest = { if (!saving) releaseDialog = null },
            title = { Text("Release legal hold") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Release ${hold.entityType} record ${hold.entityId}? It may become eligible for retention processing.")
                    OutlinedTextField(releaseReason, { releaseReason = it.take(500) }, enabled = editable, label = { Text("Release reason") })
                    error?.let { FsBanner(it, isError = true) }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        runCatching { RetentionCommand("release_hold", legalHoldReleasePayload(releaseReason), hold.id) }
                            .onSuccess { write(it); error = null }
                            .onFailure { error = it.message }
                    },
                    enabled = editable,
                ) { Text(if (saving) "Releasing…" else "Release hold") }
            },
            dismissButton = { TextButton(onClick = { releaseDialog = null }, enabled = !saving) { Text("Cancel") } },
        )
    }
    // The dialog needs a pending hold, and its release step only acts when that hold is the one
    // load() saw after a fresh read.
    if (reviewOpen && pending != null) {
        AlertDialog(
            onDismissRequest = { reviewOpen = false },
            title = { Text("Review pending retention change") },
            text = {
                Text("Confirm that this pending local change targeted this workspace and the retention area you updated.")
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        if (reviewing != null && reviewing == pending) {
                            // Drops the hold without resending it, closes every dialog, then
                            // re-reads from the server; drafts are kept because load() runs
                            // without preserve.
                            pending = null
                            reviewing = null
                            reviewOpen = false
                            action = null
                            releaseDialog = null
                            message = null
                            load()
                        }
                    },
                    enabled = freshRead && !loading && !saving,
                ) { Text("Release hold without replay") }
            },
            dismissButton = { TextButton(onClick = { reviewOpen = false }) { Text("Keep hold") } },
        )
    }
}
