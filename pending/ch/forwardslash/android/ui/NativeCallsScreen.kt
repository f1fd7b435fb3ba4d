/*
 * Reads native call evidence for a workspace through the API and reports failures into
 * NativeCallState. readEvidence drives the flow: it fetches the current user, confirms membership
 * through member, then fetches one call or a call list, routes the response through applySource,
 * and parses it into a NativeCallEvidence. After every network await it compares the state's
 * visibility and generation counters with the values the caller captured, and drops the result
 * when they no longer match. The MutableState helpers only read or write the held value.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativeCallCommand
import ch.forwardslash.android.data.NativeCallDetail
import ch.forwardslash.android.data.NativeCallEvidence
import ch.forwardslash.android.data.NativeCallPage
import ch.forwardslash.android.data.NativeCallReview
import ch.forwardslash.android.data.currentNativeCallResponse
import ch.forwardslash.android.data.isNativeCallEvidence
import ch.forwardslash.android.data.parseNativeCallPage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Small state accessors, the access check, the membership and source
// handling, and the suspending routine that reads call evidence from the API.

private fun readReview(state: MutableState<NativeCallReview>): NativeCallReview {
    return state.value
}

private fun readReviewEvidence(
    state: MutableState<Pair<NativeCallReview, NativeCallEvidence>?>,
): Pair<NativeCallReview, NativeCallEvidence>? {
    return state.value
}

private fun readFlag(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readDetail(state: MutableState<NativeCallDetail?>): NativeCallDetail? {
    return state.value
}

/**
 * This reads the same kind of Boolean state as readFlag, and writeSecondFlag mirrors writeFlag;
 * which flag is meant depends only on the state passed in.
 */
private fun readSecondFlag(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeSecondFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isCurrentResponse(
    state: NativeCallState,
    expectedGeneration: Long,
    expectedAccessGeneration: Long,
): Boolean {
    // Passes visibility and both generation pairs to currentNativeCallResponse, so callers capture
    // the generations before a request and check them after it returns.
    return currentNativeCallResponse(
        state.visible,
        state.generation,
        expectedGeneration,
        state.accessGeneration,
        expectedAccessGeneration,
    )
}

private fun NativeCallState.member(
    onUnauthorized: () -> Unit,
    workspace: String,
    response: ApiResponse,
    expectedActorId: String? = null,
): String? {
    // A 401 triggers onUnauthorized but does not return early, so the response still goes to
    // membership.
    if (response.status == 401) {
        onUnauthorized()
    }
    return membership(response, workspace, expectedActorId)
}

private fun NativeCallState.applySource(
    onUnauthorized: () -> Unit,
    response: ApiResponse,
) {
    // As in member, a 401 notifies without returning, so source receives every response. A 403
    // also records an error but does not abort the caller.
    if (response.status == 401) {
        onUnauthorized()
    }
    source(response)
    if (response.status == 403) {
        setError(
            response.message ?: "Access to this workspace source could not be confirmed.",
        )
    }
}

// Confirms the acting member, then reads either the original call or its logging scope.
private suspend fun NativeCallState.readEvidence(
    workspace: String,
    api: ForwardslashApi,
    onUnauthorized: () -> Unit,
    command: NativeCallCommand,
    originalId: String? = null,
    expectedGeneration: Long,
    expectedAccessGeneration: Long,
): NativeCallEvidence? {
    // The IO call suspends, and by the time it returns the screen may be hidden or its generations
    // bumped, hence the check on the next line.
    val profile = withContext(Dispatchers.IO) { api.currentUser() }
    val accessCurrent = isCurrentResponse(this, expectedGeneration, expectedAccessGeneration)
    if (!accessCurrent) return null
    val actorId = member(
        onUnauthorized,
        workspace,
        profile,
        command.actorId,
    )
    // Any mismatch ends the read with the profile's message or a default error. This includes a
    // null result from member when command.actorId is set.
    if (actorId != command.actorId) {
        setError(
            profile.message
                ?: "The original workspace membership could not be confirmed.",
        )
        return null
    }
    // An explicit originalId takes precedence over the command's original. With neither, the
    // logging scope is listed instead of one call.
    val detailId = originalId ?: command.original?.id
    val response = withContext(Dispatchers.IO) {
        if (detailId == null) {
            api.listNativeCalls(command = command)
        } else {
            api.getNativeCall(detailId)
        }
    }
    // Checked again after the second request and before any state is touched, so a stale response
    // never reaches applySource or setError.
    val currentResponse = isCurrentResponse(
            this,
            expectedGeneration,
            expectedAccessGeneration,
        )
    if (!currentResponse) return null
    applySource(onUnauthorized, response)
    val detail: NativeCallDetail?
    val page: NativeCallPage?
    if (detailId == null) {
        // parseNativeCallPage receives the workspace and command as well as the response. A null
        // page sets an error and yields no evidence.
        page = parseNativeCallPage(response, workspace, command)
        detail = null
        if (page == null) {
            setError(
                response.message
                    ?: "The original logging scope could not be read.",
            )
            return null
        }
    } else {
        page = null
        detail = detailRead(response, detailId)
        // A 404 is not treated as an error here: it falls through and produces evidence with a
        // null detail and status 404. Any other failed read sets an error.
        if (detail == null && response.status != 404) {
            setError(
                response.message
                    ?: "The original call could not be read.",
            )
            return null
        }
    }
    // originalDetailId records originalId as passed, so it is null when the id came from
    // command.original.
    val evidence = NativeCallEvidence(
        command = command,
        membershipId = actorId,
        originalDetailId = originalId,
        status = response.status,
        detail = detail,
        page = page,
    )
    // Evidence that fails isNativeCallEvidence is returned as null without setting an error,
    // unlike the earlier failure paths.
    return evidence.takeIf { isNativeCallEvidence(command, it, originalId) }
}
