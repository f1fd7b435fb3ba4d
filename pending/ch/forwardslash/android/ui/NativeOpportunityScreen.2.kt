/*
 * Gathers evidence for a native opportunity command by reading the current user, then either
 * creation candidates or an existing opportunity, with each API call run on the IO dispatcher.
 * After each await, the state's visibility and generation counters are rechecked, and a reply that
 * has gone stale returns null. A 401 reply calls the caller's rebind callback before the response
 * is applied to state. The small MutableState readers and writers let other code reach Compose
 * state through plain functions.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativeOpportunityCommand
import ch.forwardslash.android.data.NativeOpportunityDetail
import ch.forwardslash.android.data.NativeOpportunityEvidence
import ch.forwardslash.android.data.NativeOpportunityReview
import ch.forwardslash.android.data.isCurrentNativeOpportunityResponse
import ch.forwardslash.android.data.isNativeOpportunityEvidence
import ch.forwardslash.android.data.parseNativeOpportunityCandidates
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal fun readReview(host: MutableState<NativeOpportunityReview?>) = host.value
private fun readReviewEvidencePair(host: MutableState<Pair<NativeOpportunityReview, NativeOpportunityEvidence>?>) = host.value
private fun readDetail(host: MutableState<NativeOpportunityDetail?>) = host.value
private fun readInt(host: MutableState<Int>) = host.value
private fun writeInt(host: MutableState<Int>, value: Int) {
    host.value = value
}
private fun readBoolean(host: MutableState<Boolean>) = host.value
private fun writeBoolean(host: MutableState<Boolean>, value: Boolean) {
    host.value = value
}

/**
 * Compares the generations captured when the request began with the state's current ones, and the
 * combined check also takes the visible flag.
 */
private fun NativeOpportunityState.isCurrentResponse(requestGeneration: Long, requestAccessGeneration: Long) =
    isCurrentNativeOpportunityResponse(visible, generation, requestGeneration, accessGeneration, requestAccessGeneration)

private fun NativeOpportunityState.membership(
    rebind: () -> Unit, activeWorkspaceId: String?, response: ApiResponse, expectedId: String? = null,
): String? {
    // A 401 calls rebind first, but the response is still passed to applyMembership, so its
    // outcome is recorded either way. source below keeps the same order.
    if (response.status == 401) rebind()
    return applyMembership(response, activeWorkspaceId, expectedId)
}

private fun NativeOpportunityState.source(rebind: () -> Unit, response: ApiResponse) {
    if (response.status == 401) rebind()
    applySource(response)
}

// Confirms the command's workspace membership, then reads either the creation candidates or the concrete opportunity.
private suspend fun NativeOpportunityState.evidence(
    api: ForwardslashApi,
    rebind: () -> Unit,
    activeWorkspaceId: String?,
    command: NativeOpportunityCommand,
    currentId: String?,
    requestGeneration: Long,
    requestAccessGeneration: Long,
): NativeOpportunityEvidence? {
    val me = withContext(Dispatchers.IO) { api.currentUser() }
    // This is checked right after the await because the state may have moved on while currentUser
    // was in flight. A stale reply stops here before it touches membership.
    if (!isCurrentResponse(requestGeneration, requestAccessGeneration)) return null
    val actor = membership(rebind, activeWorkspaceId, me, command.actorId)
    // Any actor other than the command's actorId, including null, ends with an error, so evidence
    // is only built for the member named by the command.
    if (actor != command.actorId) {
        setError(me.message ?: "The original workspace membership could not be confirmed.")
        return null
    }
    // An id known to the caller takes precedence over the command's baseline. With neither, the
    // command counts as a creation and candidates are read instead.
    val existingId = currentId ?: command.baseline?.id
    val response = withContext(Dispatchers.IO) {
        if (existingId == null) api.readNativeOpportunityCandidates(command) else api.getNativeOpportunity(existingId)
    }
    if (!isCurrentResponse(requestGeneration, requestAccessGeneration)) return null
    source(rebind, response)
    val evidence = if (existingId == null) {
        val parsed = parseNativeOpportunityCandidates(response, command) ?: run {
            setError(response.message ?: "The original creation scope could not be read.")
            return null
        }
        NativeOpportunityEvidence(
            command, actor, currentId, response.status, null, parsed.first, parsed.second,
        )
    } else {
        val baseline = applyDetailRead(response, existingId) ?: run {
            // A 404 is not an error here. It yields evidence with a null baseline and the 404
            // status, so a missing opportunity is recorded rather than rejected.
            if (response.status != 404) {
                setError(response.message ?: "The original opportunity could not be read.")
                return null
            }
            null
        }
        NativeOpportunityEvidence(command, actor, currentId, response.status, baseline)
    }
    // A final check of the assembled evidence against the command and currentId. If it fails, null
    // is returned without setting an error.
    if (!isNativeOpportunityEvidence(command, evidence, currentId)) return null
    return evidence
}
