/*
 * Shows the recorded warmup for each sending-enabled domain and lets an admin or owner start,
 * pause or resume it. A read goes through refreshWarmup, which confirms the current role, then
 * fetches the domain's warmup and marks the domain fresh. The writable flag and
 * canStartWorkspaceWarmup gate the buttons, draft builds a command, and the confirmation dialog
 * passes it to write. write reads the profile, domain list and warmup again, then posts. All of
 * these share the DomainSettingsState flags busy, fresh, warmupFresh, warmupPending and
 * visibilityGeneration. A request whose outcome is unconfirmed stays in warmupPending as a local
 * hold until a receipt arrives or an administrator releases it after a review read.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.WorkspaceWarmupCommand
import ch.forwardslash.android.data.canReleaseWorkspaceWarmupHold
import ch.forwardslash.android.data.canStartWorkspaceWarmup
import ch.forwardslash.android.data.parseWorkspaceContext
import ch.forwardslash.android.data.parseWorkspaceDomains
import ch.forwardslash.android.data.parseWorkspaceWarmup
import ch.forwardslash.android.data.parseWorkspaceWarmupReceipt
import ch.forwardslash.android.data.retainWorkspaceWarmupCommand
import ch.forwardslash.android.data.webhookWorkspaceEligible

import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Renders the warmup panel plus two dialogs that draw on the same state: one to confirm a change
 * and one to release a hold. Results reach the caller only through onSessionExpired (on any 401)
 * and onAcknowledged (after a confirmed receipt or a released hold).
 */
