/*
 * Declares a composable that holds the local state for sending a saved-list outgoing command,
 * either a CSV export or an enrollment. The local write function checks that the command still
 * matches the screen and the last review, then marks it pending and busy in the shared outgoing
 * state. It then runs a coroutine that re-reads the profile and, for a new request only, the list,
 * agents and enrollment preview before sending once. Each network step runs on the IO dispatcher
 * and is followed by a visibility and generation check, so stale results are dropped. Receipts are
 * recorded into the shared exports and enrollments maps.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.ListEnrollmentPreview
import ch.forwardslash.android.data.SavedListAgentRecipient
import ch.forwardslash.android.data.SavedListOutgoingCommand
import ch.forwardslash.android.data.SavedListOutgoingEvidence
import ch.forwardslash.android.data.SavedListOutgoingReview
import ch.forwardslash.android.data.SavedViewDefinition
import ch.forwardslash.android.data.canConfirmSavedListOutgoing
import ch.forwardslash.android.data.canStartSavedListOutgoing
import ch.forwardslash.android.data.parseListEnrollmentPreview
import ch.forwardslash.android.data.parseSavedListAgents
import ch.forwardslash.android.data.parseSavedListOutgoingReceipt
import ch.forwardslash.android.data.parseSavedViewDefinitions
import ch.forwardslash.android.data.retainTargetCommand
import ch.forwardslash.android.data.savedViewMemberId
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.Dispatchers

/**
 * All state is remembered before the null-selection returns, so every recomposition registers the
 * same remember calls in the same order whether or not a workspace and list are selected.
 */
