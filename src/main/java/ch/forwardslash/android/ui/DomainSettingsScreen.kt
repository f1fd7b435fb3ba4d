/*
 * Renders the workspace domain settings screen and drives its domain reads and domain commands
 * against the API. Composable state lives in a shared DomainSettingsState; load fills it with
 * role, rows, rate and health, readPages adds per-domain attached pages, and start sends a
 * confirmed WorkspaceDomainCommand. Every asynchronous step records visibilityGeneration before
 * launching and drops its result if the screen stopped meanwhile, while lifecycle stops clear
 * tokens and freshness. A command is captured in state.pending before it is sent, and it stays
 * held after an unconfirmed outcome until a reviewed refresh lets an owner release it.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ViewTreeLifecycleOwner
import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.WorkspaceDomain
import ch.forwardslash.android.data.WorkspaceDomainCommand
import ch.forwardslash.android.data.canReleaseWorkspaceDomainHold
import ch.forwardslash.android.data.canStartWorkspaceDomainCommand
import ch.forwardslash.android.data.parseWorkspaceContext
import ch.forwardslash.android.data.parseWorkspaceDomainHealth
import ch.forwardslash.android.data.parseWorkspaceDomainPages
import ch.forwardslash.android.data.parseWorkspaceDomainRate
import ch.forwardslash.android.data.parseWorkspaceDomainReceipt
import ch.forwardslash.android.data.parseWorkspaceDomains
import ch.forwardslash.android.data.retainWorkspaceDomainCommand
import ch.forwardslash.android.data.webhookWorkspaceEligible
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.UUID

@Composable
internal fun DomainSettingsScreen(
    api: ForwardslashApi,
    workspaceId: String,
    state: DomainSettingsState,
    onSessionExpired: () -> Unit,
    onOpenPage: (String, String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // One scope is shared by load, readPages and start, so their coroutines are tied to this
    // composition and all of them write into the same state object.
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current
    val ownerView = LocalView.current
    // May be null when the view has no lifecycle owner; then no observer is registered, and only
    // the initial visible flag and onDispose apply.
    val lifecycleOwner = ViewTreeLifecycleOwner.get(ownerView)
    // The command awaiting confirmation in the dialog; null means no confirmation dialog is shown.
    val confirmation = remember { mutableStateOf<WorkspaceDomainCommand?>(null) }
    val releaseDialog = remember { mutableStateOf(false) }
    // A counter, not a value: each increment restarts the LaunchedEffect below and so forces a
    // fresh load.
    val reload = remember { mutableStateOf(0) }
    val currentWorkspaceId = rememberUpdatedState(workspaceId)
    val currentApi = rememberUpdatedState(api)
    // Keyed by owner and state, so a new owner or state object re-registers the observer and marks
    // that state visible again.
    DisposableEffect(lifecycleOwner, state) {
        state.visible = true
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> {
                    state.visible = true
                    // Returning to the foreground always reloads, because the stop branch below
                    // discarded role, rate and freshness.
                    load(
                        state = state, scope = scope, onSessionExpired = onSessionExpired,
                        workspaceId = currentWorkspaceId.value, api = currentApi.value, releaseDialog = releaseDialog, review = false,
                    )
                }
                Lifecycle.Event.ON_STOP, Lifecycle.Event.ON_DESTROY -> {
                    // Bumping the generation makes every in-flight coroutine see a mismatch at its
                    // next check and return without writing results, e.g. a load that captured 3
                    // finds 4 after a stop.
                    state.visibilityGeneration += 1
                    state.visible = false
                    clearTokens(state)
                }
                else -> Unit
            }
        }
        lifecycleOwner?.lifecycle?.addObserver(observer)
        // Disposal does the same as a stop so that results arriving after the screen leaves
        // composition are ignored and tokens do not linger.
        DomainSettingsDisposable(lifecycleOwner, observer, state)
    }
    // Runs on first composition and whenever api, workspaceId or the reload counter changes; load
    // itself returns early if another operation is running.
    LaunchedEffect(api, workspaceId, reload.value) {
        load(
            state = state, scope = scope, onSessionExpired = onSessionExpired,
            workspaceId = workspaceId, api = api, releaseDialog = releaseDialog, review = false,
        )
    }
    // Management needs a fresh owner read and no load, command, page read or warmup activity; any
    // pending or warmup-pending request blocks every new action until it is reviewed.
    val canManage = state.fresh && state.role == "owner" && !state.loading && !state.busy &&
        state.pagesLoading == null && state.warmupLoading == null && state.pending == null &&
        state.warmupPending == null
    Column(
        modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            Text("Workspace domains", style = MaterialTheme.typography.headlineSmall)
            // Refresh stays available with a pending request, which lets the held state be re-read
            // without clearing it.
            TextButton(
                enabled = !state.loading && !state.busy && state.pagesLoading == null &&
                    state.warmupLoading == null,
                onClick = {
                    load(
                        state = state, scope = scope, onSessionExpired = onSessionExpired,
                        workspaceId = workspaceId, api = api, releaseDialog = releaseDialog, review = false,
                    )
                },
            ) { Text("Refresh") }
        }
        Text(
            "Verify ownership, review DNS and manage separate Sending, Pages and Tracking uses. " +
                "Members can read; owners manage domain settings.",
        )
        // Warmup loading is not shown here; only domain loads, commands and page reads show the
        // bar.
        if (state.loading || state.busy || state.pagesLoading != null) {
            LinearProgressIndicator(Modifier.fillMaxWidth())
        }
        state.error?.let { FsBanner(it, isError = true) }
        state.notice?.let { FsBanner(it) }
        state.healthError?.let { FsBanner(it, isError = true) }
        // Health from an earlier load stays visible after a failed refresh; healthFresh switches
        // the title to say it is the earlier result.
        state.health?.let { value ->
            FsCard {
                Text(
                    if (state.healthFresh) "Domain health" else "Earlier domain health",
                    style = MaterialTheme.typography.titleMedium,
                )
                Text(
                    "Registry ownership and visible use errors; this is not a delivery test or live DNS check.",
                )
                if (value.counts.isEmpty()) Text("No domain health counts were returned.")
                // toSortedMap orders rows by status name, so counts such as verified 2 and pending
                // 1 show as Pending: 1 then Verified: 2.
                value.counts.toSortedMap().forEach { (status, count) ->
                    Text("${status.replaceFirstChar { it.uppercase() }}: $count")
                }
                if (value.errors.isEmpty()) Text("No visible domain-use errors were returned.")
                value.errors.forEach { error ->
                    Text("${error.domain} / ${error.use}")
                    error.lastError?.let { Text(it) }
                    error.dns.forEach { record ->
                        Text("${record.type} | ${record.host} | ${record.value}")
                    }
                }
            }
        }

        // A captured command that is unconfirmed replaces normal management: the owner can resend
        // the exact same command or refresh to review it.
        state.pending?.let { pending ->
            FsBanner(
                "A domain request is unconfirmed. Its exact body and retry key remain captured. " +
                    "Billing or provider state may already have changed; a fresh read does not prove otherwise.",
            )
            // Calls start with the pending command itself, which takes start's held path and
            // reuses the captured body and retry key.
            TextButton(
                enabled = state.role == "owner" && !state.loading && !state.busy &&
                    state.pagesLoading == null && state.warmupLoading == null &&
                    state.warmupPending == null,
                onClick = {
                    start(
                        state = state, scope = scope, confirmation = confirmation,
                        onSessionExpired = onSessionExpired, workspaceId = workspaceId, api = api,
                        reload = reload, command = pending,
                    )
                },
            ) { Text("Review unknown outcome") }
            // review = true is what lets a successful load open the release dialog for this exact
            // captured command.
            TextButton(
                enabled = !state.loading && !state.busy && state.pagesLoading == null,
                onClick = {
                    load(
                        state = state, scope = scope, onSessionExpired = onSessionExpired,
                        workspaceId = workspaceId, api = api, releaseDialog = releaseDialog, review = true,
                    )
                },
            ) { Text("Refresh for local clear") }
        }
        if (state.role == "owner") {
            FsCard {
                Text("Register a domain", style = MaterialTheme.typography.titleMedium)
                Text(
                    "Input stays in memory and clears after accepted same-workspace processing. " +
                        if (state.rate == null) {
                            "Current monthly hosting rate is unavailable. New domain registration is paused."
                        } else {
                            "Displayed hosting rate: ${state.rate?.amount} ${state.rate?.currency} per month. " +
                                "Existing registrations return without activating billing. The displayed rate has no atomic price lock."
                        },
                )
                // The field also needs a rate and no rate error, so registration pauses whenever
                // the rate read failed.
                OutlinedTextField(
                    value = state.input,
                    onValueChange = { state.input = it.lowercase(); state.error = null },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    label = { Text("Root domain") },
                    enabled = canManage && state.rateError == null && state.rate != null,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Go),
                )
                state.rateError?.let { FsBanner(it, isError = true) }
                Button(
                    enabled = canManage && state.rate != null && state.input.isNotBlank(),
                    onClick = {
                        confirmation.value = WorkspaceDomainCommand(
                            "add", state.input.trim().lowercase(), null, null, null, state.rate, UUID.randomUUID().toString(),
                        )
                    },
                ) { Text("Request monthly hosting") }
            }
        }
        // A null rows list shows nothing, while an empty list shows this message, so the two cases
        // stay distinct.
        if (state.rows?.isEmpty() == true) Text("There are no registered domains in this workspace.")
        state.rows?.forEach { domain ->
            FsCard { DomainSettingsCardContent(domain, state, clipboard, canManage, confirmation, scope, api, onSessionExpired, onOpenPage) }
        }
        // The warmup section shares the same state and busy flags; its callback bumps reload so a
        // completed warmup action refreshes this screen.
        DomainWarmupSection(api, workspaceId, state, onSessionExpired) { reload.value += 1 }
        Text(
            "Ownership checks perform DNS lookup even in simulation mode. Provider policy remains server controlled. " +
                "Pages use permits later page attachment; it does not attach a page. Tokens and held requests stay in " +
                "memory for this signed-in workspace; process-death recovery is unverified.",
        )
    }
    // The dialog text is chosen from command.action; any other action falls through to the
    // provider DNS check wording.
    confirmation.value?.let { command ->
        AlertDialog(
            onDismissRequest = { if (!state.busy) confirmation.value = null },
            title = { Text("Confirm domain request") },
            text = {
                val message = when (command.action) {
                    "enable" -> "Enable ${command.use} on ${command.domain}? Sending or Tracking may provision a provider. " +
                        "Pages only permits later attachments. Provider and simulation policy remain server controlled."
                    "disable" -> "Disable ${command.use} on ${command.domain}? Attached pages or active sending can block " +
                        "removal. This does not cancel domain hosting."
                    "verify_ownership" -> "Resolve _forwardslash.${command.domain} and update ownership health? " +
                        "This performs DNS lookup even in simulation mode."
                    "remove" -> "Remove ${command.domain}? The server cancels its associated hosting item before registry " +
                        "removal. Billing cancellation and registry removal are not atomic; a business error may follow a billing change."
                    "add" -> "Register ${command.domain} and request monthly hosting at ${command.rate?.amount} ${command.rate?.currency} " +
                        "if newly created? Existing registrations return without activating billing. The displayed " +
                        "rate has no atomic price lock."
                    else -> "Ask the provider to check ${command.use} DNS on ${command.domain}? Pending or error " +
                        "status is not successful verification."
                }
                Text("$message This changes the latest server record with no server revision precondition.")
            },
            confirmButton = {
                TextButton(
                    enabled = canManage,
                    onClick = {
                        start(state, scope, confirmation, onSessionExpired, workspaceId, api, reload, command)
                    },
                ) { Text("Continue") }
            },
            dismissButton = { TextButton(enabled = !state.busy, onClick = { confirmation.value = null }) { Text("Cancel") } },
        )
    }
    // The release dialog only appears while a request is held; clearing pending elsewhere hides it
    // even if the flag is still true.
    if (releaseDialog.value && state.pending != null) {
        AlertDialog(
            onDismissRequest = { if (!state.busy) releaseDialog.value = false },
            title = { Text("Verify before clearing this request") },
            text = {
                Text(
                    "A successful refresh can clear only the exact captured request. Unknown provider or billing " +
                        "outcome can remain true; exhausted proof remains local and manual review is required.",
                )
            },
            confirmButton = {
                TextButton(
                    enabled = canReleaseWorkspaceDomainHold(
                        state.pending,
                        state.reviewed,
                        state.fresh,
                        state.role,
                        state.busy || state.loading,
                    ),
                    onClick = {
                        if (canReleaseWorkspaceDomainHold(
                                state.pending,
                                state.reviewed,
                                state.fresh,
                                state.role,
                                state.busy || state.loading,
                            )
                        ) {
                            // Releasing drops only the local hold and marks the data stale; the
                            // reload bump then re-reads the server state.
                            state.pending = null
                            state.reviewed = null
                            state.fresh = false
                            releaseDialog.value = false
                            state.notice = "Local domain hold released. The original outcome remains unconfirmed."
                            reload.value += 1
                        }
                    },
                ) { Text("Release local hold") }
            },
            dismissButton = { TextButton(enabled = !state.busy, onClick = { releaseDialog.value = false }) { Text("Cancel") } },
        )
    }
}

/**
 * Drops every row token and all freshness, role, rate and review markers, which turns canManage
 * false until the next successful load; rows and health themselves stay as read-only history.
 */