@Composable
internal fun DomainWarmupSection(
    api: ForwardslashApi,
    workspaceId: String,
    state: DomainSettingsState,
    onSessionExpired: () -> Unit,
    onAcknowledged: () -> Unit
) {
    // Coroutines launched from this scope belong to this composition, so leaving the composition
    // cancels any read or write still in flight.
    val scope = rememberCoroutineScope()
    // Null, or a domain no longer in the list, falls back to the first sending domain (see
    // selectedRow).
    var selectedDomain by remember { mutableStateOf<String?>(null) }
    // The reason text goes into a drafted command only for "pause". It is cleared when another
    // domain is selected and after a confirmed receipt.
    var reason by remember { mutableStateOf("") }
    // While this is non-null the confirmation dialog is shown for this command.
    var confirming by remember { mutableStateOf<WorkspaceWarmupCommand?>(null) }
    // The release dialog appears only while this is true and a hold is still pending.
    var releasePrompt by remember { mutableStateOf(false) }
    // Yields null if the response is not eligible for this workspace, has no "data" object, or
    // lists no option with this workspace id. A null role leaves eligible false, so every write
    // button stays disabled.
    fun currentRole(response: ApiResponse): String? = response
        .takeIf { webhookWorkspaceEligible(it, workspaceId) }
        ?.body
        ?.optJSONObject("data")
        ?.let(::parseWorkspaceContext)
        ?.options
        ?.firstOrNull { it.id == workspaceId }
        ?.role
    // Both refreshWarmup and write return early unless this holds. The buttons bind enabled to it,
    // so only one load or write runs at a time.
    fun currentIdle(): Boolean =
        state.visible && !state.loading && !state.busy &&
            state.pagesLoading == null && state.warmupLoading == null
    // fromReceipt marks a read started from the pending-hold banner; only such a read can offer
    // the release prompt.
    fun refreshWarmup(domain: String, fromReceipt: Boolean) {
        if (!currentIdle()) return
        // Both values are captured before any await. A result is applied only if the panel is
        // still visible with the same generation, and the hold is offered only if it has not
        // changed meanwhile.
        val generation = state.visibilityGeneration
        val requestedHold = state.warmupPending
        state.warmupLoading = domain
        // Clearing freshness before the read means a result that fails or is discarded leaves the
        // domain not writable.
        state.warmupFresh = state.warmupFresh - domain
        state.warmupReviewed = null
        state.error = null
        scope.launch {
            try {
                val profileResponse = withContext(Dispatchers.IO) { readProfile(api) }
                // A 401 notifies the caller but does not stop here; the visibility and generation
                // check below decides whether to continue.
                if (profileResponse.status == 401) onSessionExpired()
                // Returning inside try still runs finally, so warmupLoading is cleared even for a
                // discarded result.
                if (!state.visible || generation != state.visibilityGeneration) return@launch
                val role = currentRole(profileResponse)
                if (role == null) {
                    state.role = null
                    state.error = profileResponse.message
                        ?: "Current workspace membership could not be confirmed."
                    return@launch
                }
                state.role = role
                val warmupResponse = withContext(Dispatchers.IO) {
                    readResponse(api, domain)
                }
                if (warmupResponse.status == 401) onSessionExpired()
                if (!state.visible || generation != state.visibilityGeneration) return@launch
                // On a parse failure the earlier entry in warmups is kept but the domain stays out
                // of warmupFresh. The panel then shows it as an earlier result with writes
                // disabled.
                val refreshed = parseWorkspaceWarmup(warmupResponse, domain)
                if (refreshed == null) {
                    state.error = warmupResponse.message
                        ?: "Warmup could not be refreshed. Earlier results remain read-only."
                    return@launch
                }
                // Replaces only this domain's entry; the other domains keep their last read.
                state.warmups = state.warmups + (domain to refreshed)
                state.warmupFresh = state.warmupFresh + domain
                // A review read of the held request lets an administrator release the local hold.
                if (fromReceipt &&
                    requestedHold?.domain == domain &&
                    requestedHold == state.warmupPending &&
                    role in setOf("admin", "owner")
                ) {
                    // The hold is offered only when it is still the same command that was pending
                    // when the read began.
                    state.warmupReviewed = requestedHold
                    releasePrompt = true
                }
            } finally {
                // Runs on every path, including early returns and cancellation.
                state.warmupLoading = null
            }
        }
    }
    // Only rows with at least one "sending" use are listed or selectable.
    val sendingDomains = state.rows.orEmpty()
        .filter { row -> row.uses.any { it.use == "sending" } }
    val selectedRow = sendingDomains.firstOrNull { it.domain == selectedDomain }
        ?: sendingDomains.firstOrNull()
    val warmupRead = selectedRow?.let { state.warmups[it.domain] }
    // Both conditions are required: the domain's warmup was re-read, and the registry rows are
    // fresh. Clearing either one disables writes.
    val warmupFresh = selectedRow != null && selectedRow.domain in state.warmupFresh && state.fresh
    val role = state.role
    val eligible = role in setOf("admin", "owner")
    // Writes are also blocked while another settings change (pending) or a warmup request
    // (warmupPending) is outstanding.
    val writable = currentIdle() && warmupFresh && eligible &&
        state.pending == null && state.warmupPending == null
    // Each draft gets a new random UUID. The reason is trimmed and kept only for "pause"; for
    // example, draft("resume") carries a null reason.
    fun draft(action: String): WorkspaceWarmupCommand? {
        val row = selectedRow ?: return null
        return WorkspaceWarmupCommand(
            action,
            row.domain,
            row.snapshot(),
            warmupRead?.warmup?.snapshot(),
            if (action == "pause") reason.trim() else null,
            UUID.randomUUID().toString()
        )
    }
    // The same gate the button uses is checked again here, because state may have changed between
    // rendering and the click.
    fun write(command: WorkspaceWarmupCommand) {
        if (!currentIdle() || state.pending != null ||
            !canStartWorkspaceWarmup(command,
                state.rows, state.warmups[command.domain],
                state.role, state.fresh && command.domain in state.warmupFresh,
                state.warmupPending != null
            )
        ) return
        val generation = state.visibilityGeneration
        state.busy = true
        // Clearing freshness before the network calls forces a fresh read after any outcome before
        // another write can be drafted.
        state.fresh = false
        state.warmupFresh = state.warmupFresh - command.domain
        state.warmupReviewed = null
        state.error = null
        state.notice = null
        // Closes the confirmation dialog at once; a failure shows as state.error rather than
        // reopening it.
        confirming = null
        scope.launch {
            // Only a confirmed receipt acknowledges the change.
            var acknowledged = false
            try {
                val freshProfile = withContext(Dispatchers.IO) {
                    writeProfile(api)
                }
                if (freshProfile.status == 401) onSessionExpired()
                if (!state.visible || generation != state.visibilityGeneration) {
                    return@launch
                }
                // The new role is stored even when null, so a lost membership disables the buttons
                // as well as blocking this request.
                val freshRole = currentRole(freshProfile)
                state.role = freshRole
                if (freshRole !in setOf("admin", "owner")) {
                    state.error = "Current administrator access could not be confirmed. " +
                        "The warmup request was not sent."
                    return@launch
                }
                val freshDomains = withContext(Dispatchers.IO) {
                    writeDomains(api)
                }
                if (freshDomains.status == 401) onSessionExpired()
                if (!state.visible || generation != state.visibilityGeneration) {
                    return@launch
                }
                val freshWarmup = withContext(Dispatchers.IO) {
                    writeWarmup(api, command)
                }
                if (freshWarmup.status == 401) onSessionExpired()
                if (!state.visible || generation != state.visibilityGeneration) {
                    return@launch
                }
                // The check runs against the just-fetched registry and warmup. Freshness is passed
                // as true and pending as false, since warmupPending is not yet set for this
                // command.
                if (!canStartWorkspaceWarmup(command,
                        parseWorkspaceDomains(freshDomains, workspaceId),
                        parseWorkspaceWarmup(freshWarmup, command.domain),
                        freshRole, true, false
                    )
                ) {
                    state.error = "The domain or warmup changed. Refresh and " +
                        "review again; this request was not sent."
                    return@launch
                }
                // The hold is recorded before the POST, so an unknown outcome (error or no
                // response) leaves the request held rather than silently dropped.
                state.warmupPending = command
                val response = withContext(Dispatchers.IO) {
                    writeResponse(api, command)
                }
                if (response.status == 401) onSessionExpired()
                // Only a receipt that parses as matching this command counts as confirmation.
                // Anything else goes to the else branch.
                val receipt = parseWorkspaceWarmupReceipt(response, command)
                if (receipt != null) {
                    state.warmupPending = null
                    reason = ""
                    state.notice = receipt
                    acknowledged = true
                } else {
                    // The response status decides whether the hold stays. When it does, the banner
                    // and "Review warmup" remain available.
                    if (!retainWorkspaceWarmupCommand(response.status)) {
                        state.warmupPending = null
                    }
                    state.error = response.message ?: "Warmup outcome is " +
                        "unconfirmed. This unkeyed request will not be replayed."
                }
            } finally {
                // busy is cleared on every path. onAcknowledged fires only for a confirmed receipt
                // while the same visible generation is still showing.
                state.busy = false
                if (acknowledged && state.visible && generation == state.visibilityGeneration) {
                    onAcknowledged()
                }
            }
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        HorizontalDivider()
        Text("Sending-domain warmup", style = MaterialTheme.typography.titleLarge)
        Text(
            "Members can read recorded budgets. Administrators can start, pause or resume a ramp. " +
                "Server send workers enforce the budget; this screen does not send email."
        )
        // The bar shows only during refreshWarmup reads; write uses busy instead.
        if (state.warmupLoading != null) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        // While a request is held, the banner offers a review read with fromReceipt set. That read
        // is the only path to the release prompt.
        state.warmupPending?.let { pending ->
            FsBanner(
                "Warmup request for ${pending.domain} is unconfirmed. It has no idempotency key " +
                    "and cannot be replayed. A later read does not prove the original outcome."
            )
            TextButton(
                onClick = { refreshWarmup(pending.domain, true) },
                enabled = currentIdle()
            ) { Text("Review warmup") }
        }
        if (sendingDomains.isEmpty()) {
            Text("No Sending-enabled registered domains are currently loaded.")
        }
        // Selecting a domain discards any typed reason and any open confirmation, so a draft never
        // mixes two domains.
        sendingDomains.forEach { row ->
            TextButton(
                onClick = {
                    selectedDomain = row.domain
                    reason = ""
                    confirming = null
                },
                enabled = currentIdle()
            ) {
                val selected = if (row == selectedRow) "Selected: " else ""
                Text("$selected${row.domain}")
            }
        }
        // Reading a domain marks it fresh on success; the write buttons below depend on that.
        selectedRow?.let { row ->
            TextButton(onClick = { refreshWarmup(row.domain, false) }, enabled = currentIdle()) {
                Text("Read warmup for ${row.domain}")
            }
            // A missing read is kept apart from a warmup read that returned no configuration; only
            // the latter offers "Start warmup".
            if (warmupRead == null) {
                Text("Warmup has not been loaded. Missing data is not a zero budget.")
            } else {
                if (!warmupFresh) {
                    Text("Earlier warmup result: read the current registry and warmup before changing it.")
                }
                val warmup = warmupRead.warmup
                if (warmup == null) {
                    Text(
                        "No warmup is configured. A new ramp uses Australia/Sydney, starts at " +
                            "50 per day, grows by 1.5 and is capped at 10,000. This panel does not edit custom curves."
                    )
                    TextButton(
                        onClick = {
                            confirming = draft("start")
                        },
                        enabled = writable
                    ) { Text("Start warmup") }
                } else {
                    Text("Status: ${warmup.status} | Day ${warmup.currentDay}")
                    Text("Recorded daily cap: ${warmup.dailyCap} | Sent today: ${warmup.sentToday}")
                    Text("Timezone: ${warmup.timezone} | Cap reset: ${warmup.capResetAt}")
                    warmup.pausedReason?.let { Text("Pause reason: $it") }
                    // Lists the upcoming curve caps from the current day onward, joined with
                    // commas.
                    Text("Curve caps from the current day: ${warmup.upcoming.joinToString(", ")}")
                    Text(
                        "Pausing or resuming preserves the stored curve, timezone, current day, " +
                            "cap and counters. Resume does not restart or replace the schedule."
                    )
                    // Only status "warming" offers Pause. Every other status, including paused and
                    // completed, offers Resume.
                    if (warmup.status == "warming") {
                        // Input longer than 300 characters is ignored rather than truncated. Pause
                        // also needs a trimmed length of 4 to 300, so "  ab  " (trimmed length 2)
                        // leaves it disabled.
                        OutlinedTextField(
                            value = reason,
                            onValueChange = { if (it.length <= 300) reason = it },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = writable,
                            label = { Text("Reason") }
                        )
                        TextButton(
                            onClick = { confirming = draft("pause") },
                            enabled = writable && reason.trim().length in 4..300
                        ) { Text("Pause") }
                    } else {
                        TextButton(
                            onClick = { confirming = draft("resume") },
                            enabled = writable
                        ) { Text("Resume") }
                    }
                }
            }
        }
    }
    // The dialog cannot be dismissed while busy. Confirm here also treats an outstanding settings
    // change (state.pending) as blocking.
    confirming?.let { command ->
        AlertDialog(
            onDismissRequest = { if (!state.busy) confirming = null },
            title = { Text("Confirm warmup change") },
            text = {
                Text(
                    when (command.action) {
                        "pause" -> "Pause ${command.domain} for: ${command.reason}? " +
                            "Stored schedule and counters remain unchanged."
                        "start" -> "Start warmup for ${command.domain} using canonical defaults? " +
                            "If another administrator already created a ramp, the server preserves " +
                            "that existing schedule, timezone and counters."
                        else -> "Resume ${command.domain} using the existing stored schedule, " +
                            "timezone, day and counters? This does not restart the ramp, including " +
                            "a completed curve."
                    }
                )
            },
            confirmButton = {
                TextButton(
                    onClick = { write(command) },
                    enabled = writable && canStartWorkspaceWarmup(command, 
                        state.rows, state.warmups[command.domain],
                        state.role, state.fresh && command.domain in state.warmupFresh,
                        state.pending != null || state.warmupPending != null
                    )
                ) { Text("Confirm") }
            },
            dismissButton = {
                TextButton(onClick = { confirming = null }, enabled = !state.busy) {
                    Text("Cancel")
                }
            }
        )
    }
    // The same canReleaseWorkspaceWarmupHold check gates both the button's enabled state and the
    // click. The click is checked again because state may change after rendering.
    if (releasePrompt && state.warmupPending != null) {
        AlertDialog(
            onDismissRequest = { if (!state.busy) releasePrompt = false },
            title = { Text("Release local warmup hold?") },
            text = {
                Text(
                    "Releasing clears the local hold. The original outcome remains unconfirmed."
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        if (canReleaseWorkspaceWarmupHold(
                                state.warmupPending, state.warmupReviewed, state.role,
                                state.warmupPending?.domain in state.warmupFresh,
                                !currentIdle()
                            )
                        ) {
                            // Releasing also clears freshness for every domain and the registry,
                            // so any new change starts from new reads.
                            state.warmupPending = null
                            state.warmupReviewed = null
                            state.warmupFresh = emptySet()
                            state.fresh = false
                            releasePrompt = false
                            state.notice = "Local warmup hold released; original outcome remains unconfirmed."
                            // The caller is notified exactly as for a confirmed receipt, though
                            // the notice states that the outcome is still unconfirmed.
                            onAcknowledged()
                        }
                    },
                    enabled = canReleaseWorkspaceWarmupHold(
                        state.warmupPending, state.warmupReviewed, state.role,
                        state.warmupPending?.domain in state.warmupFresh,
                        !currentIdle()
                    )
                ) { Text("Release hold") }
            },
            dismissButton = {
                TextButton(onClick = { releasePrompt = false }, enabled = !state.busy) {
                    Text("Keep hold")
                }
            }
        )
    }
}
