/*
 * Drives a Compose screen that reads a Board and, when the actor can manage it, its email share
 * register. From there it stages, confirms and posts create or revoke share commands, and it can
 * recover or release a held original request. Shared status lives in NativeBoardSharesState, while
 * remembered local state holds the form, a queued-reload flag and the two dialogs. Every read and
 * write captures state.generation and state.access before suspending and calls current() after
 * each await, so results from superseded work are dropped. Writing follows load (sets fresh), then
 * stage (opens the review), then confirm (write); a write that passes its guard leaves fresh
 * false, so a new read must finish before the next stage.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.NativeBoardSharePresentation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativeBoardShareCommand
import ch.forwardslash.android.data.NativeBoardShareEvidence
import ch.forwardslash.android.data.NativeBoardShareRenderGate
import ch.forwardslash.android.data.NativeBoardShareReview
import ch.forwardslash.android.data.NativeBoardShareSnapshot
import ch.forwardslash.android.data.currentNativeBoardShareReview
import ch.forwardslash.android.data.currentNativeMeetingNotesResponse
import ch.forwardslash.android.data.nativeBoardShareAuthority
import ch.forwardslash.android.data.NativeBoardShare
import ch.forwardslash.android.data.captureNativeBoardShare
import ch.forwardslash.android.data.captureNativeBoardShareRevoke
import ch.forwardslash.android.data.nativeBoardShareReceiptMessage
import ch.forwardslash.android.data.parseNativeBoardShareReceipt
import ch.forwardslash.android.data.parseNativeBoardShares
import ch.forwardslash.android.data.parseNativeBoardTaskSnapshot
import ch.forwardslash.android.data.readNativeContactChannels
import ch.forwardslash.android.data.sameNativeBoardShareSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * state is mutated both during composition callbacks and from launched coroutines;
 * onSessionExpired is called on every 401 response, but the flow still goes on with that response.
 */
