/*
 * Runs a screen that writes manual native call logs and call edits. A lifecycle-bound effect
 * tracks when the screen is visible and reloads it on start. A capture step turns a payload into a
 * draft command for review, and a write step confirms the membership and baselines on the IO
 * dispatcher before it submits. All of these share one NativeCallState. Its generation and
 * accessGeneration counters are saved before each background call and checked again afterwards
 * through nativeCallsScreenCurrent. Calls are expected in order: capture first, then write with
 * recovering false, and later write with recovering true only to resend the pending command.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativeCallCommand
import ch.forwardslash.android.data.NativeCallDetail
import ch.forwardslash.android.data.NativeCallEvidence
import ch.forwardslash.android.data.NativeCallReview
import ch.forwardslash.android.data.captureNativeCallCommand
import ch.forwardslash.android.data.isNativeCallReference
import ch.forwardslash.android.data.nativeCallRequest
import ch.forwardslash.android.data.parseNativeCallReceipt
import ch.forwardslash.android.data.retainNativeCallCommand
import ch.forwardslash.android.data.sameNativeCallBaseline
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Confirms the membership and, for a first attempt, the original call or linked records before
// capturing and submitting the command. A recovering attempt resubmits the held command as is.
private fun nativeCallsScreenWrite(
    state: NativeCallState,
    scope: CoroutineScope,
    review: MutableState<NativeCallReview?>,
    evidence: MutableState<Pair<NativeCallReview, NativeCallEvidence>?>,
    confirm: MutableState<Boolean>,
    detail: MutableState<NativeCallDetail?>,
    api: ForwardslashApi,
    onSessionExpired: () -> Unit,
    workspaceId: String,
    command: NativeCallCommand,
    recovering: Boolean
) {
    // Because busy is set before the launch, a second tap during a write or load does nothing.
    if (!state.visible || state.busy || state.loading) return
    if (recovering) {
        // A recovery may only resend the exact command already held as pending.
        if (state.pending != command) return
    } else if (!state.fresh || state.blocked || state.draft != command) {
        // A first attempt needs a fresh, unblocked screen, and the command must be the draft that
        // was reviewed.
        return
    }
    // These snapshots are what nativeCallsScreenCurrent compares against. A hide, a re-show or an
    // access change after this point makes every later result be dropped.
    val generation = state.generation
    val access = state.accessGeneration
    state.busy = true
    // Clearing fresh means a first attempt can run only once; after that, the command can only be
    // recovered.
    state.fresh = false
    state.error = null
    // The review, evidence, confirm and detail holders are emptied so no stale review stays on
    // screen during the write.
    review.value = null
    evidence.value = null
    confirm.value = false
    detail.value = null
    scope.launch {
        try {
            val member = withContext(Dispatchers.IO) {
                nativeCallWriteProfile(api)
            }
            // After each IO call, a stale coroutine returns without changing state, and the
            // finally block still clears busy.
            if (!nativeCallsScreenCurrent(state, generation, access)) return@launch
            val actorId = nativeCallsScreenMember(onSessionExpired, state, workspaceId, member, command.actorId)
            // The confirmed actor must equal the one captured in the command, or nothing is sent.
            if (actorId != command.actorId) {
                state.error = member.message ?: "The original membership could not be confirmed. This attempt was not sent."
                return@launch
            }
            // Baseline checks and capture run only on a first attempt; a recovering attempt skips
            // straight to resubmission.
            if (!recovering) {
                command.original?.let { fixed ->
                    val response = withContext(Dispatchers.IO) {
                        nativeCallWriteOriginal(api, command)
                    }
                    if (!nativeCallsScreenCurrent(state, generation, access)) return@launch
                    nativeCallsScreenSource(onSessionExpired, state, response)
                    val read = state.detailRead(response, fixed.id)
                    // When editing, the original call is re-read by its id. The attempt aborts if
                    // that read fails or no longer matches the fixed baseline.
                    if (read == null || !sameNativeCallBaseline(fixed, read)) {
                        state.error = response.message ?: "The original call changed or could not be confirmed. This attempt was not sent."
                        return@launch
                    }
                } ?: run {
                    val payload = nativeCallRequest(command).payload!!
                    // For a new call, each companyId or contactId in the payload is checked
                    // against its collection, companies first. The first failure stops the
                    // attempt.
                    listOf("company" to "Companies", "contact" to "Contacts").forEach { (type, collection) ->
                        if (payload.has("${type}Id")) {
                            val reference = withContext(Dispatchers.IO) {
                                nativeCallWriteLinked(api, collection, payload, type)
                            }
                            if (!nativeCallsScreenCurrent(state, generation, access)) return@launch
                            nativeCallsScreenSource(onSessionExpired, state, reference)
                            if (!isNativeCallReference(reference, command, type)) {
                                state.error = reference.message ?: "The original linked $type could not be confirmed. This attempt was not sent."
                                return@launch
                            }
                        }
                    }
                }
                // The command is captured only after every confirmation has passed, so a command
                // that fails a check is never held.
                state.capture(command)
            }
            val response = withContext(Dispatchers.IO) {
                nativeCallWriteSubmit(api, command)
            }
            if (!nativeCallsScreenCurrent(state, generation, access)) return@launch
            nativeCallsScreenSource(onSessionExpired, state, response)
            val receipt = parseNativeCallReceipt(response, command)
            // Success needs both a parsed receipt and acceptance by state.acknowledge; the notice
            // text then depends on the action.
            if (receipt != null && state.acknowledge(command, receipt)) {
                state.notice =
                    if (command.action == "create") "Manual call log acknowledged. This does not place or record a call."
                    else "Call note and outcome changes acknowledged."
            } else {
                // retainNativeCallCommand uses the status, error code and recovering flag to
                // decide whether the command stays held. If it does not, rejectInitial drops the
                // initial attempt.
                if (!retainNativeCallCommand(response.status, response.errorCode, recovering)) state.rejectInitial(command)
                state.error = response.message ?: "The original request could not be confirmed. Its captured body and key remain held."
            }
        } finally {
            // This runs on every early return@launch and on exceptions as well, so busy never
            // stays stuck.
            state.busy = false
        }
    }
}

private fun nativeCallsScreenCapture(
    state: NativeCallState,
    kind: String,
    review: MutableState<NativeCallReview?>,
    confirm: MutableState<Boolean>,
    detailState: MutableState<NativeCallDetail?>,
    workspaceId: String,
    detail: NativeCallDetail?,
    payload: JSONObject
) {
    // Only one draft can exist at a time, and only on a visible, idle, fresh screen.
    if (!state.visible || !state.fresh || state.loading || state.busy || state.blocked || state.draft != null) return
    // Nothing is captured while the actor is unknown.
    val actorId = state.actorId ?: return
    val command = captureNativeCallCommand(workspaceId, kind, actorId, detail, payload)
    state.draft = command
    // The review stores the counters from capture time, which ties it to this showing of the
    // screen.
    review.value = NativeCallReview(command, state.generation, state.accessGeneration)
    confirm.value = false
    detailState.value = null
}

private fun nativeCallsScreenLambda26Lambda25(
    state: NativeCallState,
    lifecycleOwner: LifecycleOwner,
    review: MutableState<NativeCallReview?>,
    evidence: MutableState<Pair<NativeCallReview, NativeCallEvidence>?>,
    confirm: MutableState<Boolean>,
    detail: MutableState<NativeCallDetail?>,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    workspaceId: String,
    kind: String,
    api: ForwardslashApi,
    onSessionExpired: () -> Unit,
    disposableEffectScope: DisposableEffectScope
): DisposableEffectResult {
    // Bumping generation on entry makes work started by an earlier showing stale. Fresh stays
    // false here, so capture and first writes stay blocked until something marks the screen fresh
    // again.
    state.generation++
    state.visible = true
    state.fresh = false
    val lifecycle = LifecycleEventObserver { _, event ->
        when (event) {
            Lifecycle.Event.ON_START -> {
                state.visible = true
                // Every ON_START reloads the data, including a return from the background.
                nativeCallsScreenLoad(state, scope, loading, review, evidence, workspaceId, kind, api, onSessionExpired)
            }
            // Stop and destroy are both handled as hiding the screen.
            Lifecycle.Event.ON_STOP, Lifecycle.Event.ON_DESTROY -> nativeCallsScreenLambda26Lambda25Hide(state, review, evidence, confirm, detail)
            else -> Unit
        }
    }
    lifecycleOwner.lifecycle.addObserver(lifecycle)
    // Disposal also hides the screen, so leaving composition invalidates in-flight work just as a
    // stop does.
    return disposableEffectScope.onDispose {
        lifecycleOwner.lifecycle.removeObserver(lifecycle)
        nativeCallsScreenLambda26Lambda25Hide(state, review, evidence, confirm, detail)
    }
}

private fun nativeCallsScreenLambda26Lambda25Hide(
    state: NativeCallState,
    review: MutableState<NativeCallReview?>,
    evidence: MutableState<Pair<NativeCallReview, NativeCallEvidence>?>,
    confirm: MutableState<Boolean>,
    detail: MutableState<NativeCallDetail?>
) {
    // Incrementing generation here makes the snapshot in every running write coroutine stale.
    state.generation++
    state.visible = false
    state.fresh = false
    review.value = null
    evidence.value = null
    confirm.value = false
    detail.value = null
}
