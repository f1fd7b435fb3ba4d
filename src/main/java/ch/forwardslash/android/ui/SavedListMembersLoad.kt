/*
 * Loads three things in order on the IO dispatcher: the user's workspace membership, the complete
 * saved list definitions and the target list's members. Each result is written into the shared
 * SavedListMembersState. After every read the visibility generation is checked again, so a stale
 * load never writes into a dialog that was shown again later. The first failing step stores an
 * error and stops. A consistent read is passed to the parent definition state and may open the
 * release dialog for a held command.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.SavedListAffectedRead
import ch.forwardslash.android.data.SavedListMemberCommand
import ch.forwardslash.android.data.SavedListMemberEvidence
import ch.forwardslash.android.data.SavedListMemberReview
import ch.forwardslash.android.data.parseNativeSavedListMembers
import ch.forwardslash.android.data.parseSavedViewDefinitions
import ch.forwardslash.android.data.savedViewMemberId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadSavedListMembers(
    onSessionExpired: () -> Unit,
    state: SavedListMembersState,
    generation: Long,
    workspaceId: String,
    parent: SavedViewDefinitionState,
    affectedRead: SavedListAffectedRead?,
    targetId: String,
    reviewHold: Boolean,
    held: SavedListMemberCommand?,
    onPending: (Boolean) -> Unit,
    api: ForwardslashApi,
    releaseOpen: MutableState<Boolean>
) {
    try {
        val profileResponse = withContext(Dispatchers.IO) { api.currentUser() }
        // A 401 only reports the expired session; the load is not stopped here, and the checks
        // below still run.
        if (profileResponse.status == 401) onSessionExpired()
        // Drop the result if the dialog was hidden or reopened in the meantime.
        if (!state.visible || state.visibilityGeneration != generation) return
        // The actor id must resolve for this workspace; the held-command check further down
        // compares against it.
        state.actorId = savedViewMemberId(profileResponse, workspaceId)
        if (state.actorId == null) {
            state.error = profileResponse.message ?: "Current workspace membership could not be confirmed."
            return
        }

        val collectionResponse = withContext(Dispatchers.IO) { api.listReportSavedLists() }
        if (collectionResponse.status == 401) onSessionExpired()
        if (!state.visible || state.visibilityGeneration != generation) return
        val list = parseSavedViewDefinitions(collectionResponse, workspaceId)
        if (list == null) {
            state.error = collectionResponse.message ?: "The complete list definitions could not be refreshed."
            return
        }

        val memberResponse = withContext(Dispatchers.IO) { api.getSavedListMembers(targetId) }
        if (memberResponse.status == 401) onSessionExpired()
        if (!state.visible || state.visibilityGeneration != generation) return
        val members = parseNativeSavedListMembers(memberResponse)
        // Looked up in the fresh collection rather than the membership response, so a deleted list
        // gives null here.
        val definition = list.firstOrNull { it.id == targetId }
        val evidence = SavedListMemberEvidence(list, members, memberResponse.status)
        state.evidence = evidence
        // A missing list is only consistent with a not-found membership read; otherwise versions must match.
        state.fresh =
            if (definition == null) memberResponse.status == 404 && members == null
            else members != null && members.version == definition.version
        if (!state.fresh) {
            state.error =
                memberResponse.message ?: "Membership and the current definition could not be read consistently. Refresh before changing them."
            return
        }
        // Only reached when the reads are fresh, so the parent records evidence from this same
        // generation, even when the list no longer exists.
        parent.completeMemberRead(affectedRead, state.actorId, targetId, evidence)
        if (definition == null) {
            state.error = "The original list is absent from the fresh complete list read. Its membership route returned not found."
        }
        // Release is offered only when the held command is still the pending one and was issued by
        // the same actor; for example, a hold from another member falls into the error branch.
        if (reviewHold && held != null && state.pending == held && state.actorId == held.actorId) {
            state.reviewed = SavedListMemberReview(held, generation)
            releaseOpen.value = true
        } else if (reviewHold) {
            state.error =
                "The original workspace member and a separate fresh membership read are required to review this hold."
        }
    } finally {
        // Runs on every exit, including early returns and exceptions, so the loading flag and the
        // pending callback are always cleared.
        state.loading = false
        onPending(false)
    }
}
