/*
 * Shows and edits one of two safety registers, chosen by mode: a suppression list of email
 * addresses with provider delivery state, or a do-not-call list of phone numbers. load fetches the
 * register into screen state, and write sends a SafetyRegisterCommand; neither starts while the
 * other is running. Each edit is built by a button into confirm or removing, then reviewed in a
 * dialog that calls write. write stores the command in the shared holds before sending it, so an
 * unconfirmed request blocks every other edit until it succeeds, is rejected with 409, or is
 * replayed. Edits are enabled only on a freshly loaded, unchanged register with nothing held.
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
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.unit.dp

import ch.forwardslash.android.data.DncEntry
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.SUPPRESSION_REASONS
import ch.forwardslash.android.data.SafetyRegisterCommand
import ch.forwardslash.android.data.SuppressionEntry
import ch.forwardslash.android.data.SuppressionRegister
import ch.forwardslash.android.data.SuppressionRemovalReceipt
import ch.forwardslash.android.data.dncPhone
import ch.forwardslash.android.data.normalizeSafetyEmail
import ch.forwardslash.android.data.settingsCommandCanReplay
import ch.forwardslash.android.data.suppressionQuery
import ch.forwardslash.android.data.parseDncEntries
import ch.forwardslash.android.data.parseSuppressionRegister
import ch.forwardslash.android.data.parseSuppressionRemovalReceipt
import ch.forwardslash.android.data.safetyRegisterWriteConfirmed
import ch.forwardslash.android.data.suppressionRemovalPayload

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale
import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * Any mode other than "suppression" renders the do-not-call view, while the held request is read
 * from holds.dnc only when mode is exactly "dnc".
 */
