/*
 * Private extensions on SavedListOutgoingState drive a saved list's outgoing actions: they load
 * agent choices, fetch an enrollment preview, build export or enrollment commands and stage a
 * command for confirmation. They share Compose MutableState holders supplied by the caller,
 * together with the receiver's busy flag and draft. Network calls run on Dispatchers.IO inside the
 * given scope. outgoingActionInFlight allows only one action at a time. A result is kept only
 * while the installation is visible and the generation counter still equals the value captured at
 * launch, and a staged command carries that generation in its SavedListOutgoingReview.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativeSavedViewDefinition
import ch.forwardslash.android.data.SavedListAgent
import ch.forwardslash.android.data.SavedListOutgoingCommand
import ch.forwardslash.android.data.SavedListOutgoingEvidence
import ch.forwardslash.android.data.SavedListOutgoingReview
import ch.forwardslash.android.data.canStartSavedListOutgoing
import ch.forwardslash.android.data.parseListEnrollmentPreview
import ch.forwardslash.android.data.parseSavedListAgents
import ch.forwardslash.android.data.savedListEnrollCommand
import ch.forwardslash.android.data.savedListExportCommand
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Stages a command as draft and pending confirmation only if every check passes. Otherwise it sets
 * the same refresh message and leaves draft and confirmation unchanged.
 */
private fun SavedListOutgoingState.review(
    enabled: Boolean,
    currentListId: String?,
    viewState: SavedViewDefinitionState,
    installationGenerationVisible: MutableState<Boolean>,
    outgoingActionInFlight: MutableState<Boolean>,
    currentWorkspaceActorId: MutableState<String?>,
    outgoingEvidence: MutableState<SavedListOutgoingEvidence?>,
    outgoingEvidenceStale: MutableState<Boolean>,
    error: MutableState<String?>,
    generation: MutableState<Long>,
    confirmation: MutableState<SavedListOutgoingReview?>,
    command: SavedListOutgoingCommand,
) {
    // A single failing check rejects the command; for example, a command built for list "a" while
    // currentListId is "b", or one whose actorId no longer matches the workspace actor.
    if (installationGenerationVisible.value.not() ||
        outgoingActionInFlight.value ||
        busy ||
        enabled.not() ||
        command.list.id != currentListId ||
        currentWorkspaceActorId.value != command.actorId ||
        canStartSavedListOutgoing(
            command,
            outgoingEvidence.value,
            outgoingEvidenceStale.value,
            viewState.hasListHold,
        ).not()
    ) {
        error.value = "Refresh and review the current list and original preview before this request."
        return
    }
    // A non-null draft makes prepareExport, loadAgents and preview return early until draft is
    // cleared elsewhere.
    draft = command
    // Records the generation current at staging time, so the review can later be tied to this
    // generation.
    confirmation.value = SavedListOutgoingReview(command, generation.value)
    error.value = null
}

/**
 * Builds an export command and passes it through review. Guard failures and a null actor return
 * without setting any error.
 */
private fun SavedListOutgoingState.prepareExport(
    enabled: Boolean,
    definition: NativeSavedViewDefinition?,
    outgoingActionInFlight: MutableState<Boolean>,
    currentWorkspaceActorId: MutableState<String?>,
    activeWorkspaceId: String,
    currentListId: String?,
    viewState: SavedViewDefinitionState,
    installationGenerationVisible: MutableState<Boolean>,
    outgoingEvidence: MutableState<SavedListOutgoingEvidence?>,
    outgoingEvidenceStale: MutableState<Boolean>,
    error: MutableState<String?>,
    generation: MutableState<Long>,
    confirmation: MutableState<SavedListOutgoingReview?>,
) {
    if (outgoingActionInFlight.value ||
        busy ||
        enabled.not() ||
        draft != null ||
        definition == null
    ) {
        return
    }
    val actorId = currentWorkspaceActorId.value ?: return
    // A builder exception becomes the error text. If its message is null, error is set to null.
    runCatching {
        savedListExportCommand(activeWorkspaceId, actorId, definition)
    }
        .onSuccess {
            review(
                enabled,
                currentListId,
                viewState,
                installationGenerationVisible,
                outgoingActionInFlight,
                currentWorkspaceActorId,
                outgoingEvidence,
                outgoingEvidenceStale,
                error,
                generation,
                confirmation,
                it,
            )
        }
        .onFailure { error.value = it.message }
}

/**
 * Fetches the agent list for the active workspace. Results land in outgoingAgents only if the
 * screen is still visible and the generation is unchanged.
 */