internal fun clearTokens(state: DomainSettingsState) {
    state.rows = state.rows?.map { row -> row.copy(txtToken = null) }
    state.fresh = false
    state.role = null
    state.rate = null
    state.attachedFresh = emptySet()
    state.reviewed = null
    state.healthFresh = false
    state.warmupFresh = emptySet()
    state.warmupReviewed = null
}

/**
 * Returns a role only when the profile passes the eligibility check for this workspace and its
 * parsed context lists an option whose id equals workspaceId; otherwise null.
 */
private fun memberRole(workspaceId: String, response: ApiResponse): String? {
    val context = if (
        webhookWorkspaceEligible(response, workspaceId)
    ) {
        response.body?.optJSONObject("data")?.let(::parseWorkspaceContext)
    } else null
    return context?.options?.firstOrNull { it.id == workspaceId }?.role
}

/**
 * Reads profile, domains, the hosting rate for owners, and health in that order, writing each
 * result into state and stopping at the first failure or visibility change.
 */
private fun load(
    state: DomainSettingsState,
    scope: CoroutineScope,
    onSessionExpired: () -> Unit,
    workspaceId: String,
    api: ForwardslashApi,
    releaseDialog: MutableState<Boolean>,
    review: Boolean,
) {
    // Skipped while hidden or while any other operation is running, so two loads or a load during
    // a command never overlap.
    if (!state.visible || state.loading || state.busy || state.pagesLoading != null || state.warmupLoading != null) return
    // The pending command at call time; review only succeeds if the same command is still pending
    // after the reads.
    val reviewTarget = state.pending
    val generation = state.visibilityGeneration
    state.loading = true
    // Freshness and role are cleared before the reads so management stays disabled until the whole
    // sequence succeeds.
    state.fresh = false
    state.role = null
    state.reviewed = null
    state.attachedFresh = emptySet()
    state.error = null
    state.healthFresh = false
    state.healthError = null
    state.warmupFresh = emptySet()
    state.warmupReviewed = null
    scope.launch {
        try {
            val profile = withContext(Dispatchers.IO) { loadProfile(api) }
            // The callback runs, but execution continues to the visibility and role checks below,
            // which decide whether to stop.
            if (profile.status == 401) onSessionExpired()
            // Drops the result when hidden or when a stop or dispose bumped the generation since
            // launch.
            if (!state.visible || generation != state.visibilityGeneration) return@launch
            val role = memberRole(workspaceId, profile)
            // Without a confirmed role, tokens and freshness are cleared and the server message is
            // preferred over the fallback text.
            if (role == null) {
                clearTokens(state)
                state.error = profile.message ?: "Current workspace membership could not be confirmed."
                return@launch
            }
            state.role = role
            // Only a JSON boolean true enables tracking; a missing flag or any other value counts
            // as false.
            state.tracking = profile.body?.optJSONObject("data")
                ?.optJSONObject("flags")?.opt("feature.domain_tracking") == true
            val domains = withContext(Dispatchers.IO) { loadDomains(api) }
            if (domains.status == 401) onSessionExpired()
            if (!state.visible || generation != state.visibilityGeneration) return@launch
            val rows = parseWorkspaceDomains(domains, workspaceId)
            if (rows == null) {
                clearTokens(state)
                // For 403 or 404 the rows are dropped entirely; other failures keep previous rows
                // as read-only history.
                if (domains.status in setOf(403, 404)) state.rows = null
                state.error = domains.message ?: "Domains could not be refreshed. Previous records remain read-only."
                return@launch
            }
            state.rows = rows
            // The rate is reset on every load and fetched only for owners, so members never hold a
            // rate.
            state.rate = null
            state.rateError = null
            if (role == "owner") {
                val rate = withContext(Dispatchers.IO) { loadPrice(api) }
                if (rate.status == 401) onSessionExpired()
                // Unlike the earlier checks, a stop here also clears tokens, because rows and role
                // were already written by this load.
                if (!state.visible || generation != state.visibilityGeneration) {
                    clearTokens(state)
                    return@launch
                }
                state.rate = parseWorkspaceDomainRate(rate)
                if (state.rate == null) {
                    state.rateError = "Current monthly hosting rate is unavailable. New domain registration is paused."
                }
            }
            val health = withContext(Dispatchers.IO) { loadHealth(api) }
            if (health.status == 401) onSessionExpired()
            if (!state.visible || generation != state.visibilityGeneration) {
                clearTokens(state)
                return@launch
            }
            val parsedHealth = parseWorkspaceDomainHealth(health)
            // A failed health read keeps the earlier health and only sets healthError, with
            // healthFresh staying false.
            if (parsedHealth != null) {
                state.health = parsedHealth
                state.healthFresh = true
            } else {
                state.healthError = health.message ?: "Domain health could not be refreshed. Earlier results are historical."
            }
            // Marked fresh only after every read has passed, including a health read that failed
            // without stopping the load.
            state.fresh = true
            // Review completes only when requested, when the pending command is unchanged since
            // the load began and when the role is owner; then the release dialog opens.
            if (review && reviewTarget != null && state.pending == reviewTarget && role == "owner") {
                state.reviewed = reviewTarget
                releaseDialog.value = true
            }
        } finally {
            // Cleared in finally so an exception or early return never leaves the screen stuck in
            // loading.
            state.loading = false
        }
    }
}