@Composable
internal fun ReportSavedListScreen(
    api: ForwardslashApi,
    selectedWorkspaceId: String?,
    selectedListId: String?,
    viewState: SavedViewDefinitionState,
    outgoingState: SavedListOutgoingState,
    onSessionExpired: () -> Unit
) {
    val scope = rememberCoroutineScope()
    val isVisible = remember { mutableStateOf(true) }
    val isSubmitting = remember { mutableStateOf(false) }
    val currentActorId = remember { mutableStateOf<String?>(null) }
    val review = remember { mutableStateOf<SavedListOutgoingReview?>(null) }
    val evidence = remember { mutableStateOf<SavedListOutgoingEvidence?>(null) }
    val confirmArmed = remember { mutableStateOf(false) }
    // Each coroutine compares this value with its own snapshot after every suspension. For
    // example, a snapshot of 3 against a current value of 4 makes it return without touching
    // review, notice or error state.
    val generation = remember { mutableStateOf(0L) }
    val error = remember { mutableStateOf<String?>(null) }
    val previewReview = remember { mutableStateOf<SavedListOutgoingReview?>(null) }
    val awaitingEnrollmentPreview = remember { mutableStateOf(false) }
    val notice = remember { mutableStateOf<String?>(null) }
    val reloadCount = remember { mutableStateOf(0) }
    // With no selected workspace or list the composable returns here, so write is never defined
    // for that composition.
    val workspaceId = selectedWorkspaceId ?: return
    val listId = selectedListId ?: return

    // Re-checks the member and, for a new request, the list, agents and preview before sending it once.
    fun write(command: SavedListOutgoingCommand, commandReview: SavedListOutgoingReview) {
        // A non-null pending value is a command held from an earlier send whose result was
        // unconfirmed. While it is held, only that exact command passes the guard, and the list,
        // agent and preview fetches are skipped.
        val pending = outgoingState.pending
        // Rejects calls while hidden, already busy, aimed at another workspace or list, blocked by
        // a list hold with nothing pending, or differing from the held command.
        if (!isVisible.value || isSubmitting.value || outgoingState.busy ||
            command.workspaceId != workspaceId || command.list.id != listId ||
            (viewState.hasListHold && pending == null) || pending != null && pending != command
        ) return
        // For a new request, the actor must equal the member id last read from the profile (until
        // the first send reads it, the command's own), and the review, evidence, arming flag and
        // generation must pass the confirm check. Otherwise the review is dropped and the user
        // must review again.
        if (pending == null && (
                (currentActorId.value ?: command.actorId) != command.actorId ||
                    !canConfirmSavedListOutgoing(
                        commandReview, review.value, evidence.value, confirmArmed.value,
                        false, isVisible.value, generation.value
                    )
                )
        ) {
            review.value = null
            error.value = "Refresh and review this list request again."
            return
        }
        val operationGeneration = generation.value
        // Pending and busy are set before launching, so a second call during the coroutine is
        // refused by the busy check above.
        outgoingState.pending = command
        outgoingState.busy = true
        confirmArmed.value = false
        viewState.fresh = false
        review.value = null
        previewReview.value = null
        awaitingEnrollmentPreview.value = false
        error.value = null
        notice.value = null
        scope.launch {
            // Records whether the send step was reached. The catch block and the finally block use
            // it to tell an unsent attempt from an unknown result.
            var requestDispatched = false
            var changed = false
            try {
                val profile = withContext(Dispatchers.IO) { profile(api) }
                // A 401 response only notifies the caller; the visibility, generation and parse
                // checks that follow decide whether to stop.
                if (profile.status == 401) onSessionExpired()
                if (!isVisible.value || generation.value != operationGeneration) return@launch
                currentActorId.value = savedViewMemberId(profile, workspaceId)
                // A pending value that no longer equals this command means the shared state was
                // replaced while the profile was loading.
                if (currentActorId.value != command.actorId || outgoingState.pending != command) {
                    error.value = profile.message ?:
                        "The original workspace membership could not be confirmed. This attempt was not sent."
                    return@launch
                }
                val collection: List<SavedViewDefinition>?
                var agents: List<SavedListAgentRecipient>? = null
                var preview: ListEnrollmentPreview? = null
                var previewStatus: Int? = null
                // A held retry skips these fetches and resends the captured command as it is.
                if (pending == null) {
                    val response = withContext(Dispatchers.IO) { savedViewCollection(api) }
                    if (response.status == 401) onSessionExpired()
                    if (!isVisible.value || generation.value != operationGeneration) return@launch
                    collection = parseSavedViewDefinitions(response, workspaceId)
                    if (collection == null) {
                        error.value = response.message ?: "The list could not be refreshed. This attempt was not sent."
                        return@launch
                    }
                    // Only enroll commands need current agents and a recipient preview; an export
                    // carries the collection alone.
                    if (command.action == "enroll") {
                        val agentsResponse = withContext(Dispatchers.IO) { agentsResponse(api) }
                        if (agentsResponse.status == 401) onSessionExpired()
                        if (!isVisible.value || generation.value != operationGeneration) return@launch
                        agents = parseSavedListAgents(agentsResponse, workspaceId)
                        if (agents == null) {
                            error.value = agentsResponse.message ?:
                                "Current agents could not be verified. This attempt was not sent."
                            return@launch
                        }
                        val response = withContext(Dispatchers.IO) { previewResponse(api, command) }
                        if (response.status == 401) onSessionExpired()
                        if (!isVisible.value || generation.value != operationGeneration) return@launch
                        previewStatus = response.status
                        // The preview is parsed only for a successful response whose body has ok
                        // set to true. Otherwise it stays null, and the recorded status is left
                        // for the start check to judge.
                        preview = if (response.isSuccess && response.body?.opt("ok") == true) {
                            parseListEnrollmentPreview(response.body)
                        } else null
                    }
                    evidence.value = SavedListOutgoingEvidence(collection, agents, preview, previewStatus)
                    if (!canStartSavedListOutgoing(command, evidence.value, true, false)) {
                        error.value = "The list, agent or recipient preview changed. This attempt was not sent; review a fresh request."
                        return@launch
                    }
                }
                // Set just before the send, so an exception raised from here on is reported as an
                // unknown result instead of as an unsent attempt.
                requestDispatched = true

                val response = withContext(Dispatchers.IO) { sendResponse(api, command) }
                if (response.status == 401) onSessionExpired()
                if (!isVisible.value || generation.value != operationGeneration) return@launch
                // A non-null receipt means the server acknowledged this exact command, so the held
                // command and the draft are released.
                val receipt = parseSavedListOutgoingReceipt(response, command)
                if (receipt != null) {
                    outgoingState.pending = null
                    outgoingState.draft = null
                    changed = true
                    receipt.export?.let {
                        // Adding a pair to the map replaces any earlier entry for this list, so
                        // each list keeps only its latest export.
                        outgoingState.exports = outgoingState.exports + (listId to it)
                    }
                    if (receipt.enrollment != null) {
                        outgoingState.enrollments = outgoingState.enrollments + (listId to receipt)
                    }
                    notice.value = if (receipt.export != null) {
                        "The captured CSV export was acknowledged. Its contents reflect the server's export snapshot."
                    } else "The captured enrollment request was acknowledged. Enrollment does not confirm delivery."
                } else {
                    // When this returns true, pending and draft stay set, so the same command can
                    // be retried unchanged; any other rejection clears them.
                    val ambiguousOrCorrelation = retainTargetCommand(
                        response.status, response.errorCode,
                        false, pending != null
                    )
                    if (!ambiguousOrCorrelation) {
                        outgoingState.pending = null
                        outgoingState.draft = null
                    }
                    // A server message takes priority. Otherwise the fallback text depends on
                    // whether the command is still held.
                    error.value = response.message ?:
                        if (outgoingState.pending != null) {
                            "The result could not be confirmed. The original preview, body and key remain held."
                        } else "The request was rejected. Refresh before another request."
                }
            } catch (exception: CancellationException) {
                // Rethrown so coroutine cancellation propagates instead of being reported as a
                // verification failure.
                throw exception
            } catch (exception: Exception) {
                error.value = if (requestDispatched) {
                    "The result is unknown. The captured request remains held."
                } else "The current state could not be verified. This attempt was not sent."
            } finally {
                // Runs after early returns too. It releases a new request that never reached the
                // send step, but only while this command still owns pending; held retries keep
                // their command.
                if (!requestDispatched && pending == null &&
                    outgoingState.pending == command
                ) {
                    outgoingState.pending = null
                    outgoingState.draft = null
                }
                // Busy is always cleared here, so later calls to write can pass the guard again.
                outgoingState.busy = false
                // The count rises only after an acknowledged receipt, which signals a reload for
                // the changed list.
                if (changed) reloadCount.value += 1
            }
        }
    }

}