@Composable
fun SafetyRegisterScreen(
    api: ForwardslashApi,
    mode: String,
    canRestoreSuppression: Boolean,
    holds: SettingsMutationHolds,
    onSessionExpired: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val scope = rememberCoroutineScope()
    // Every local state is keyed on api and mode, so switching either one discards the loaded
    // register, filters, dialogs and flags and starts from empty.
    var suppression by remember(api, mode) { mutableStateOf<SuppressionRegister?>(null) }
    var dnc by remember(api, mode) { mutableStateOf<List<DncEntry>?>(null) }
    // state, reason and query are only the chosen filters; they reach the server only when load
    // runs, through Apply, Refresh or a write's follow-up reload.
    var state by remember(api, mode) { mutableStateOf("outstanding") }
    var reason by remember(api, mode) { mutableStateOf("all") }
    var query by remember(api, mode) { mutableStateOf("") }
    // Holds the label of the filters used by the last successful suppression load, so the
    // "Loaded:" line stays accurate while the user changes the choices before pressing Apply.
    var loadedFilters by remember(api, mode) { mutableStateOf("") }
    var value by remember(api, mode) { mutableStateOf("") }
    var dncReason by remember(api, mode) { mutableStateOf("") }
    var removing by remember(api, mode) { mutableStateOf<SuppressionEntry?>(null) }
    var removalReason by remember(api, mode) { mutableStateOf("") }
    var removalNote by remember(api, mode) { mutableStateOf("") }
    // The held request survives leaving the screen, so it lives in the shared holds.
    var pending by (if (mode == "dnc") holds.dnc else holds.suppression)
    // Set to the command whose last attempt failed with a status other than 401 or 409; cleared
    // whenever a load or a write starts.
    var unresolved by remember(api, mode) { mutableStateOf<SafetyRegisterCommand?>(null) }
    // True only after a successful load, and reset when any load or write begins. As a result,
    // each new command needs a reload in between, which the successful write path supplies by
    // calling load().
    var fresh by remember(api, mode) { mutableStateOf(false) }
    // Set only by load(refresh = true) when it finishes while the same command is still held; it
    // opens the "Unconfirmed request" dialog.
    var reviewPending by remember(api, mode) { mutableStateOf(false) }
    // The command waiting in the review dialog. Each button that opens the dialog builds a new
    // command with a random UUID string.
    var confirm by remember(api, mode) { mutableStateOf<SafetyRegisterCommand?>(null) }
    var receipt by remember(api, mode) { mutableStateOf<SuppressionRemovalReceipt?>(null) }
    var loading by remember(api, mode) { mutableStateOf(false) }
    var mutating by remember(api, mode) { mutableStateOf(false) }
    // Set by a 409 rejection and cleared only by a successful load, so editing stays off until the
    // register is reloaded.
    var stateChanged by remember(api, mode) { mutableStateOf(false) }
    var error by remember(api, mode) { mutableStateOf<String?>(null) }
    var success by remember(api, mode) { mutableStateOf<String?>(null) }

    // Parses an ISO-8601 instant and formats it as a medium date with a short time in the device's
    // zone. Both a null timestamp and an unparseable one produce "Pending".
    fun dateLabel(timestamp: String?): String =
        timestamp?.let {
            runCatching {
                DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)
                    .withZone(ZoneId.systemDefault())
                    .format(Instant.parse(it))
            }.getOrNull()
        } ?: "Pending"

    // Does nothing while a load or write is running, so repeated taps never overlap requests.
    // refresh = true asks for the review dialog when a held request survives the reload.
    fun load(refresh: Boolean = false) {
        if (!loading && !mutating) {
            // Captured before the coroutine starts, so the later check compares against the
            // command held when this reload began; if that hold was cleared or replaced in the
            // meantime, no review dialog appears.
            val command = pending
            loading = true
            error = null
            // Clearing fresh here keeps the edit controls disabled during the load and leaves them
            // disabled if the load fails.
            fresh = false
            unresolved = null
            reviewPending = false
            val filters = if (mode == "suppression") {
                // suppressionQuery may throw for invalid filters. The return exits load before
                // launching anything, so loading has to be reset by hand and the exception's
                // message is shown.
                runCatching { suppressionQuery(state, reason, query) }.getOrElse { problem ->
                    loading = false
                    error = problem.message
                    return
                }
            } else {
                ""
            }
            // Built from the filters as they are now, before the request, so later changes to the
            // choices during the load do not alter the label that is stored.
            val label = "$state · ${SUPPRESSION_REASONS[reason]}" +
                if (query.isNotBlank()) " · $query" else ""
            scope.launch {
                try {
                    if (mode == "suppression") {
                        suppression = api.listSuppression(filters)
                        loadedFilters = label
                    } else {
                        dnc = api.listDnc()
                    }
                    // A successful load lifts the block left by a 409, because the user now sees
                    // the current state.
                    stateChanged = false
                    fresh = true
                    if (refresh && command != null && pending == command) reviewPending = true
                } catch (problem: Exception) {
                    // A 401 status hands control to onSessionExpired and shows no error text; any
                    // other failure shows the exception's message.
                    if (responseStatus(problem) == 401) onSessionExpired() else error = problem.message
                } finally {
                    // Runs on success, failure and coroutine cancellation alike, so loading never
                    // stays stuck at true.
                    loading = false
                }
            }
        }
    }

    // Refuses to act while busy, while a different command is held, or before the register for
    // this mode has been loaded at least once.
    fun write(command: SafetyRegisterCommand) {
        if (
            !mutating && !loading &&
            (pending == null || pending == command) &&
            (mode != "suppression" || suppression != null) &&
            (mode != "dnc" || dnc != null)
        ) {
            // True when the caller passes back the held command itself, as the Retry buttons do.
            // Any newly built command has a fresh UUID, so it is a new request.
            val replay = pending == command
            // A held request is only resent when the server can deduplicate it;
            // a new request needs a freshly loaded register.
            if ((!replay || settingsCommandCanReplay("register", command.action)) && (replay || fresh)) {
                // Stored in the shared holds before the request goes out, so a lost or failed
                // response still leaves the command blocking other edits.
                pending = command
                mutating = true
                error = null
                success = null
                fresh = false
                unresolved = null
                scope.launch {
                    try {
                        val result = api.safetyRegisterWrite(command, replay)
                        // On success, the hold and both dialogs are cleared. A removal response is
                        // kept as the receipt, which offers a restore.
                        pending = null
                        confirm = null
                        removing = null
                        if (result is SuppressionRemovalReceipt) receipt = result
                        success = "Safety register updated."
                        // Must be reset before load(), because load returns without doing anything
                        // while mutating is true.
                        mutating = false
                        load()
                    } catch (problem: Exception) {
                        mutating = false
                        when (responseStatus(problem)) {
                            401 -> onSessionExpired()
                            // A 409 is treated as a final rejection: the hold is dropped and
                            // stateChanged forces a reload before the next edit.
                            409 -> {
                                pending = null
                                confirm = null
                                stateChanged = true
                            }
                            else -> {
                                // Any other failure keeps the command held, so it can only be
                                // resent unchanged through a Retry button.
                                unresolved = command
                                error = problem.message
                            }
                        }
                    }
                }
            }
        }
    }

    // Loads once when the screen first appears and again whenever api or mode changes.
    LaunchedEffect(api, mode) { load() }
    // Drop the removal receipt once its restore window closes.
    LaunchedEffect(receipt?.restoreExpiresAt) {
        // Keyed on the expiry time, so a new receipt cancels the previous timer and starts a new
        // one. An unparseable expiry leaves the receipt shown until it is dismissed.
        val expires = receipt?.restoreExpiresAt ?: return@LaunchedEffect
        val remaining = runCatching { Instant.parse(expires).toEpochMilli() - System.currentTimeMillis() }
            .getOrNull() ?: return@LaunchedEffect
        // An expiry already in the past gives a negative remaining time, which is clamped to 0 so
        // the receipt clears at once.
        delay(remaining.coerceAtLeast(0))
        receipt = null
    }
    val loaded = if (mode == "suppression") suppression != null else dnc != null
    // Every edit control shares this gate: a fresh, loaded register, nothing running, nothing held
    // and no unreviewed 409.
    val canEdit = fresh && loaded && !loading && !mutating && pending == null && !stateChanged
    Column(
        modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            if (mode == "suppression") "Suppression register" else "Do-not-call register",
            style = MaterialTheme.typography.headlineSmall,
        )
        // Calls load without refresh, so reloading here never opens the review dialog.
        TextButton(onClick = { load() }, enabled = !loading && !mutating) { Text("Refresh") }
        if (loading || mutating) LinearProgressIndicator(Modifier.fillMaxWidth())
        error?.let { FsBanner(it, true) }
        success?.let { Text(it) }
        if (stateChanged) {
            Text("The record changed. Refresh and review its current state before trying another edit.")
        }
        pending?.let { command ->
            Text("An unconfirmed request is holding other edits.")
            // Retry is offered only for actions the server can deduplicate, which is the same test
            // write applies before replaying.
            if (settingsCommandCanReplay("register", command.action)) {
                TextButton(
                    onClick = { write(command) },
                    enabled = loaded && !loading && !mutating,
                ) { Text("Retry") }
            } else {
                Text("This request has no server idempotency protection and will not be replayed.")
            }
            // Reloads with refresh = true, so the review dialog opens if the same request is still
            // held afterwards.
            TextButton(onClick = { load(true) }, enabled = !loading && !mutating) { Text("Reload") }
        }
        receipt?.let { removal ->
            FsCard {
                Text("Suppression removed", style = MaterialTheme.typography.titleMedium)
                Text("Restore is available until ${dateLabel(removal.restoreExpiresAt)}.")
                // The restore command targets the removed address and carries the receipt's
                // restore token. It goes through the same review dialog as any other edit.
                TextButton(
                    onClick = {
                        confirm = SafetyRegisterCommand(
                            "restore",
                            removal.email,
                            JSONObject().put("email", removal.email).put("restore_token", "readd:${removal.email}"),
                            UUID.randomUUID().toString(),
                        )
                    },
                    enabled = canEdit,
                ) { Text("Restore removal") }
                TextButton(onClick = { receipt = null }) { Text("Dismiss") }
            }
        }
        // Input is capped at 320 characters; the do-not-call reason below is capped at 500.
        OutlinedTextField(
            value,
            { value = it.take(320) },
            Modifier.fillMaxWidth(),
            enabled = canEdit,
            label = { Text(if (mode == "suppression") "Email address" else "Phone number") },
            singleLine = true,
        )
        if (mode == "dnc") {
            OutlinedTextField(
                dncReason,
                { dncReason = it.take(500) },
                Modifier.fillMaxWidth(),
                enabled = canEdit,
                label = { Text("Reason") },
            )
        }
        FsButton(
            if (mode == "suppression") "Review suppression" else "Review do-not-call entry",
            {
                // normalizeSafetyEmail or dncPhone may throw on bad input; the exception's message
                // becomes the error and no dialog opens.
                runCatching {
                    if (mode == "suppression") normalizeSafetyEmail(value) else dncPhone(value)
                }.fold(
                    onSuccess = { normalized ->
                        val body = if (mode == "suppression") {
                            // Suppressions added here always carry the reason "manual".
                            JSONObject().put("email", normalized).put("reason", "manual")
                        } else {
                            // The do-not-call reason is sent trimmed, and only when it is not
                            // blank.
                            JSONObject().put("phone", normalized).also { origin ->
                                if (dncReason.isNotBlank()) origin.put("reason", dncReason.trim())
                            }
                        }
                        confirm = SafetyRegisterCommand(
                            if (mode == "suppression") "suppress" else "add_dnc",
                            normalized,
                            body,
                            UUID.randomUUID().toString(),
                        )
                    },
                    onFailure = { problem -> error = problem.message },
                )
            },
            enabled = canEdit,
        )
        if (mode == "suppression") {
            Text("Outstanding provider requests and completed suppressions are separate. Entries remain until an authorised removal.")
            // Capitalizes only the first letter, so "all" shows as "All" rather than the option
            // text "All entries".
            val stateLabel = state.replaceFirstChar { it.uppercase(Locale.ROOT) }
            // Choosing a value only updates the filter; Apply performs the reload.
            SettingsChoice(
                "State",
                stateLabel,
                listOf("outstanding" to "Outstanding", "completed" to "Completed", "all" to "All entries"),
                !loading && !mutating,
            ) { state = it }
            SettingsChoice(
                "Reason",
                SUPPRESSION_REASONS[reason] ?: "",
                SUPPRESSION_REASONS.toList(),
                !loading && !mutating,
            ) { reason = it }
            OutlinedTextField(
                query,
                { query = it.take(320) },
                Modifier.fillMaxWidth(),
                enabled = !loading && !mutating,
                label = { Text("Search") },
                singleLine = true,
            )
            TextButton(onClick = { load() }, enabled = !loading && !mutating) { Text("Apply") }
            suppression?.let { register ->
                Text("Outstanding: ${register.outstanding} · Completed: ${register.completed}")
                Text("Loaded: $loadedFilters · ${register.filtered} matches")
                // Shown when the server reports that the result was capped.
                if (register.limited) Text("Showing the first 2000 matches. Narrow the search to find other entries.")
                if (register.items.isEmpty()) Text("No entries match the loaded filters.")
                for (entry in register.items) {
                    FsCard {
                        Text(entry.email, style = MaterialTheme.typography.titleMedium)
                        // A reason key missing from SUPPRESSION_REASONS is shown as its raw value;
                        // the provider is shown in upper case.
                        Text("${entry.state} · ${SUPPRESSION_REASONS[entry.reason] ?: entry.reason} · ${entry.source.uppercase()}")
                        Text("Updated ${dateLabel(entry.processedAt ?: entry.receivedAt)}")
                        // The retry command is offered only for entries in the "failed_retryable"
                        // state. It targets the entry id both as text and in the body.
                        if (entry.state == "failed_retryable") {
                            Text(
                                "Automatic delivery will retry while the outstanding request remains.",
                                color = MaterialTheme.colorScheme.error,
                            )
                            TextButton(
                                onClick = {
                                    confirm = SafetyRegisterCommand(
                                        "retry",
                                        entry.id.toString(),
                                        JSONObject().put("id", entry.id),
                                        UUID.randomUUID().toString(),
                                    )
                                },
                                enabled = canEdit,
                            ) { Text("Retry provider delivery") }
                        }
                        // The reason and note are cleared before the dialog opens, so text typed
                        // for one entry never carries over to another.
                        TextButton(
                            onClick = {
                                removalReason = ""
                                removalNote = ""
                                removing = entry
                            },
                            enabled = canEdit,
                        ) {
                            Text("Remove", color = MaterialTheme.colorScheme.error)
                        }
                    }
                }
            }
            SettingsExportPanel(api, "suppression", canRestoreSuppression, onSessionExpired)
        } else {
            Text("Up to 1000 most recent entries. The server has no cursor for older entries.")
            dnc?.let { list ->
                if (list.isEmpty()) Text("No do-not-call entries.")
                for (entry in list) {
                    FsCard {
                        Text(entry.phone, style = MaterialTheme.typography.titleMedium)
                        entry.reason?.takeIf { it.isNotBlank() }?.let { Text(it) }
                        Text("Recorded ${dateLabel(entry.createdAt)}")
                        // Removal goes through the review dialog, identifying the entry by its
                        // phone number.
                        TextButton(
                            onClick = {
                                confirm = SafetyRegisterCommand(
                                    "remove_dnc",
                                    entry.phone,
                                    JSONObject().put("phone", entry.phone),
                                    UUID.randomUUID().toString(),
                                )
                            },
                            enabled = canEdit,
                        ) {
                            Text("Remove", color = MaterialTheme.colorScheme.error)
                        }
                    }
                }
            }
        }
    }
    // While a write is running, the dialog cannot be dismissed. Once a failure leaves the command
    // held, canEdit stays false and this button stays disabled; the Retry buttons are the only way
    // to resend.
    confirm?.let { command ->
        AlertDialog(
            onDismissRequest = { if (!mutating) confirm = null },
            confirmButton = {
                TextButton(onClick = { write(command) }, enabled = canEdit) {
                    Text(if (mutating) "Applying…" else "Record change")
                }
            },
            dismissButton = {
                TextButton(onClick = { confirm = null }, enabled = !mutating) { Text("Cancel") }
            },
            title = { Text("Review current register state") },
            text = {
                Column {
                    Text("Action: ${command.action}")
                    error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                    Text("Other register edits stay paused until the exact confirmed request is applied or terminally rejected.")
                }
            },
        )
    }
    // The removal dialog builds its command at click time, and the button stays disabled until a
    // non-blank reason is entered.
    removing?.let { entry ->
        AlertDialog(
            onDismissRequest = { if (!mutating) removing = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        // The second field holds the address typed to confirm the removal.
                        val key = UUID.randomUUID().toString()
                        runCatching { suppressionRemovalPayload(entry, removalNote, removalReason, key) }.fold(
                            { write(SafetyRegisterCommand("remove_suppression", entry.email, it, key)) },
                            { problem -> error = problem.message },
                        )
                    },
                    enabled = canEdit && removalReason.isNotBlank(),
                ) {
                    Text(
                        if (mutating) "Recording…" else "Remove",
                        color = MaterialTheme.colorScheme.error,
                    )
                }
            },
            dismissButton = {
                TextButton(onClick = { removing = null }, enabled = !mutating) {
                    Text("Cancel")
                }
            },
            title = { Text("Remove suppression?") },
            text = {
                Column {
                    Text(entry.email)
                    Text("The address will be removed from the suppression register.")
                    OutlinedTextField(
                        removalReason,
                        { removalReason = it },
                        Modifier.fillMaxWidth(),
                        enabled = canEdit,
                        label = { Text("Reason") },
                    )
                    OutlinedTextField(
                        removalNote,
                        { removalNote = it },
                        Modifier.fillMaxWidth(),
                        enabled = canEdit,
                        label = { Text("Type the email address to confirm") },
                    )
                    error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            },
        )
    }
    // Shown only while the held command still exists. Retry goes through write, which still
    // applies the replay check.
    if (reviewPending && pending != null) {
        AlertDialog(
            onDismissRequest = { reviewPending = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        reviewPending = false
                        pending?.let { write(it) }
                    },
                    enabled = !loading && !mutating,
                ) { Text("Retry") }
            },
            dismissButton = {
                TextButton(onClick = { reviewPending = false }) { Text("Not now") }
            },
            title = { Text("Unconfirmed request") },
            text = { Text("The register was reloaded. Review its current state before retrying the held request.") },
        )
    }
}

