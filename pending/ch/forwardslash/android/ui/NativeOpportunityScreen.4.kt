/*
 * Runs one reviewed opportunity command as a guarded sequence of background reads followed by a
 * single send. The screen state acts as a busy lock and holds the error and notice messages.
 * Before each step the code compares two generation counters captured at the start, so results
 * from a screen that has moved on are dropped. A recovering create skips the re-checks and is
 * resent. An ordinary command is sent only after its membership, its baseline or company, and any
 * targets have been confirmed again.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativeOpportunityCommand
import ch.forwardslash.android.data.NativeOpportunityDetail
import ch.forwardslash.android.data.NativeOpportunityEvidence
import ch.forwardslash.android.data.NativeOpportunityReview
import ch.forwardslash.android.data.canStartNativeOpportunityCommand
import ch.forwardslash.android.data.isNativeOpportunityCreateCompany
import ch.forwardslash.android.data.parseNativeOpportunityReceipt
import ch.forwardslash.android.data.parseNativeOpportunityTargets
import ch.forwardslash.android.data.retainNativeOpportunityCommand
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal fun write(
    state: NativeOpportunityState,
    scope: CoroutineScope,
    reviewState: MutableState<NativeOpportunityReview?>,
    pairState: MutableState<Pair<NativeOpportunityReview, NativeOpportunityEvidence?>?>,
    detailState: MutableState<NativeOpportunityDetail?>,
    workspaceId: String,
    api: ForwardslashApi,
    onSessionExpired: () -> Unit,
    command: NativeOpportunityCommand,
    recovering: Boolean = false
) {
    // Returns silently while hidden, loading or already busy. The busy flag set below is the only
    // guard against two overlapping sends.
    if (!state.visible || state.loading || state.busy) return
    // A recovering call proceeds only for a create that equals the pending command. Any other call
    // needs an unblocked state whose draft equals this command.
    if (recovering) {
        if (state.pending != command || command.action != "create") return
    } else if (state.blocked || state.draft != command) return

    // These snapshots are what every later current() call compares against.
    val firstGeneration = state.generation
    val firstProfileGeneration = state.accessGeneration
    state.busy = true
    state.fresh = false
    state.error = null
    // Clears the shown review, pair and detail before any read begins.
    reviewState.value = null
    pairState.value = null
    detailState.value = null

    // Each read runs in turn; a result is dropped once the screen has moved on.
    scope.launch {
    // Every return@launch and any thrown exception pass through finally, so busy is always
    // released.
    try {
        val profile = withContext(Dispatchers.IO) { fetchProfile(api) }
        if (!current(state, firstGeneration, firstProfileGeneration)) return@launch
        val actorId = membership(
            onSessionExpired,
            state,
            workspaceId,
            profile,
            command.actorId
        )
        // A membership result different from the command's captured actor aborts before anything
        // is sent.
        if (actorId != command.actorId) {
            state.error = profile.message
                ?: "The original workspace membership could not be confirmed. This attempt was not sent."
            return@launch
        }

        // A recovering create is resent as captured, without new checks.
        if (!recovering) {
            // When there is a baseline, latest is the detail that applyDetailRead derives for the
            // baseline id. A create has no baseline, so latest is null.
            val latest = if (command.baseline != null) {
                val response = withContext(Dispatchers.IO) { fetchBaseline(api, command) }
                if (!current(state, firstGeneration, firstProfileGeneration)) return@launch
                source(onSessionExpired, state, response)
                state.applyDetailRead(response, command.baseline.id)
                    ?: run {
                        state.error = response.message
                            ?: "The original opportunity could not be confirmed. This attempt was not sent."
                        return@launch
                    }
            } else {
                // Throws if the payload is null or lacks companyId, and the finally block still
                // clears busy.
                val companyId = JSONObject(requireNotNull(command.payload)).getString("companyId")
                val response = withContext(Dispatchers.IO) { fetchCompany(api, companyId) }
                if (!current(state, firstGeneration, firstProfileGeneration)) return@launch
                source(onSessionExpired, state, response)
                if (!response.isNativeOpportunityCreateCompany(command)) {
                    state.error = response.message
                        ?: "The selected company could not be confirmed. This attempt was not sent."
                    return@launch
                }
                null
            }

            // Targets are read only when the command names a target. The parsed list is also
            // stored on the state.
            val targets = if (command.target == null) null else {
                val response = withContext(Dispatchers.IO) { fetchTargets(api) }
                if (!current(state, firstGeneration, firstProfileGeneration)) return@launch
                source(onSessionExpired, state, response)
                parseNativeOpportunityTargets(response, workspaceId).also { state.targets = it }
            }

            // Any disagreement between the fresh reads and the captured command stops the send.
            if (!command.canStartNativeOpportunityCommand(actorId, latest, targets, true, false)) {
                state.error =
                    "The original opportunity, capability or reviewed stage changed. This attempt was not sent. Read the current record and review a new change."
                return@launch
            }

            // Capture happens only on the non-recovering path, after every check passes and before
            // the send.
            state.capture(command)
        }
        val response = withContext(Dispatchers.IO) {
            sendCommand(api, command)
        }
        // If the screen moved on during the send, the response is ignored without setting a notice
        // or an error.
        if (!current(state, firstGeneration, firstProfileGeneration)) return@launch
        source(onSessionExpired, state, response)
        val receipt = parseNativeOpportunityReceipt(response, command)
        // A command counts as acknowledged only when a receipt parses and acknowledge accepts it.
        if (receipt != null && state.acknowledge(command, receipt)) {
            // For example, a move whose receipt reports concurrent gets the warning text instead
            // of the plain confirmation.
            state.notice = when (command.action) {
                "delete" -> "Opportunity deletion acknowledged. It moves to Trash."
                "create" -> "Opportunity creation acknowledged."
                "move" -> if (receipt.concurrent) {
                    "Stage move acknowledged. Another stage change occurred during this request; review the current opportunity."
                } else {
                    "Stage move acknowledged."
                }
                else -> "Opportunity changes acknowledged."
            }
        } else {
            // The initial draft is rejected only when the response is not retained. The error is
            // set in both cases.
            if (!retainNativeOpportunityCommand(response.status, response.errorCode, recovering)) {
                state.rejectInitial(command)
            }
            state.error = response.message
                ?: "The original request could not be confirmed. Its captured values remain held; an unkeyed change will not be replayed."
        }
    } finally {
        state.busy = false
    }
    }
}