@Composable
internal fun NativeBoardSharesScreen(
    api: ForwardslashApi,
    workspaceId: String,
    boardId: String,
    state: NativeBoardSharesState,
    onSessionExpired: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val scope = rememberCoroutineScope()
    val owner = LocalLifecycleOwner.current
    // mounted is cleared only in onDispose; both current() and the render gate read it, so results
    // arriving after disposal are not applied.
    val mounted = remember { mutableStateOf(true) }
    // queued records a load() requested while another read was running; that read's finally block,
    // or the effect keyed on queued, starts one more read.
    val queued = remember { mutableStateOf(false) }
    val email = remember { mutableStateOf("") }
    // Form defaults are permission "r" and ttl "30"; the access effect restores them when
    // authorization is lost.
    val permission = remember { mutableStateOf("r") }
    val ttl = remember { mutableStateOf("30") }
    // confirmation holds the review for a pending create, revoke or recovery, while release pairs
    // a review of the original with the evidence shown. Both are cleared on every read, write,
    // stop, dispose and generation or access change.
    val confirmation = remember { mutableStateOf<NativeBoardShareReview?>(null) }
    val release = remember { mutableStateOf<Pair<NativeBoardShareReview, NativeBoardShareEvidence>?>(null) }
    val gate = remember { NativeBoardShareRenderGate() }
    // presentation is captured on each recomposition; rendered() asks the gate whether that
    // captured view still matches mounted, visible and the live counters, so clicks landing after
    // a change do nothing.
    val presentation = gate.capture(state.generation, state.access)
    fun rendered(): Boolean = gate.current(
        presentation,
        mounted.value,
        state.visible,
        state.generation,
        state.access,
    )
    // idle gates staging and form edits: the view must be rendered and authorized, writing
    // allowed, the last read fresh, and no read, write or held intent in progress.
    fun idle(): Boolean =
        rendered() && state.authorized && state.writeAllowed && state.fresh && !state.loading && !state.busy &&
            !state.holdsIntent
    // Combines mounted with currentNativeMeetingNotesResponse, which is given the live visibility
    // plus both the live and the captured generation and access.
    fun current(generation: Long, access: Long): Boolean =
        mounted.value && currentNativeMeetingNotesResponse(state.visible, state.generation, generation, state.access, access)
    // A 401 reports the expired session, but state.membership still decides the result; null means
    // no actor was confirmed.
    fun member(response: ApiResponse, actorId: String? = null): String? {
        if (response.status == 401) onSessionExpired()
        return state.membership(response, workspaceId, actorId)
    }
    // Reads one Board and, only when the parsed Board reports canManage, its share register, then
    // applies the combined snapshot to state before returning it. current() is checked after each
    // IO call and again after state.source records the response, so a stale read returns null
    // without applying anything. A parse failure sets an error and returns null, which callers
    // treat as a stopped read.
    suspend fun snapshot(id: String, actorId: String, generation: Long, access: Long): NativeBoardShareSnapshot? {
        val response = withContext(Dispatchers.IO) { api.getNativeTaskBoard(id) }
        if (!current(generation, access)) return null
        if (response.status == 401) onSessionExpired()
        state.source(response, id)
        if (!current(generation, access)) return null
        val parsed = parseNativeBoardTaskSnapshot(
            response,
            workspaceId,
            actorId,
            id,
            1,
        ) ?: run {
            state.error = response.message ?: "The actual complete Board could not be read."
            return null
        }
        // Without owner access the snapshot carries shares null, which the release dialog reports
        // as unavailable owner rows.
        if (parsed.board?.canManage != true) {
            return NativeBoardShareSnapshot(parsed, shares = null).also(state::applySnapshot)
        }
        val registerResponse = withContext(Dispatchers.IO) { api.getNativeBoardShares(id) }
        if (!current(generation, access)) return null
        if (registerResponse.status == 401) onSessionExpired()
        state.source(registerResponse, id)
        if (!current(generation, access)) return null
        val register = parseNativeBoardShares(registerResponse) ?: run {
            state.error = registerResponse.message ?: "The actual owner share register could not be read."
            return null
        }
        return NativeBoardShareSnapshot(parsed, register).also(state::applySnapshot)
    }
    // Starts one read unless the screen is hidden or a write is busy; a call during a running read
    // only sets queued. The read confirms membership, reads the held original's source Board (or
    // the shown Board when none is held), records evidence against that original, and also reads
    // the shown Board when it differs.
    fun load() {
        if (!state.visible || state.busy) return
        if (state.loading) {
            queued.value = true
            return
        }
        val generation = state.generation
        val access = state.access
        // started identifies this read to recordEvidence and completeRead; original is taken
        // before suspending, so the comparison uses the request that was held when the read began.
        val started = state.beginRead()
        val original = state.original
        state.loading = true
        state.fresh = false
        state.error = null
        confirmation.value = null
        release.value = null
        scope.launch {
            try {
                val profileResponse = withContext(Dispatchers.IO) { api.currentUser() }
                if (!current(generation, access)) return@launch
                // A held original's actorId is passed to membership; a null result stops the read
                // with fresh still false.
                val actorId = member(profileResponse, original?.source?.source?.actorId) ?: run {
                    state.error = profileResponse.message ?: "The original active workspace membership could not be confirmed."
                    return@launch
                }
                val sourceBoardId = original?.source?.source?.boardId ?: boardId
                val actual = snapshot(sourceBoardId, actorId, generation, access) ?: return@launch
                if (!current(generation, access)) return@launch
                if (original != null) {
                    state.recordEvidence(original, actual, started)
                    // completeRead decides whether this read satisfies the required read; if it
                    // does not and a receipt is still required, the acknowledgement stays held and
                    // the error explains why.
                    if (state.completeRead(started, actual)) {
                        state.notice = "The separately begun original Board/share read completed. No email inbox delivery was inferred."
                    } else if (state.requiredRead?.receipt != null) {
                        state.error = "The acknowledgement remains held because its actual original owner, Board creation or share state could not be verified. Review current source before releasing local tracking."
                    }
                }
                // The original request may target another Board; the shown Board is read as well.
                if (sourceBoardId != boardId) {
                    snapshot(boardId, actorId, generation, access) ?: return@launch
                }
                // fresh becomes true only when every step finished under the same generation and
                // access.
                if (current(generation, access)) state.fresh = true
            } finally {
                state.loading = false
                if (current(generation, access) && queued.value && !state.busy) {
                    queued.value = false
                    load()
                }
            }
        }
    }
    // state.stage records the draft, and the review captures generation and access so
    // currentNativeBoardShareReview can reject it later.
    fun stage(command: NativeBoardShareCommand) {
        if (!idle()) return
        state.stage(command)
        confirmation.value = NativeBoardShareReview(
            command,
            state.generation,
            state.access,
        )
    }
    // Sends either a staged command (recovering false; it must equal state.draft and not be
    // blocked) or the held request (recovering true; it must equal state.pending). Before posting,
    // it re-confirms the actor, re-reads the command's source Board, checks owner authority and,
    // for a new request, checks that the source is unchanged. busy is held for the whole
    // coroutine.
    fun write(command: NativeBoardShareCommand, recovering: Boolean) {
        val exact = if (recovering) state.pending == command else !state.blocked && state.draft == command
        if (!rendered() || !state.writeAllowed || !state.fresh || state.loading || state.busy || state.other || !exact) return
        val generation = state.generation
        val access = state.access
        state.busy = true
        state.fresh = false
        state.error = null
        state.notice = null
        confirmation.value = null
        release.value = null
        scope.launch {
            try {
                val profileResponse = withContext(Dispatchers.IO) { api.currentUser() }
                if (!current(generation, access)) return@launch
                val actorId = command.source.source.actorId
                // Membership must resolve to exactly the actor who built the command, and writing
                // must still be allowed.
                if (member(profileResponse, actorId) != actorId || !state.writeAllowed) {
                    state.error = "Board write access could not be confirmed. Read the actual original workspace and Board before another change. Original requests remain retained."
                    return@launch
                }
                val actual = snapshot(
                    command.source.source.boardId,
                    actorId,
                    generation,
                    access,
                ) ?: return@launch
                if (!current(generation, access)) return@launch
                if (!nativeBoardShareAuthority(command, actual)) {
                    state.error = "The original Board creation or owner authority is unavailable. An administrator cannot substitute for the owner; the original request remains retained."
                    return@launch
                }
                // Recovery skips the unchanged-source check because it resends the retained
                // request as is; a new request is refused if the Board or register moved since it
                // was staged.
                if (!recovering && !sameNativeBoardShareSource(command, actual)) {
                    state.error = "The original complete Board or share register changed. This new request was not sent; discard the unsent capture and review a fresh source."
                    return@launch
                }
                // capture is recorded before the post is attempted, and only after every check
                // above has passed.
                state.capture(command, recovering)
                // current() is checked again on the IO thread just before posting; a null result
                // means nothing was sent, and the coroutine ends without setting an error.
                val response = withContext(Dispatchers.IO) {
                    if (current(generation, access)) api.executeNativeBoardShare(command) else null
                } ?: return@launch
                if (!current(generation, access)) return@launch
                if (response.status == 401) onSessionExpired()
                // Both 401 and 403 clear access, after the session callback has run for 401.
                if (response.status in setOf(401, 403)) state.clearAccess()
                val receipt = parseNativeBoardShareReceipt(response, command)
                // Success needs a parsed receipt that state.acknowledge accepts; anything else is
                // reported as uncertain and the request stays held. The email field is cleared
                // only after an acknowledged create.
                if (receipt != null && state.acknowledge(command, receipt)) {
                    state.notice = nativeBoardShareReceiptMessage(receipt)
                    if (command.action == "create") email.value = ""
                } else {
                    state.error = response.message
                        ?: "The email-share outcome is uncertain. The exact original request and key are held; recover only that unchanged request or review actual source."
                }
            } finally {
                state.busy = false
            }
        }
    }
    // Re-keyed on a new api, boardId, owner or state. Bumping generation invalidates work begun
    // under the previous key, and visibility is taken from the lifecycle at that moment.
    DisposableEffect(api, boardId, owner, state) {
        mounted.value = true
        state.generation += 1L
        state.visible = owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
        state.fresh = false
        // ON_START and ON_STOP each bump generation and reset fresh, so reads begun before a stop
        // never apply; only ON_START starts a new read.
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> {
                    state.generation += 1L
                    state.visible = true
                    state.fresh = false
                    load()
                }
                Lifecycle.Event.ON_STOP -> {
                    state.generation += 1L
                    state.visible = false
                    state.fresh = false
                    confirmation.value = null
                    release.value = null
                }
                else -> Unit
            }
        }
        owner.lifecycle.addObserver(observer)
        load()
        // Generation is not bumped here; clearing mounted is what makes current() and rendered()
        // false for late results.
        onDispose {
            owner.lifecycle.removeObserver(observer)
            mounted.value = false
            state.visible = false
            state.fresh = false
            confirmation.value = null
            release.value = null
        }
    }
    // Any generation or access change closes both dialogs; losing authorization also resets the
    // form to its defaults.
    LaunchedEffect(state.access, state.generation) {
        confirmation.value = null
        release.value = null
        if (!state.authorized) {
            email.value = ""
            ttl.value = "30"
            permission.value = "r"
        }
    }
    // Starts a load when readNativeContactChannels allows it for the current visible, busy,
    // loading, queued, fresh and error values; requiredRead is a key, so a change to it
    // re-evaluates the condition.
    LaunchedEffect(state.visible, state.loading, state.busy, state.requiredRead, queued.value) {
        if (readNativeContactChannels(state.visible, state.busy, state.loading, queued.value, state.fresh, state.error != null)) {
            queued.value = false
            load()
        }
    }
    LazyColumn(
        modifier = modifier.fillMaxSize().padding(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item { IconButton(onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) } }
        item {
            // Manual read; the recover and release buttons below need the fresh state it produces.
            Button(
                enabled = rendered() && !state.loading && !state.busy,
                onClick = { if (rendered()) load() },
            ) { Text("Read actual Board") }
        }
        state.error?.let { item { Text(it, color = MaterialTheme.colorScheme.error) } }
        if (state.authorized) state.notice?.let { item { Text(it) } }
        if (state.authorized && !state.writeAllowed) item { Text("Board write access is not confirmed.") }
        if (state.other) item { Text("Another request is in progress.") }
        // A held original that state does not expose as visibleOriginal is only reported, with no
        // recover action.
        state.original?.takeIf { state.visibleOriginal == null }?.let { item { Text("The original request is not visible.") } }
        state.visibleOriginal?.let { original ->
            item {
                Text(original.payload ?: "Original ${original.action} request")
                Button(
                    enabled = rendered() && state.fresh && !state.loading && !state.busy,
                    onClick = {
                        if (rendered()) {
                            // The trailing true marks the review as recovering, so write compares
                            // it with state.pending instead of the draft.
                            confirmation.value = NativeBoardShareReview(original, state.generation, state.access, true)
                        }
                    },
                ) { Text("Recover original request") }
            }
        }
        state.evidence?.let { evidence ->
            item {
                Text("Evidence from the actual Board ${evidence.actual.source.boardId} is held.")
                Button(
                    enabled = rendered() && state.fresh && !state.loading && !state.busy,
                    onClick = {
                        state.original?.let {
                            // Release can only be staged while an original is held; the pair fixes
                            // the evidence that was shown.
                            release.value = NativeBoardShareReview(it, state.generation, state.access) to evidence
                        }
                    },
                ) { Text("Release reviewed tracking") }
                Text("Blind recreation without the unchanged original key is not offered.")
            }
        }
        // Only the shown boardId's snapshot is listed, even when the last read also fetched
        // another source Board.
        if (state.authorized) state.snapshots[boardId]?.let { snapshot ->
            item {
                val board = snapshot.source.board
                Text(board?.title ?: "Board ${snapshot.source.boardId}")
                board?.let { Text("Public ID ${it.publicId}, creation ${it.createdAt}") }
            }
            if (snapshot.owned) {
                item {
                    Column {
                        Text("Share access")
                        OutlinedTextField(
                            value = email.value,
                            onValueChange = { email.value = it },
                            singleLine = true,
                            label = { Text("Email") },
                            modifier = Modifier.fillMaxWidth(),
                        )
                        Row {
                            // Each choice is disabled once selected and ignored unless idle().
                            Button(enabled = permission.value != "r", onClick = { if (idle()) permission.value = "r" }) { Text("Read") }
                            Button(enabled = permission.value != "rw", onClick = { if (idle()) permission.value = "rw" }) { Text("Write") }
                            Button(enabled = ttl.value != "0", onClick = { if (idle()) ttl.value = "0" }) { Text("No expiry") }
                            Button(enabled = ttl.value != "30", onClick = { if (idle()) ttl.value = "30" }) { Text("30 days") }
                        }
                        // The email is trimmed and lower-cased before staging;
                        // nativeBoardShareCommand may still return null, and then nothing is
                        // staged.
                        val draft = email.value.trim().lowercase()
                        Button(
                            enabled = idle() && draft.contains('@'),
                            onClick = {
                                nativeBoardShareCommand(
                                    "create", null, draft, permission.value, ttl.value, snapshot,
                                )?.let(::stage)
                            },
                        ) { Text("Stage reviewed email share") }
                    }
                }
                // Rows are keyed by share id and the rendered presentation, so each revoke button
                // stays with its share and is composed again with each new presentation (a row
                // kept from an older one would hold a token the gate no longer accepts).
                items(snapshot.shares.orEmpty(), key = { it.id + "@" + presentation.instance }) { share ->
                    Text(share.email.orEmpty())
                    Text("${share.permission}")
                    Text("Expires: ${share.expiresAt ?: "Never"}")
                    Button(
                        enabled = idle(),
                        onClick = {
                            nativeBoardShareCommand(
                                "revoke", share, null, null, null, snapshot,
                            )?.let(::stage)
                        },
                    ) { Text("Stage reviewed revoke") }
                }
                // Null shares and an empty register both show No shares.
                if (snapshot.shares.isNullOrEmpty()) item { Text("No shares") }
            }
        }
        item { Text("Accepted sending does not confirm inbox delivery.") }
    }
    // Shown only while state.visibleOriginal is non-null. enabled repeats write()'s guard plus
    // currentNativeBoardShareReview, and write checks everything again on Confirm, so a stale
    // enabled value sends nothing.
    confirmation.value?.takeIf { state.visibleOriginal != null }?.let { review ->
        val enabled = currentNativeBoardShareReview(
            review,
            confirmation.value,
            mounted.value,
            state.visible,
            state.generation,
            state.access,
        ) && state.writeAllowed && state.fresh && !state.loading && !state.busy && !state.other &&
            if (review.recovering) state.pending == review.command else !state.blocked && state.draft == review.command
        AlertDialog(
            onDismissRequest = { if (rendered() && confirmation.value == review) confirmation.value = null },
            confirmButton = {
                TextButton(
                    onClick = { if (enabled && rendered()) write(review.command, review.recovering) },
                    enabled = enabled,
                ) { Text("Confirm") }
            },
            dismissButton = {
                TextButton({ if (rendered() && confirmation.value == review) confirmation.value = null }) { Text("Cancel") }
            },
            title = {
                Text(
                    when {
                        review.recovering -> "Recover original share request?"
                        review.command.action == "create" -> "Email this private Board link?"
                        else -> "Revoke this email share?"
                    },
                )
            },
            text = {
                Text(
                    (review.command.payload
                        ?: "Share ${review.command.target?.id}; recipient ${review.command.target?.email}") +
                        "\nThe exact request and key are retained. A prior request may already have applied. No capability token is displayed; accepted sending does not confirm inbox delivery.",
                )
            },
        )
    }
    // Shown only while authorized; enabled also requires that state still holds the same evidence
    // and original as the pair.
    if (state.authorized) release.value?.let { pair ->
        val (review, evidence) = pair
        val actual = evidence.actual
        val enabled = currentNativeBoardShareReview(
            review,
            release.value?.first,
            mounted.value,
            state.visible,
            state.generation,
            state.access,
        ) && state.evidence == evidence && state.original == review.command && state.fresh && !state.loading &&
            !state.busy
        AlertDialog(
            onDismissRequest = { if (rendered() && release.value == pair) release.value = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        if (enabled && rendered() && release.value == pair) {
                            // releaseReviewed runs first, then the dialog closes and load() starts
                            // the new read that the dialog says another write requires.
                            state.release(evidence)
                            release.value = null
                            load()
                        }
                    },
                    enabled = enabled,
                ) { Text("Release") }
            },
            dismissButton = {
                TextButton({ if (rendered() && release.value == pair) release.value = null }) { Text("Cancel") }
            },
            title = { Text("Release local share tracking?") },
            text = {
                Column {
                    val original = review.command.source.source
                    Text("Original Board ID ${original.boardId}, public ID ${original.board?.publicId}, creation ${original.board?.createdAt}.")
                    // A null board in the actual snapshot is shown as a 404 from the scoped read.
                    Text(
                        actual.source.board?.let {
                            "Actual Board ${it.title}, public ID ${it.publicId}, creation ${it.createdAt}; current owner access: ${it.canManage}."
                        } ?: "The actual scoped Board read returned 404.",
                    )
                    // Null shares means the register was not read for this actor, so no earlier
                    // rows are shown in its place.
                    Text(
                        actual.shares?.let { shares ->
                            "Complete current owner shares: ${shares.size}. " + shares.joinToString("; ") {
                                "${it.id}: ${it.email ?: "No email"}, ${it.permission}, expires ${it.expiresAt}, revoked ${it.revokedAt}"
                            }
                        } ?: "Owner share rows are unavailable; no private previous rows are projected.",
                    )
                    Text("Presence, absence, expiry or revocation cannot prove the earlier uncertain request's outcome. It may still finish. Releasing sends no cancellation or email, does not revoke or undo anything, and requires a separately begun original-source read before another write.")
                }
            },
        )
    }
}

// Captures a create or revoke command from the reviewed snapshot; a draft the capture rules refuse
// gives null, so nothing is staged.
private fun nativeBoardShareCommand(
    action: String, target: NativeBoardShare?, email: String?, permission: String?, ttl: String?,
    snapshot: NativeBoardShareSnapshot,
): NativeBoardShareCommand? = runCatching {
    if (action == "revoke") captureNativeBoardShareRevoke(snapshot, requireNotNull(target))
    else captureNativeBoardShare(snapshot, requireNotNull(email), requireNotNull(permission), requireNotNull(ttl).toInt())
}.getOrNull()

// The screen's render check, shared with its parts in the NativeBoard* files.
internal fun rendered(
    gate: NativeBoardShareRenderGate, render: NativeBoardSharePresentation,
    state: NativeBoardSharesState, mounted: MutableState<Boolean>,
) = gate.current(render, mounted.value, state.visible, state.generation, state.access)