/**
 * Builds a per-domain command with the row's snapshot for later comparison, no rate and a new
 * retry key on each call, so reopening the dialog yields a different key.
 */
internal fun changeDomain(action: String, domain: WorkspaceDomain, use: String? = null) =
    WorkspaceDomainCommand(
        action, domain.domain, domain.id, use, domain.snapshot(), null, UUID.randomUUID().toString()
    )

internal fun readPages(
    state: DomainSettingsState,
    scope: CoroutineScope,
    onSessionExpired: () -> Unit,
    api: ForwardslashApi,
    domain: WorkspaceDomain,
) {
    // Pages are read only from a fresh, idle screen, so the row being compared is from the current
    // load.
    if (state.loading || state.busy || state.pagesLoading != null || state.warmupLoading != null || !state.fresh) return
    val generation = state.visibilityGeneration
    state.pagesLoading = domain.id
    // The domain loses its fresh-pages marker before the read, so a failed read leaves it
    // unconfirmed rather than showing an older list.
    state.attachedFresh = state.attachedFresh - domain.id
    state.error = null
    scope.launch {
        try {
            val response = withContext(Dispatchers.IO) { loadDomainPages(api, domain) }
            if (response.status == 401) onSessionExpired()
            if (!state.visible || generation != state.visibilityGeneration) return@launch
            val pages = parseWorkspaceDomainPages(response)
            val current = state.rows?.firstOrNull { row -> row.id == domain.id }?.snapshot()
            // Pages are accepted only if the row still has the snapshot captured when the read
            // started; a row changed by a reload meanwhile yields the error instead.
            if (pages != null && current == domain.snapshot()) {
                state.attached = state.attached + (domain.id to pages)
                state.attachedFresh = state.attachedFresh + domain.id
            } else {
                state.error = response.message ?: "Attached pages could not be confirmed. Disabling Pages remains paused."
            }
        } finally {
            // Reset in finally so the read button and other actions re-enable even after an early
            // return or exception.
            state.pagesLoading = null
        }
    }
}