/** A register reply that did not succeed or was not confirmed, with its status. */
private class RegisterFailure(val status: Int, message: String) : Exception(message)

private fun responseStatus(problem: Exception): Int? = (problem as? RegisterFailure)?.status

private suspend fun ForwardslashApi.listSuppression(query: String): SuppressionRegister {
    val response = withContext(Dispatchers.IO) { getSuppressionRegister(query) }
    return response.takeIf { it.isSuccess }?.let { parseSuppressionRegister(it.body) }
        ?: throw RegisterFailure(response.status, response.message ?: "The suppression register could not be loaded.")
}

private suspend fun ForwardslashApi.listDnc(): List<DncEntry> {
    val response = withContext(Dispatchers.IO) { getDncRegister() }
    return response.takeIf { it.isSuccess }?.let { parseDncEntries(it.body) }
        ?: throw RegisterFailure(response.status, response.message ?: "The do-not-call register could not be loaded.")
}

/** Sends the command; a removal answers its receipt. The server deduplicates keyed replays. */
private suspend fun ForwardslashApi.safetyRegisterWrite(command: SafetyRegisterCommand, replay: Boolean): SuppressionRemovalReceipt? {
    val response = withContext(Dispatchers.IO) { executeSafetyRegisterCommand(command) }
    if (!response.isSuccess || !safetyRegisterWriteConfirmed(response.body, command)) {
        throw RegisterFailure(response.status, response.message
            ?: if (replay) "The retried register change is still unconfirmed." else "The register change is unconfirmed.")
    }
    return if (command.action == "remove_suppression") parseSuppressionRemovalReceipt(response.body, command.address) else null
}
