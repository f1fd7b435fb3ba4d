/*
 * Drives the native meeting notes editor. Edits and outcome drafts are accepted only while the
 * workspace and access generations are current, the editor generation still matches the draft
 * owner, and the notes state is idle. Capturing turns the editor's original snapshot and body into
 * a meeting draft, rechecks it against the latest snapshot, opens a review and closes the editor.
 * Writing confirms membership, re-reads the source unless recovering, sends the command off the
 * main thread, then records an acknowledgement or holds the command. Closing bumps a shared editor
 * generation, so every handler bound to an older generation stops acting.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.MutableState

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativeMeetingCommand
import ch.forwardslash.android.data.NativeMeetingEditDraft
import ch.forwardslash.android.data.NativeMeetingEvidence
import ch.forwardslash.android.data.NativeMeetingNotesSnapshot
import ch.forwardslash.android.data.NativeMeetingOutcomeDraft
import ch.forwardslash.android.data.NativeMeetingReview
import ch.forwardslash.android.data.captureNativeMeeting
import ch.forwardslash.android.data.parseNativeMeetingReceipt
import ch.forwardslash.android.data.sameNativeMeetingSource
import ch.forwardslash.android.data.currentNativeMeetingNotesEditor
import ch.forwardslash.android.data.retainNativeMeetingNotesCommand

import org.json.JSONObject

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private fun reviewOf(state: MutableState<NativeMeetingReview?>): NativeMeetingReview? = state.value
private fun pairOf(state: MutableState<Pair<NativeMeetingReview, NativeMeetingEvidence>?>): Pair<NativeMeetingReview, NativeMeetingEvidence>? = state.value

private fun generationOf(state: MutableState<Long>): Long = state.value
private fun setGeneration(state: MutableState<Long>, value: Long) { state.value = value }
private fun editorOf(state: MutableState<String?>): String? = state.value

/**
 * Idle means shown, authorized and fresh, with nothing loading, sending, blocked or unsent;
 * capture and draft changes require all of these.
 */
private fun isIdle(state: NativeMeetingNotesState): Boolean =
    state.visible && state.authorized && state.fresh && !state.loading && !state.busy &&
        !state.blocked && !state.hasUnsent

/**
 * Incrementing the generation invalidates every handler that holds the old value as its draft
 * owner: an editor opened at 4 stops accepting input once this makes it 5. Clearing the editor
 * also breaks the input-owner match.
 */
private fun close(generation: MutableState<Long>, editor: MutableState<String?>) {
    setGeneration(generation, generationOf(generation) + 1)
    editor.value = null
}

private fun capture(
    workspaceId: String,
    meetingId: String,
    state: NativeMeetingNotesState,
    review: MutableState<NativeMeetingReview?>,
    generation: MutableState<Long>,
    editor: MutableState<String?>,
    editorKey: String,
    original: NativeMeetingNotesSnapshot,
    body: JSONObject? = null,
) {
    // Nothing is captured, and no error is set, when the state is not idle or the snapshot belongs
    // to another workspace or meeting.
    if (!isIdle(state) || original.workspaceId != workspaceId || original.meetingId != meetingId) return
    val outcome = runCatching { captureNativeMeeting(editorKey, original, body) }
        .mapCatching {
            // The captured draft is compared with the latest stored snapshot, not only the one the
            // editor opened with, so a source that changed after the editor opened fails here
            // instead of reaching review.
            val freshOriginal = state.snapshots[meetingId]
            if (freshOriginal == null || !sameNativeMeetingSource(it, freshOriginal))
                throw IllegalArgumentException("The local editor's original meeting or meaningful notes changed. Keep or discard its draft and explicitly start from current source.")
            it
        }
    // On success the draft is stamped with the workspace and access generations current at
    // capture. The editor then closes, so later keystrokes cannot alter what is under review.
    outcome.onSuccess {
        state.meetingDraft = it
        setReview(review, NativeMeetingReview(it, state.generation, state.accessGeneration))
        close(generation, editor)
    }.onFailure { state.error = it.message ?: "Review the original meeting fields." }
}

/**
 * Confirms the actor's membership, re-reads the source unless recovering, then sends the command.
 * Every step stops once the workspace or access generation is no longer current.
 */