private fun SavedListOutgoingState.loadAgents(
    enabled: Boolean,
    scope: CoroutineScope,
    outgoingActionInFlight: MutableState<Boolean>,
    generation: MutableState<Long>,
    error: MutableState<String?>,
    outgoingAgents: MutableState<List<SavedListAgent>?>,
    onSessionExpired: () -> Unit,
    activeWorkspaceId: String,
    api: ForwardslashApi,
    installationGenerationVisible: MutableState<Boolean>,
) {
    if (outgoingActionInFlight.value || busy || enabled.not() || draft != null) return
    // Captured before launch: a generation bump during the request makes the result be dropped.
    val actionGeneration = generation.value
    outgoingActionInFlight.value = true
    error.value = null
    // Clearing first means that after a failed or dropped fetch, no earlier choices remain
    // offered.
    outgoingAgents.value = null
    scope.launch {
        try {
            val result = withContext(Dispatchers.IO) { api.fetchAgents() }
            // A 401 calls onSessionExpired, but parsing still proceeds if the generation check
            // passes.
            if (result.status == 401) onSessionExpired()
            // Results of an outdated or hidden screen are dropped.
            if (installationGenerationVisible.value && generation.value == actionGeneration) {
                outgoingAgents.value = parseSavedListAgents(result, activeWorkspaceId)
                if (outgoingAgents.value == null) {
                    // parseSavedListAgents returning null means no usable choices, so an error is
                    // shown, using the server message when one exists.
                    error.value = result.message ?: "Current agent choices could not be verified."
                }
            }
        } finally {
            // Runs on success, exception or cancellation, so the in-flight flag never stays set.
            outgoingActionInFlight.value = false
        }
    }
}

/**
 * Fetches and verifies an enrollment preview for one agent, then builds and stages an enrollment
 * command from it.
 */
private fun SavedListOutgoingState.preview(
    enabled: Boolean,
    currentListId: String?,
    definition: NativeSavedViewDefinition?,
    scope: CoroutineScope,
    outgoingActionInFlight: MutableState<Boolean>,
    currentWorkspaceActorId: MutableState<String?>,
    generation: MutableState<Long>,
    error: MutableState<String?>,
    onSessionExpired: () -> Unit,
    api: ForwardslashApi,
    installationGenerationVisible: MutableState<Boolean>,
    outgoingEvidence: MutableState<SavedListOutgoingEvidence?>,
    outgoingAgents: MutableState<List<SavedListAgent>?>,
    activeWorkspaceId: String,
    confirmation: MutableState<SavedListOutgoingReview?>,
    agent: SavedListAgent,
) {
    if (outgoingActionInFlight.value ||
        busy ||
        enabled.not() ||
        draft != null ||
        agent.accepts(currentListId).not() ||
        definition == null
    ) {
        return
    }
    val actorId = currentWorkspaceActorId.value ?: return
    val actionGeneration = generation.value
    outgoingActionInFlight.value = true
    error.value = null
    scope.launch {
        try {
            val result = withContext(Dispatchers.IO) {
                api.fetchEnrollmentPreview(agent, currentListId)
            }
            if (result.status == 401) onSessionExpired()
            // Results of an outdated or hidden screen are dropped.
            if (installationGenerationVisible.value.not() ||
                generation.value != actionGeneration
            ) {
                return@launch
            }
            // Requires both a successful result and a body whose "ok" value equals Boolean true.
            // Any other value yields no preview.
            val verifiedPreview = if (result.isSuccess && result.body?.opt("ok") == true) {
                parseListEnrollmentPreview(result.body)
            } else {
                null
            }
            if (verifiedPreview == null) {
                error.value = result.message ?: "The enrollment preview could not be verified."
                return@launch
            }
            // Updates evidence only when evidence already exists; a null value stays null. The
            // agents stored are the list loaded at this moment.
            outgoingEvidence.value = outgoingEvidence.value?.copy(
                agents = outgoingAgents.value,
                preview = verifiedPreview,
                status = result.status,
            )
            val command = runCatching {
                savedListEnrollCommand(
                    activeWorkspaceId,
                    actorId,
                    definition,
                    agent,
                    verifiedPreview,
                )
            }.getOrElse {
                error.value = it.message
                return@launch
            }
            // Staged like review does it, with the generation read after the request finished.
            draft = command
            confirmation.value = SavedListOutgoingReview(command, generation.value)
        } finally {
            outgoingActionInFlight.value = false
        }
    }
}
