/*
 * Shows a prepared or held saved-list reorder for one workspace, sends it after checking
 * membership and definitions again, and lets the user release a held attempt whose result is
 * unknown. A prepared draft opens a review dialog. Its Confirm button calls
 * savedListOrderPanelWrite, which sets order.pending as a hold before any network call. It then reads the profile, re-reads definitions
 * for new attempts only, sends the order and either clears or keeps the hold. A held attempt goes
 * through readHold, which re-reads membership and the full list before the release dialog can
 * clear the hold. Every async step checks the captured visibility generation against parent, so
 * results that arrive after the panel was hidden or reset are dropped.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ViewTreeLifecycleOwner
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.SavedListOrderCommand
import ch.forwardslash.android.data.SavedListOrderReview
import ch.forwardslash.android.data.canConfirmSavedListOrder
import ch.forwardslash.android.data.canReleaseSavedListOrder
import ch.forwardslash.android.data.canStartSavedListOrder
import ch.forwardslash.android.data.isCurrentSavedListOrderResponse
import ch.forwardslash.android.data.parseSavedListOrderReceipt
import ch.forwardslash.android.data.retainTargetCommand
import ch.forwardslash.android.data.savedListOrderPlan
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * onRefresh is called only after a hold or draft was dropped or acknowledged. onSessionExpired is
 * signalled on a 401, but the flow still goes on and lets the membership read decide.
 */
