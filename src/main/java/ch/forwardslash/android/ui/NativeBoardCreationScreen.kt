/*
 * Renders a Compose screen that confirms the signed-in user's workspace membership, reads a paged
 * tenant Board index, lets the user stage and confirm one Board creation request, and offers an
 * explicit release of local tracking for a retained request. Lifecycle events drive load(), which
 * checks the profile, pages the index through readSource and applies the result to the shared
 * NativeBoardCreationState. stage() builds a command that the review dialog hands to write(),
 * which checks membership and reads the index again before one postNativeBoard. Every asynchronous
 * step re-checks the generation and access stamps taken at launch, and the busy and loading flags
 * keep reads and writes from overlapping.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.CrmModuleItem
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativeBoardCreateCommand
import ch.forwardslash.android.data.NativeBoardCreateEvidence
import ch.forwardslash.android.data.NativeBoardCreateReceipt
import ch.forwardslash.android.data.NativeBoardCreatePresentation
import ch.forwardslash.android.data.NativeBoardCreateRenderGate
import ch.forwardslash.android.data.NativeBoardCreateReview
import ch.forwardslash.android.data.NativeBoardCreateSource
import ch.forwardslash.android.data.NativeBoardIndexRow
import ch.forwardslash.android.data.appendNativeBoardIndex
import ch.forwardslash.android.data.captureNativeBoardCreate
import ch.forwardslash.android.data.currentNativeBoardCreateReview
import ch.forwardslash.android.data.currentNativeMeetingNotesResponse
import ch.forwardslash.android.data.dispatchNativeBoardCreateRead
import ch.forwardslash.android.data.matchesNativeBoardCreateSource
import ch.forwardslash.android.data.nativeBoardCreatedCandidate
import ch.forwardslash.android.data.parseNativeBoardCreateReceipt
import ch.forwardslash.android.data.parseNativeBoardIndex
import ch.forwardslash.android.data.parseNativeBoardTaskSnapshot
import ch.forwardslash.android.data.readNativeContactChannels
import ch.forwardslash.android.data.reloadNativeBoardCreation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun NativeBoardCreationScreen(
    api: ForwardslashApi,
    workspaceId: String,
    state: NativeBoardCreationState,
    onSessionExpired: () -> Unit,
    onBack: () -> Unit,
    onOpenBoard: (CrmModuleItem) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Coroutines launched from load and write run in this composition-bound scope, so they are
    // cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    val lifecycle = LocalLifecycleOwner.current
    // Set false in onDispose, which makes stillCurrent and renderCurrent fail for any coroutine or
    // click handler that outlives the composition.
    val mounted = remember { mutableStateOf(true) }
    // Holds a load request that arrived while a read was already running; it is consumed in load's
    // finally block or by the effect keyed on the busy and loading flags.
    val queued = remember { mutableStateOf(false) }
    // Holds the staged command awaiting confirmation; release holds the review and evidence pair
    // shown in the release dialog, and both are cleared whenever generation, access or visibility
    // changes.
    val review = remember { mutableStateOf<NativeBoardCreateReview?>(null) }
    val release = remember { mutableStateOf<Pair<NativeBoardCreateReview, NativeBoardCreateEvidence>?>(null) }
    // The gate is remembered once, while screen is recaptured on every recomposition from the
    // current generation and access, and renderCurrent later passes it back with the live values.
    val rendered = remember { NativeBoardCreateRenderGate() }
    val screen = rendered.capture(state.generation, state.access)

    // Takes the generation and access captured when the work began and compares them with the live
    // values, so a read started at generation 5 is rejected once ON_STOP has raised generation to
    // 6.
    fun stillCurrent(stamp: Long, access: Long) =
        mounted.value && currentNativeMeetingNotesResponse(state.visible, state.generation, stamp, state.access, access)

    fun renderCurrent() = rendered.current(
        screen,
        mounted.value,
        state.visible,
        state.generation,
        state.access,
    )

    // On 401 it reports the expired session first but still lets state.membership decide; callers
    // treat a null result as unconfirmed membership.
    fun membership(response: ApiResponse, actor: String? = null): String? {
        if (response.status == 401) onSessionExpired()
        return state.membership(response, workspaceId, actor)
    }

    // Pages through the tenant Board index; with a receipt it also reads the exact acknowledged candidate detail.
    suspend fun readSource(
        actor: String,
        receipt: NativeBoardCreateReceipt?,
        atStart: Long,
        atAccess: Long,
    ): NativeBoardCreateSource? {
        var collected = emptyList<NativeBoardIndexRow>()
        var token: String? = null
        // The cap is checked only after a page is appended, so a read can exceed it by up to one
        // page; with 150-row pages a plain read stops at 300 rows, after the second page.
        val maximum = if (receipt == null) 200 else 1000
        while (true) {
            val response = withContext(Dispatchers.IO) {
                // The first request sends a null token; a null result from the dispatcher ends the
                // read without touching state.
                dispatchNativeBoardCreateRead({ stillCurrent(atStart, atAccess) }) { api.getNativeBoards(true, token) }
            } ?: return null
            if (!stillCurrent(atStart, atAccess)) return null
            if (response.status == 401) onSessionExpired()
            state.sourceResponse(response)
            // Checked again because sourceResponse mutates shared state, and the loop must stop
            // before parsing if that change ended the current session.
            if (!stillCurrent(atStart, atAccess)) return null
            // Parsing takes the token that requested this page, and a null page means the response
            // was unreadable, so the server message or a fallback becomes the error.
            val page = parseNativeBoardIndex(response, workspaceId, token) ?: run {
                state.error = response.message ?: "The actual tenant Board index could not be read."
                return null
            }
            // A null result means this page could not be joined to the rows collected so far, and
            // the read aborts rather than show a mixed list.
            val next = appendNativeBoardIndex(collected, page)
            if (next == null) {
                state.error = "The paged Board index changed or repeated identities. Start a new read."
                return null
            }
            token = page.next
            // Built after every page, so any return carries all rows read so far and the token for
            // the rest; a null token means the end was reached, as the summary text shows.
            val source = NativeBoardCreateSource(workspaceId, actor, next, token)
            val captured = state.original
            // A candidate is looked for only during a receipt-driven read while an original
            // request is retained; a plain read never fetches detail.
            val recoverable = if (receipt != null && captured != null) {
                nativeBoardCreatedCandidate(captured, receipt, source)
            } else {
                null
            }
            // As soon as a page yields the candidate its detail is fetched and the read ends, even
            // if more pages remain.
            if (recoverable != null) {
                val detail = withContext(Dispatchers.IO) {
                    dispatchNativeBoardCreateRead({ stillCurrent(atStart, atAccess) }) {
                        api.getNativeTaskBoard(recoverable.board.id)
                    }
                } ?: return null
                if (!stillCurrent(atStart, atAccess)) return null
                if (detail.status == 401) onSessionExpired()
                // 401 and 403 both clear access and abort the read; 401 has already reported the
                // expired session just above.
                if (detail.status == 401 || detail.status == 403) {
                    state.clearAccess()
                    return null
                }
                val snapshot = parseNativeBoardTaskSnapshot(detail, workspaceId, actor, recoverable.board.id, 1) ?: run {
                    state.error = detail.message ?: "The exact acknowledged Board detail could not be read."
                    return null
                }
                // Only this path attaches detail; every other return leaves the source as it was
                // constructed from the index.
                return source.copy(detail = snapshot)
            }
            // Stops at the end of the index or once the cap is reached; otherwise the rows carry
            // forward and the loop requests the next token.
            if (token == null || next.size >= maximum) return source
            collected = next
        }
    }

    fun load() {
        // A hidden, unmounted or writing screen never starts a read, and a second request during a
        // read is queued instead of running in parallel.
        if (!mounted.value || !state.visible || state.busy) return
        if (state.loading) {
            queued.value = true
            return
        }
        // The stamps are taken before beginRead, whose capture carries the need and receipt that
        // choose a recovery read.
        val atStart = state.generation
        val atAccess = state.access
        val capture = state.beginRead()
        // The retained original is snapshotted here so its actor and evidence refer to the request
        // as it stood when the read began.
        val captured = state.original
        state.loading = true
        // Clearing fresh and both dialogs disables staging, confirming and releasing until this
        // read completes.
        state.fresh = false
        state.error = null
        review.value = null
        release.value = null
        scope.launch {
            try {
                val profile = withContext(Dispatchers.IO) {
                    dispatchNativeBoardCreateRead({ stillCurrent(atStart, atAccess) }) { api.currentUser() }
                } ?: return@launch
                if (!stillCurrent(atStart, atAccess)) return@launch
                // When a request is retained its actor is passed, so the read confirms membership
                // for that same user.
                val activeActor = membership(profile, captured?.actorId)
                if (activeActor == null) {
                    state.error = profile.message ?: "Actual active membership in the original workspace could not be confirmed."
                    return@launch
                }
                if (!stillCurrent(atStart, atAccess)) return@launch
                // A receipt in capture.need switches readSource to its 1000-row recovery mode;
                // without one it performs a plain 200-row read.
                val source = readSource(activeActor, capture.need?.receipt, atStart, atAccess) ?: return@launch
                if (!stillCurrent(atStart, atAccess)) return@launch
                state.applySource(source)
                // Evidence is recorded only while an original exists and something is pending or
                // required; a completeRead that fails keeps the barrier and explains why.
                if (captured != null && (state.pending != null || state.requiredRead != null)) {
                    state.recordEvidence(captured, source, capture)
                    if (capture.need != null && !state.completeRead(capture, source)) {
                        state.error = "The acknowledged public ID and creation have not resolved to the exact current tenant Board and detail. The affected-read barrier remains."
                    }
                }
                // A completion that is no longer current leaves fresh false, so actions stay
                // disabled until another read succeeds.
                if (stillCurrent(atStart, atAccess)) state.fresh = true
            } finally {
                // Runs on every exit, including early returns and cancellation;
                // reloadNativeBoardCreation weighs the queued flag, current flags and both stamp
                // pairs, and the recursive load re-applies its own guards.
                state.loading = false
                if (reloadNativeBoardCreation(
                        queued.value,
                        state.busy,
                        mounted.value,
                        state.visible,
                        state.generation,
                        atStart,
                        state.access,
                        atAccess,
                    )
                ) {
                    queued.value = false
                    load()
                }
            }
        }
    }

    // Staging needs a current frame, confirmed authorization and write permission, a fresh read,
    // no running read or write, and no held intent.
    fun canStage() =
        renderCurrent() &&
            state.authorized &&
            state.writeAllowed &&
            state.fresh &&
            !state.loading &&
            !state.busy &&
            !state.holdsIntent

    fun stage() {
        if (!canStage()) return
        // requireNotNull and the capture call can both throw; runCatching turns either into error
        // text, and the review is stamped with generation and access so later dialog clicks can be
        // checked.
        runCatching {
            captureNativeBoardCreate(workspaceId, requireNotNull(state.actorId), state.title, state.privacy, state.permission).also(
                state::stage,
            )
        }.onSuccess { review.value = NativeBoardCreateReview(it, state.generation, state.access) }
            .onFailure { state.error = it.message ?: "Review the Board title and public-link settings." }
    }

    fun write(command: NativeBoardCreateCommand) {
        // Repeats the staging gates and also requires the confirmed command to equal the current
        // draft, so a review built from older input does nothing.
        if (!renderCurrent() || !state.authorized || !state.writeAllowed || !state.fresh || state.loading || state.busy || state.blocked || state.draft != command) return
        val atStart = state.generation
        val atAccess = state.access
        // Setting busy before launch blocks load, stage and any second confirmation for the whole
        // write.
        state.busy = true
        state.fresh = false
        state.error = null
        state.notice = null
        review.value = null
        release.value = null
        scope.launch {
            try {
                val profile = withContext(Dispatchers.IO) {
                    dispatchNativeBoardCreateRead({ stillCurrent(atStart, atAccess) }) { api.currentUser() }
                } ?: return@launch
                if (!stillCurrent(atStart, atAccess)) return@launch
                // The profile must confirm exactly the command's actor; any other actor, or none,
                // stops the attempt before anything is sent.
                if (membership(profile, command.actorId) != command.actorId) {
                    state.error = profile.message ?: "Original active membership could not be confirmed. This attempt was not sent."
                    return@launch
                }
                if (!stillCurrent(atStart, atAccess)) return@launch
                // Checked after the profile response has passed through state.membership, which
                // happens just before this check.
                if (!state.writeAllowed) {
                    state.error = "Board write access could not be confirmed. Read the actual original workspace and Board before another change. Original requests remain retained."
                    return@launch
                }
                // A fresh plain read just before sending; if the command no longer matches it, the
                // attempt ends without an error message.
                val source = readSource(command.actorId, null, atStart, atAccess) ?: return@launch
                if (!stillCurrent(atStart, atAccess) || !matchesNativeBoardCreateSource(command, source)) {
                    return@launch
                }
                state.applySource(source)
                // The command is captured as the retained original before posting, so it stays
                // tracked even if the response never arrives.
                state.capture(command)
                val response = withContext(Dispatchers.IO) {
                    // The last currency check runs just before the post, which this path sends
                    // once per confirmation and never repeats.
                    if (stillCurrent(atStart, atAccess)) api.executeNativeBoardCreate(command) else null
                } ?: return@launch
                if (!stillCurrent(atStart, atAccess)) return@launch
                if (response.status == 401) onSessionExpired()
                state.sourceResponse(response)
                val receipt = parseNativeBoardCreateReceipt(response, command)
                // Acknowledgement needs both a parsed receipt and state.acknowledge accepting it;
                // anything else is reported as unconfirmed.
                if (receipt != null && state.acknowledge(command, receipt)) {
                    state.notice = "Creation was acknowledged with a public ID only. Read the actual tenant index and exact Board detail before opening it or making another Board/task change."
                } else {
                    state.error =
                        response.message
                            ?: "The original creation is unconfirmed. It will not be resent; review actual tenant Boards for explicit local tracking release."
                }
            } finally {
                // busy is cleared on every exit, but fresh stays false, so another read must
                // finish before a new stage.
                state.busy = false
            }
        }
    }

    // A dialog click counts only if its review is still the held one with matching stamps, the
    // draft is unchanged, nothing is blocked or running, and the read is fresh with write
    // permission.
    fun reviewStillCurrent(current: NativeBoardCreateReview): Boolean =
        currentNativeBoardCreateReview(
            current,
            review.value,
            mounted.value,
            state.visible,
            state.generation,
            state.access,
        ) &&
            state.draft == current.command &&
            !state.blocked &&
            !state.busy &&
            !state.loading &&
            state.fresh &&
            state.writeAllowed

    // The release pair must still be held with matching stamps, its evidence must equal
    // state.evidence and be accepted by state.accepts, and no read or write may be running.
    fun releaseStillCurrent(current: NativeBoardCreateReview, evidence: NativeBoardCreateEvidence): Boolean {
        val pair = release.value
        return currentNativeBoardCreateReview(current, pair?.first, mounted.value, state.visible, state.generation, state.access) &&
            pair?.second == evidence &&
            state.evidence == evidence &&
            state.accepts(evidence.read) &&
            state.fresh &&
            !state.loading &&
            !state.busy
    }

    // Any change of key disposes the old observer and reruns this block, and bumping generation
    // makes work started under the previous keys stale.
    DisposableEffect(api, workspaceId, state, lifecycle) {
        mounted.value = true
        state.generation += 1
        state.visible = lifecycle.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
        state.fresh = false
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> {
                    state.generation += 1
                    state.visible = true
                    state.fresh = false
                    load()
                }
                // Stopping bumps generation so running reads drop their results and closes both
                // dialogs, but does not start a read.
                Lifecycle.Event.ON_STOP -> {
                    state.generation += 1
                    state.visible = false
                    state.fresh = false
                    review.value = null
                    release.value = null
                }
                else -> Unit
            }
        }
        // When the lifecycle is already started, adding the observer delivers ON_START at once, so
        // the load() below finds a read running and only queues another.
        lifecycle.lifecycle.addObserver(observer)
        load()
        onDispose {
            lifecycle.lifecycle.removeObserver(observer)
            mounted.value = false
            review.value = null
            release.value = null
        }
    }
    // A new generation, access token or visibility invalidates any open review.
    LaunchedEffect(state.generation, state.access, state.visible) {
        review.value = null
        release.value = null
    }
    // Reruns whenever visibility, the busy or loading flags or the required read change;
    // readNativeContactChannels decides from these flags, the queue and any error whether to drain
    // the queue.
    LaunchedEffect(state.visible, state.busy, state.loading, state.requiredRead) {
        if (mounted.value && readNativeContactChannels(state.visible, state.busy, state.loading, queued.value, state.fresh, state.error != null)) {
            queued.value = false
            load()
        }
    }

    LazyColumn(
        modifier = modifier.fillMaxSize().padding(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item {
            // Leaving is blocked while a write runs or an intent is held.
            TextButton(onClick = { if (renderCurrent() && !state.busy && !state.holdsIntent) onBack() }) { Text("Back") }
            Text("Board")
        }
        item {
            when {
                // The first matching case wins: the authorization message hides the loading text,
                // which hides the required-read notice.
                !state.authorized -> Text("Board/task access is inconclusive. Return and sign in again before relying on action visibility.")
                state.loading -> Text("Reading actual tenant Boards")
                state.requiredRead != null -> Text("Affected original read required")
            }
            TextButton(
                onClick = { load() },
                enabled = renderCurrent() && state.authorized && !state.loading && !state.busy,
            ) { Text("Start new paged read") }
        }
        // Shown whenever state.other is set, above the rows it refers to.
        if (state.other) item { Text("Another session changed these Boards. Start a new read before relying on them.") }
        if (state.authorized && !state.writeAllowed) {
            item {
                Text("Board creation suppressed")
                Text("The active role could not be confirmed as permitted to create a Board; the request is not sent.")
            }
        }
        state.error?.let { item { Text(it) } }
        // A notice is shown only while authorized; an error is shown either way.
        state.notice?.takeIf { state.authorized }?.let { item { Text(it) } }
        if (state.original != null) {
            item {
                Text("The original request remains unresent until reads prove its result. Release only removes local review tracking; it does not cancel, undo, resend, infer success, or prove failure/absence. A new request later is separate.")
            }
        }
        state.visibleOriginal?.let { captured ->
            item {
                Text("Current original creation")
                Text("Signed-in user ${captured.actorId}")
                Text(captured.payload)
                TextButton(
                    onClick = {
                        val proof = state.evidence
                        if (renderCurrent() && proof != null && !state.busy && !state.loading) {
                            review.value = null
                            release.value = NativeBoardCreateReview(captured, state.generation, state.access) to proof
                        }
                    },
                    enabled = renderCurrent() && state.evidence != null && !state.busy && !state.loading,
                ) { Text("Explicitly release local tracking") }
            }
        }
        if (state.authorized) {
            item {
                Text("Create independent Board")
                OutlinedTextField(
                    value = state.title,
                    onValueChange = {
                        state.title = it
                        if (state.fresh && !state.blocked) state.error = null
                        state.notice = null
                    },
                    modifier = Modifier.padding(top = 8.dp),
                    label = { Text("New Board title") },
                )
                Text("Public link")
                OutlinedTextField(
                    value = state.privacy,
                    onValueChange = {
                        state.privacy = it
                        if (state.fresh && !state.blocked) state.error = null
                        state.notice = null
                    },
                    label = { Text("internal, link_unlisted, or public") },
                )
                Text("Link permission")
                OutlinedTextField(
                    value = state.permission,
                    onValueChange = {
                        state.permission = it
                        if (state.fresh && !state.blocked) state.error = null
                        state.notice = null
                    },
                    label = { Text("view, edit, or manage") },
                )
                TextButton(
                    onClick = { stage() },
                    enabled = canStage(),
                ) { Text("Review Board creation") }
            }
        }
        state.source?.takeIf { state.authorized }?.let { source ->
            item {
                Text("Actual index read ${source.rows.size} tenant Boards" + if (source.next == null) "; end reached." else "; partial scan, more exist.")
            }
            items(source.rows.size, key = { source.rows[it].board.id }) { LazyBoardRow(source.rows, source, rendered, screen, state, onOpenBoard, mounted)(this, it) }
        }
        item { Text("You can stage a second request, but it is separate from the retained original") }
    }
    // Each button re-runs reviewStillCurrent, so a dialog left over from an older generation,
    // access or draft ignores clicks.
    review.value?.takeIf { state.authorized }?.let { current ->
        AlertDialog(
            onDismissRequest = { if (reviewStillCurrent(current)) review.value = null },
            confirmButton = { TextButton(onClick = { if (reviewStillCurrent(current)) write(current.command) }) { Text("Create original Board once") } },
            dismissButton = { TextButton(onClick = { if (reviewStillCurrent(current)) review.value = null }) { Text("Cancel review without creating") } },
            title = { Text("Board creation") },
            text = { Column {
                Text(current.command.payload)
                Text("A public Board grants link access according to these settings. This is one unkeyed request. If its outcome becomes uncertain, it will not be resent.")
            } },
        )
    }
    release.value?.takeIf { state.authorized }?.let { (current, proof) ->
        val original = current.command
        val orderedRead = proof.source
        // Only rows owned by the original actor are listed as possible results of that request.
        val owned = orderedRead.rows.filter { it.ownerId == original.actorId }
        AlertDialog(
            onDismissRequest = { if (releaseStillCurrent(current, proof)) release.value = null },
            confirmButton = {
                TextButton(onClick = {
                    if (releaseStillCurrent(current, proof)) {
                        // Tracking is cleared before the dialog closes, and a new read then starts
                        // from the cleared state.
                        state.release(proof)
                        release.value = null
                        load()
                    }
                }) { Text("Release") }
            },
            dismissButton = { TextButton(onClick = { if (releaseStillCurrent(current, proof)) release.value = null }) { Text("Keep tracking") } },
            title = { Text("Explicit local tracking release") },
            text = { Column {
                Text("Original actor ${original.actorId}: ${original.payload}")
                Text("Actual index read ${orderedRead.rows.size} tenant Boards" + if (orderedRead.next == null) "; end reached." else "; partial scan, more exist.")
                Text(owned.joinToString("\n") { row -> "${row.board.id} · ${row.board.title.ifEmpty { "Untitled" }} · public ${row.publicId} · created ${row.board.createdAt}" }.ifEmpty { "No actor-owned candidate in this bounded read. This does not prove failure or absence." })
                // A null detail means no candidate was resolved, while a detail whose board is
                // null prints not found.
                Text(orderedRead.detail?.let { detail -> "Actual exact candidate detail: ${detail.boardId}; ${detail.board?.let { board -> "created ${board.createdAt}, updated ${board.updatedAt}" } ?: "not found"}" } ?: "No exact acknowledged internal detail was resolved in this read.")
                Text("This only releases local tracking. The original request may still finish. Nothing is resent, cancelled or inferred successful; creating again may duplicate it. A separately begun original workspace/index read is required before another write.")
            } },
        )
    }
}

// The creation screen's render check, shared with its parts (OpenBoardAction).
internal fun rendered(
    gate: NativeBoardCreateRenderGate, render: NativeBoardCreatePresentation,
    state: NativeBoardCreationState, mounted: MutableState<Boolean>,
) = gate.current(render, mounted.value, state.visible, state.generation, state.access)