/**
 * Re-validates a command against fresh server reads, then sends it once and keeps or drops the
 * captured copy according to the outcome.
 */
private fun start(
    state: DomainSettingsState,
    scope: CoroutineScope,
    confirmation: MutableState<WorkspaceDomainCommand?>,
    onSessionExpired: () -> Unit,
    workspaceId: String,
    api: ForwardslashApi,
    reload: MutableState<Int>,
    command: WorkspaceDomainCommand,
) {
    // Only an idle owner may start; a warmup-pending request blocks domain commands too.
    if (state.loading || state.busy || state.pagesLoading != null || state.warmupLoading != null ||
        state.warmupPending != null || state.role != "owner"
    ) return
    val held = state.pending
    val generation = state.visibilityGeneration
    // While a command is held, only that same command may run, which keeps its body and retry key
    // unchanged.
    if (held != null && held != command) return
    if (held == null) {
        // A new command is first checked against the local fresh state and the locally read pages
        // for its domain; a failure closes the dialog and asks for a refresh.
        if (!canStartWorkspaceDomainCommand(
                command, state.rows, state.role, state.tracking, state.rate, state.fresh,
                false,
                state.attached[command.domainId].takeIf { command.domainId in state.attachedFresh },
            )
        ) {
            confirmation.value = null
            state.error = "Refresh this domain, its uses and the hosting rate before continuing."
            return
        }
    }
    // Capturing the command before any network call means every later step and the UI treat it as
    // held.
    state.pending = command
    state.reviewed = null
    state.busy = true
    // Freshness is dropped immediately so management stays off until a new load succeeds.
    state.fresh = false
    state.error = null
    state.notice = null
    confirmation.value = null
    scope.launch {
        // Once the request has been sent, its outcome decides whether the captured command is kept.
        var sent = false
        try {
            val profile = withContext(Dispatchers.IO) { startProfile(api) }
            if (profile.status == 401) onSessionExpired()
            if (!state.visible || generation != state.visibilityGeneration) return@launch
            // Owner access is re-read from the server before sending; a lost role stops the
            // command before anything is sent.
            if (memberRole(workspaceId, profile) != "owner") {
                state.role = null
                state.error = profile.message ?: "Current owner access could not be confirmed. This request was not sent."
                return@launch
            }
            // A held command skips the domain read, so parsedDomains stays null for a review
            // resend.
            val domains = if (held == null) withContext(Dispatchers.IO) { startLatest(api) } else null
            if (domains?.status == 401) onSessionExpired()
            val parsedDomains = domains?.let { parseWorkspaceDomains(it, workspaceId) }
            val tracking = profile.body?.optJSONObject("data")
                ?.optJSONObject("flags")?.opt("feature.domain_tracking") == true
            val rate = when {
                held != null -> state.rate
                // Adding re-reads the hosting rate and passes the newly parsed rate to the check,
                // instead of trusting the earlier display.
                command.action == "add" -> withContext(Dispatchers.IO) { startPricing(api) }.also { response ->
                    if (response.status == 401) onSessionExpired()
                }.let(::parseWorkspaceDomainRate)
                else -> state.rate
            }
            // Only a fresh disable of the pages use re-reads attached pages for the check.
            val attachedPages = if (held == null && command.action == "disable" && command.use == "pages") {
                val response = withContext(Dispatchers.IO) { startDomainPages(api, command) }
                if (response.status == 401) onSessionExpired()
                parseWorkspaceDomainPages(response)
            } else {
                null
            }
            // Stopping here returns before sent is set, so the finally block releases a new
            // command that was never transmitted.
            if (!state.visible || generation != state.visibilityGeneration) return@launch
            // A new command is re-checked using only the fresh server reads; freshness here simply
            // means the domain list parsed.
            if (held == null && !canStartWorkspaceDomainCommand(
                    command, parsedDomains, "owner", tracking, rate,
                    parsedDomains != null, false, attachedPages,
                )
            ) {
                state.error = domains?.message ?: "The domain, its uses, attached pages or hosting rate changed. Refresh and review again. This request was not sent."
                return@launch
            }
            // Set before the request is awaited, so an exception during the call still counts as
            // sent and keeps the captured command.
            sent = true
            val response = withContext(Dispatchers.IO) { executeCommand(api, command) }
            if (response.status == 401) onSessionExpired()
            // A receipt counts only when it parses for this command and workspace; then the hold
            // is cleared and a reload runs.
            val receipt = parseWorkspaceDomainReceipt(response, command, workspaceId)
            if (receipt != null) {
                state.pending = null
                // The domain input clears only after an accepted add, so a failed add keeps the
                // typed value.
                if (command.action == "add") state.input = ""
                state.notice = receipt.message
                reload.value += 1
            } else {
                // When the retain check returns false the capture is dropped; otherwise the same
                // command and retry key stay pending for review.
                if (!retainWorkspaceDomainCommand(response.status, response.errorCode, held != null)) {
                    state.pending = null
                }
                state.error = response.message ?: "This domain request is unconfirmed. Provider or billing changes may have occurred; keep the captured retry key."
            }
        } finally {
            // For example, a new command that failed the owner check leaves sent false and is
            // released here, while a held command always stays pending.
            if (!sent && held == null && state.pending == command) state.pending = null
            state.busy = false
        }
    }
}