@Composable
internal fun SavedListOrderPanel(
    api: ForwardslashApi,
    workspaceId: String,
    parent: SavedViewDefinitionState,
    onSessionExpired: () -> Unit,
    onRefresh: () -> Unit,
) {
    val order = parent.order
    val scope = rememberCoroutineScope()
    val lifecycleOwner = ViewTreeLifecycleOwner.get(LocalView.current)
    // These three states are keyed on api and order, so a new order object starts with no open
    // dialogs. review backs the confirm-move dialog, and reviewed holds the verified review that
    // the release dialog checks.
    val review = remember(api, order) { mutableStateOf<SavedListOrderReview?>(null) }
    val reviewed = remember(api, order) { mutableStateOf<SavedListOrderReview?>(null) }
    val confirmRelease = remember(api, order) { mutableStateOf(false) }
    // Dialog dismiss and cancel controls work only while no send (busy) or hold read (loading) is
    // running.
    val idle = !parent.busy && !parent.loading
    // If the view has no lifecycle owner, dialogs are hidden only on dispose; otherwise ON_STOP
    // and ON_DESTROY also close them.
    DisposableEffect(api, order, lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (
                event == Lifecycle.Event.ON_STOP ||
                event == Lifecycle.Event.ON_DESTROY
            ) hideSavedListOrderPanel(review, reviewed, confirmRelease)
        }
        lifecycleOwner?.lifecycle?.addObserver(observer)
        SavedListOrderObserverDisposable(lifecycleOwner, observer, review, reviewed, confirmRelease)
    }
    val pending = order.pending
    val draft = order.draft
    // A pending hold takes priority over a draft, so a draft is not shown while a hold exists.
    if (pending != null || draft != null) FsCard {
        SavedListOrderPanelContent(
            pending, draft, order, parent, workspaceId, review, reviewed, confirmRelease,
            scope, api, onSessionExpired, onRefresh, idle,
        )
    }
    val active = review.value
    if (active != null) {
        // The dialog cannot be dismissed while a send or read is running.
        AlertDialog(
            onDismissRequest = { if (idle) review.value = null },
            confirmButton = {
                SavedListOrderConfirmButton(
                    order, parent, workspaceId, review, reviewed, confirmRelease, scope, api,
                    onSessionExpired, onRefresh, active, idle,
                )()
            },
            dismissButton = { TextButton({ review.value = null }, enabled = idle) { FsText("Cancel") } },
            title = { Text("Confirm list move") },
            text = { Column(Modifier.heightIn(max = 340.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                active.command.ids.forEachIndexed { index, id ->
                    val old = active.command.baseline.first { it.id == id }
                    // Ranks are shown from 1; rows the user cannot manage are marked as fixed
                    // shared positions.
                    Text("${index + 1}. ${old.label} · ${old.id}${if (old.canManage) "" else " · shared read-only position"}")
                }
                Text("Actual membership and the complete original definitions will be read again before sending. Only changed manageable runs are submitted, using their original versions. Another editor can still change a shared row after this local check.")
            } },
        )
    }
    // The release dialog needs both the flag and a live hold, so it closes once pending is
    // cleared.
    if (confirmRelease.value && pending != null) {
        AlertDialog(
            onDismissRequest = { if (idle) confirmRelease.value = false },
            confirmButton = {
                TextButton({
                    // The release conditions are checked again at click time, the same as for
                    // enabling. Release clears hold, draft, fresh and reviewed, then reloads.
                    if (canReleaseSavedListOrder(
                            order.pending, reviewed.value, parent.rows, parent.fresh,
                            parent.actorId, !idle,
                            parent.visible, parent.visibilityGeneration
                        )
                    ) { order.pending = null; order.draft = null; parent.fresh = false; reviewed.value = null; confirmRelease.value = false; parent.notice = "Local list-order hold released. Its original outcome remains unconfirmed."; onRefresh() }
                }, enabled = canReleaseSavedListOrder(
                    order.pending, reviewed.value, parent.rows, parent.fresh,
                    parent.actorId, !idle,
                    parent.visible, parent.visibilityGeneration
                )) { FsText("Release local hold") }
            },
            dismissButton = { TextButton({ confirmRelease.value = false }, enabled = idle) { FsText("Keep hold") } },
            title = { Text("Release the list-order hold?") },
            text = { Column(Modifier.heightIn(max = 360.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("The complete current workspace list was read. Original affected rows:")
                // A null plan shows no entries.
                savedListOrderPlan(pending.ids, pending.baseline)?.entries.orEmpty().forEach { entry ->
                    Text("Captured: ${entry.id} · proposed rank ${entry.sort} · original revision ${entry.version}")
                    val current = parent.rows.orEmpty()
                    // An ID missing from the fresh rows gives -1, getOrNull returns null and the
                    // absent message is shown; a match at index 2 is shown as position 3.
                    val position = current.indexOfFirst { it.id == entry.id }
                    val row = current.getOrNull(position)
                    Text(row?.let {
                        "Fresh: ${it.label} · position ${position + 1} · rank ${it.sort ?: "unset"} · revision ${it.version}${if (it.canManage) " · can manage" else " · read-only"}"
                    } ?: "Fresh complete list: this original ID is absent.")
                }
                Text("Matching ranks or absent rows do not prove the outcome. The original request may still finish. Releasing clears local tracking only; it does not cancel, resend, undo or confirm the order. A separate second read is required before another list change.")
            } },
        )
    }
}

// Closes every dialog at once; called before each async action and when the lifecycle stops or
// the panel leaves composition.
internal fun hideSavedListOrderPanel(
    confirmation: MutableState<SavedListOrderReview?>,
    reviewed: MutableState<SavedListOrderReview?>,
    releaseOpen: MutableState<Boolean>,
) {
    confirmation.value = null
    reviewed.value = null
    releaseOpen.value = false
}

// Resends a held command; a new attempt comes through savedListOrderPanelWrite with its review.
internal fun write(
    state: SavedListOrderState, parent: SavedViewDefinitionState, workspaceId: String,
    scope: CoroutineScope, confirmation: MutableState<SavedListOrderReview?>,
    reviewed: MutableState<SavedListOrderReview?>, releaseOpen: MutableState<Boolean>,
    onSessionExpired: () -> Unit, onRefresh: () -> Unit, api: ForwardslashApi,
    command: SavedListOrderCommand,
) = savedListOrderPanelWrite(
    state, parent, workspaceId, scope, confirmation, reviewed, releaseOpen,
    onSessionExpired, onRefresh, api, command, null,
)

// token is the review the dialog was opened with; canConfirmSavedListOrder compares it against
// the review still showing.
internal fun savedListOrderPanelWrite(
    state: SavedListOrderState, parent: SavedViewDefinitionState, workspaceId: String,
    scope: CoroutineScope, confirmation: MutableState<SavedListOrderReview?>,
    reviewed: MutableState<SavedListOrderReview?>, releaseOpen: MutableState<Boolean>,
    onSessionExpired: () -> Unit, onRefresh: () -> Unit, api: ForwardslashApi,
    command: SavedListOrderCommand, token: SavedListOrderReview?,
) {
    val order = state
    val fresh = token
    fun isCurrent(stamp: Long) = savedListOrderCurrent(parent, stamp)
    val pending = order.pending
    // Returns silently when the panel is hidden or busy, the workspace differs, or a list hold
    // exists with nothing pending. It also returns when a different command is pending, so a
    // retry can only resend the exact captured command: with A pending, submitting B does
    // nothing.
    val transition = !parent.visible || parent.busy || parent.loading ||
        command.workspaceId != workspaceId ||
        (parent.hasListHold && pending == null) ||
        (pending != null && pending != command)
    if (transition) return
    // Only a new attempt needs the local confirm check; a retry of the held command skips it.
    if (pending == null && !canConfirmSavedListOrder(
            fresh, confirmation.value, parent.rows, parent.fresh, parent.actorId,
            false, parent.visible, parent.visibilityGeneration
        )
    ) {
        confirmation.value = null
        parent.error = "Refresh and review this original order again."
        return
    }
    // Captured before launch so every later isCurrent check refers to the state at submit
    // time.
    val generation = parent.visibilityGeneration
    // The hold is set before anything is sent, so a crash or unknown outcome leaves the
    // command captured.
    order.pending = command
    parent.busy = true
    // Clearing fresh forces a new definitions read before another confirm or release can be
    // enabled.
    parent.fresh = false
    parent.error = null
    parent.notice = null
    hideSavedListOrderPanel(confirmation, reviewed, releaseOpen)
    scope.launch {
        var requestSubmitted = false
        var reconcileAfter = false
        // An unsent new attempt drops its hold again; a reload follows whenever the hold was dropped.
        fun finish() {
            // The run block clears pending only for a new attempt that was never sent and is
            // still the pending command. For example, a failed profile read on a new attempt
            // drops the hold and reloads, while the same failure on a retry keeps the hold and
            // does not reload.
            val reconcile = reconcileAfter ||
                (!requestSubmitted && pending == null && order.pending == command &&
                    run { order.pending = null; true })
            parent.busy = false
            // busy is reset on every exit, but the reload runs only if the panel is still on
            // the same generation.
            if (reconcile && isCurrent(generation)) onRefresh()
        }
        try {
            val profileProof = withContext(Dispatchers.IO) {
                savedListOrderWriteProfile(api)
            }
            // Returning here still reaches the finally block, so finish always runs.
            if (!isCurrent(generation)) return@launch
            if (profileProof.status == 401) onSessionExpired()
            parent.actorId = parent.applyMembershipRead(
                profileProof, workspaceId, command.actorId
            )
            // The second test catches a hold released or replaced while the profile read was
            // in flight.
            if (parent.actorId != command.actorId || order.pending != command) {
                parent.error = profileProof.message
                    ?: "The original member could not be confirmed. This attempt was not sent."
                return@launch
            }
            // Definitions are re-read only for new attempts; a retry resends the captured
            // versions unchanged.
            if (pending == null) {
                val listProof = withContext(Dispatchers.IO) {
                    savedListOrderWriteResponse(api)
                }
                if (!isCurrent(generation)) return@launch
                if (listProof.status == 401) onSessionExpired()
                val current = parent.applyDefinitionRead(listProof, workspaceId)
                if (!canStartSavedListOrder(
                        command, current, current != null, parent.actorId, false
                    )
                ) {
                    // A failed read returns null, so the previous rows are kept; a successful
                    // but conflicting read replaces them.
                    parent.rows = current ?: parent.rows
                    parent.error = listProof.message
                        ?: "A list, version, permission or fixed shared position changed. This attempt was not sent. Discard the order review before preparing a new move."
                    return@launch
                }
                parent.rows = current
            }
            // Set just before sending, so any later exception is treated as an unknown result
            // and the hold is kept.
            requestSubmitted = true
            val result = withContext(Dispatchers.IO) {
                savedListOrderExecute(api, command)
            }
            if (!isCurrent(generation)) return@launch
            if (result.status == 401) onSessionExpired()
            // An acknowledged receipt clears both hold and draft and schedules a reload.
            if (parseSavedListOrderReceipt(result, command)) {
                order.pending = null
                order.draft = null
                parent.notice = "List-order request acknowledged. Read current definitions before another change."
                reconcileAfter = true
            } else {
                // When retainTargetCommand says not to keep the target, the hold and draft are
                // dropped and a reload follows. Otherwise the hold stays, and the fallback
                // message is chosen by whether pending survived.
                if (!retainTargetCommand(
                        result.status, result.errorCode, false, pending != null
                    )
                ) {
                    order.pending = null
                    order.draft = null
                    reconcileAfter = true
                }
                parent.error = result.message
                    ?: if (order.pending != null) {
                        "The original list-order result is unknown. Its order, versions, body and key remain held."
                    } else "The order request was rejected. Read current definitions before another change."
            }
        } catch (cancelled: CancellationException) {
            // Cancellation is rethrown so the coroutine ends; finish still runs from finally.
            throw cancelled
        } catch (error: Exception) {
            // Errors are shown only if the panel is still current; the message depends on
            // whether the request had already been sent.
            if (isCurrent(generation)) {
                parent.error = if (requestSubmitted) {
                    "The original list-order result is unknown. The captured request remains held."
                } else {
                    "Current membership and definitions could not be verified. This attempt was not sent."
                }
            }
        } finally {
            // Runs on success, early return, error and cancellation alike.
            finish()
        }
    }
}

// Works only on an existing hold; it uses loading rather than busy, so a send and a hold read
// cannot overlap.
internal fun readHold(
    state: SavedListOrderState, parent: SavedViewDefinitionState, scope: CoroutineScope,
    confirmation: MutableState<SavedListOrderReview?>, reviewed: MutableState<SavedListOrderReview?>,
    releaseOpen: MutableState<Boolean>, onSessionExpired: () -> Unit, workspaceId: String,
    api: ForwardslashApi,
) {
    val order = state
    fun isCurrent(stamp: Long) = savedListOrderCurrent(parent, stamp)
    val pending = order.pending ?: return
    if (!parent.visible || parent.loading || parent.busy) return
    val generation = parent.visibilityGeneration
    parent.loading = true
    parent.fresh = false
    // Clearing actorId stops an earlier member read from enabling release until the new read
    // confirms it.
    parent.actorId = null
    parent.error = null
    hideSavedListOrderPanel(confirmation, reviewed, releaseOpen)
    scope.launch {
        try {
            val profile = withContext(Dispatchers.IO) {
                savedListOrderReadHoldProfile(api)
            }
            if (!isCurrent(generation)) return@launch
            if (profile.status == 401) onSessionExpired()
            parent.actorId = parent.applyMembershipRead(
                profile, workspaceId, pending.actorId
            )
            // The hold can be released only by the same member who captured it.
            if (parent.actorId != pending.actorId) {
                parent.error = profile.message
                    ?: "A fresh read by the original workspace member is required."
                return@launch
            }
            val list = withContext(Dispatchers.IO) {
                savedListOrderReadHoldResponse(api)
            }
            if (!isCurrent(generation)) return@launch
            if (list.status == 401) onSessionExpired()
            // A null definitions result leaves the hold in place and shows the error.
            val current = parent.applyDefinitionRead(list, workspaceId)
                ?: run {
                    parent.error = list.message
                        ?: "The complete current list order could not be verified. The hold remains."
                    return@launch
                }
            parent.rows = current
            // fresh is set only after a complete list read succeeds, which the release checks
            // require.
            parent.fresh = true
            // The verified review is stamped with the generation captured before the reads, so
            // a visibility change in between makes it stale.
            val verified = SavedListOrderReview(pending, generation)
            // The hold must still be the same command that was read against; otherwise the
            // release dialog does not open.
            if (order.pending == pending && canReleaseSavedListOrder(
                    pending, verified, current, true, parent.actorId, false,
                    parent.visible, parent.visibilityGeneration
                )
            ) {
                reviewed.value = verified
                releaseOpen.value = true
            }
        } finally {
            // loading is cleared on every exit from the reads.
            parent.loading = false
        }
    }
}

// A response stamped with a generation is used only while the panel is still visible under
// that same generation.
private fun savedListOrderCurrent(parent: SavedViewDefinitionState, stamp: Long) =
    isCurrentSavedListOrderResponse(parent.visible, parent.visibilityGeneration, stamp)