internal fun write(
    state: NativeMeetingNotesState,
    scope: CoroutineScope,
    review: MutableState<NativeMeetingReview?>,
    receipt: MutableState<Pair<NativeMeetingReview, NativeMeetingEvidence>?>,
    generation: MutableState<Long>,
    editor: MutableState<String?>,
    current: (Long, Long) -> Boolean,
    meaSelect: (ApiResponse, String) -> String?,
    meeting: suspend (String, String, Long, Long) -> NativeMeetingNotesSnapshot?,
    sync: (ApiResponse, String) -> Unit,
    api: ForwardslashApi,
    command: NativeMeetingCommand,
    recovery: Boolean,
) {
    // Recovery resends only the exact pending command. A first send needs a fresh, unblocked state
    // with no notes draft, whose meeting draft is this command.
    if (!state.visible || state.busy || state.loading) return
    if (recovery) {
        if (state.meetingPending != command) return
    } else {
        if (!state.fresh || state.blocked || state.draft != null || state.meetingDraft != command) return
    }
    // Both generations are read before launching so that each await can be checked against them
    // through current. If the workspace or access changes meanwhile, the coroutine returns without
    // touching state, except that the finally block still clears busy.
    val workspace = state.generation; val selection = state.accessGeneration
    // Clearing fresh means another send needs a new read. The review, receipt and editor are
    // dropped so nothing stale can be resubmitted while this attempt runs.
    state.busy = true; state.fresh = false; state.error = null; state.notice = null
    setReview(review, null); setReviewPair(receipt, null); close(generation, editor)
    scope.launch {
        try {
            val profile = withContext(Dispatchers.IO) { nativeMeetingProfile(api) }
            if (!current(workspace, selection)) return@launch
            // The actor must still be the membership selected from the loaded profile; otherwise
            // nothing is sent and the profile message or a fallback error is shown.
            if (meaSelect(profile, command.source.actorId) != command.source.actorId) {
                state.error = profile.message ?: "The original active membership could not be confirmed. This attempt was not sent."; return@launch
            }
            if (!recovery) {
                // A null re-read ends the attempt without sending and without setting an error
                // here.
                val fresh = meeting(command.source.meetingId, command.source.actorId, workspace, selection) ?: return@launch
                if (!current(workspace, selection)) return@launch
                if (!sameNativeMeetingSource(command, fresh)) {
                    state.error = "The original meeting or meaningful notes changed. This attempt was not sent."; return@launch
                }
                // The command is recorded on the state only after the fresh source matched, and
                // before it is sent.
                state.captureMeeting(command)
            }
            val result = withContext(Dispatchers.IO) { nativeMeetingResponse(api, command) }
            if (!current(workspace, selection)) return@launch
            // Sync runs on every current result, whether acknowledged or not, before the receipt
            // is parsed.
            sync(result, command.source.meetingId)
            val acknowledged = parseNativeMeetingReceipt(result, command)
            if (acknowledged != null && state.acknowledgeMeeting(command, acknowledged)) {
                state.notice = "Original meeting ${command.action} acknowledged. Calendar synchronization reported ${acknowledged.calendarSync}; this is separate from the saved CRM change. Read actual source${if (acknowledged.taskId != null) " and the acknowledged follow-up task" else ""} before another change."
            } else {
                // When the status, error code and recovery flag do not call for keeping the
                // command, the initial meeting command is rejected. In both cases the server
                // message or a fallback error is shown.
                if (!retainNativeMeetingNotesCommand(result.status, result.errorCode, recovery)) state.rejectInitialMeeting(command)
                state.error = result.message ?: "The original meeting result is uncertain. Its exact body and supported key remain held."
            }
        } finally { state.busy = false }
    }
}

/**
 * Opens a review for an existing command, stamped with this state's present generations, without
 * the capture checks.
 */
private fun NativeMeetingNotesState.reviewApply(command: NativeMeetingCommand, review: MutableState<NativeMeetingReview?>) {
    setReview(review, NativeMeetingReview(command, generation, accessGeneration))
}

/**
 * Input counts only while the workspace and access are current, the editor generation and input
 * owner still match the draft, and the state is idle.
 */
private fun isActive(
    current: (Long, Long) -> Boolean,
    workspace: Long,
    selection: Long,
    draftOwner: Long,
    inputOwner: String,
    generation: MutableState<Long>,
    editor: MutableState<String?>,
    state: NativeMeetingNotesState,
) = current(workspace, selection) &&
    currentNativeMeetingNotesEditor(generationOf(generation), draftOwner, editorOf(editor) == inputOwner) &&
    isIdle(state)

internal fun onEdit(
    state: NativeMeetingNotesState,
    meetingId: String,
    current: (Long, Long) -> Boolean,
    workspace: Long,
    selection: Long,
    draftOwner: Long,
    inputOwner: String,
    generation: MutableState<Long>,
    editor: MutableState<String?>,
    draft: NativeMeetingEditDraft,
) {
    if (isActive(current, workspace, selection, draftOwner, inputOwner, generation, editor, state))
        // Map plus builds a new map with this meeting's entry added or replaced, and assigning it
        // gives the state a new reference.
        state.meetingEdits = state.meetingEdits + (meetingId to draft)
}

internal fun onOutcome(
    state: NativeMeetingNotesState,
    meetingId: String,
    current: (Long, Long) -> Boolean,
    workspace: Long,
    selection: Long,
    draftOwner: Long,
    inputOwner: String,
    generation: MutableState<Long>,
    editor: MutableState<String?>,
    draft: NativeMeetingOutcomeDraft,
) {
    if (isActive(current, workspace, selection, draftOwner, inputOwner, generation, editor, state))
        state.meetingOutcomes = state.meetingOutcomes + (meetingId to draft)
}

internal fun onClose(
    current: (Long, Long) -> Boolean,
    workspace: Long,
    selection: Long,
    draftOwner: Long,
    inputOwner: String,
    generation: MutableState<Long>,
    editor: MutableState<String?>,
) {
    // Closing skips the idle check, so an owning editor can close even while a send is busy. A
    // stale editor cannot close a newer one.
    if (current(workspace, selection) && currentNativeMeetingNotesEditor(generationOf(generation), draftOwner, editorOf(editor) == inputOwner))
        close(generation, editor)
}

internal fun onCapture(
    editorKey: String,
    current: (Long, Long) -> Boolean,
    workspace: Long,
    selection: Long,
    draftOwner: Long,
    generation: MutableState<Long>,
    editor: MutableState<String?>,
    state: NativeMeetingNotesState,
    workspaceId: String,
    meetingId: String,
    review: MutableState<NativeMeetingReview?>,
    original: NativeMeetingNotesSnapshot,
    body: JSONObject,
) {
    // The editor key serves as the input owner, so only the editor that opened this draft can
    // capture it.
    if (isActive(current, workspace, selection, draftOwner, editorKey, generation, editor, state))
        capture(workspaceId, meetingId, state, review, generation, editor, editorKey, original, body)
}
