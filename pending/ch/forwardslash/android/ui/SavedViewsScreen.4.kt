/*
 * Builds a report query from the open filter draft, then, inside the caller's scope, fetches the
 * profile, saved definitions, schema and result in turn on Dispatchers.IO. Every step writes into
 * the shared SavedViewDefinitionState. After each fetch the visibility generation captured at
 * request time goes to isCurrentSavedListOrderResponse, and a false result drops the reply
 * silently. Each later request runs only after the previous reply passed its checks.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.captureNativeTreeReportQuery
import ch.forwardslash.android.data.isCurrentSavedListOrderResponse
import ch.forwardslash.android.data.nativeReportQueryPayload
import ch.forwardslash.android.data.parseNativeReportQueryResult
import ch.forwardslash.android.data.parseNativeReportSchema
import ch.forwardslash.android.data.sameSavedDefinition

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Re-runs the saved-view filter preview, checks each server reply against the
// current screen state, and publishes the preview or an error message.
internal fun previewFilter(
    state: SavedViewDefinitionState,
    scope: CoroutineScope,
    onSessionExpired: () -> Unit,
    workspaceId: String,
    api: ForwardslashApi,
) {
    // A preview runs only when the editor is visible and open, no list hold, busy or loading state
    // is set, and the draft is non-manual and belongs to the current actor. Otherwise the call
    // returns without changing state.
    val draft = state.filterDraft?.takeIf {
        state.visible && state.filterEditorOpen && !state.hasListHold && !state.busy && !state.loading &&
            state.actorId == it.actorId && !it.manual
    } ?: return
    // A missing node or a failed capture becomes the error message before any state is reset or
    // any request starts.
    val query = runCatching {
        val exactNode = requireNotNull(draft.node)
        captureNativeTreeReportQuery(draft.baseline.entity, draft.fields, exactNode)
    }.getOrElse {
        state.error = it.message ?: "Review the filter conditions."
        return
    }
    // This is captured before launch so that every later check compares against the generation at
    // request time, not a later one.
    val requestedVisibility = state.visibilityGeneration
    // The old preview and the fresh flag are cleared up front, so a dropped or failed reply never
    // leaves a previous preview showing.
    state.loading = true
    state.fresh = false
    state.filterPreview = null
    state.error = null
    scope.launch {
        try {
            val profileResponse = withContext(Dispatchers.IO) { fetchProfile(api) }
            if (!isCurrentSavedListOrderResponse(state.visible, state.visibilityGeneration, requestedVisibility)) return@launch
            // Execution continues after onSessionExpired, and the same response still goes to
            // applyMembershipRead.
            if (profileResponse.status == 401) onSessionExpired()
            val currentActorId = state.applyMembershipRead(profileResponse, workspaceId, draft.actorId)
            // The membership read must yield the same actor that owns the draft. Any other value,
            // including null, stops here.
            if (currentActorId != draft.actorId) {
                state.error = profileResponse.message ?: "Current workspace membership could not be confirmed."
                return@launch
            }
            val definitionResponse = withContext(Dispatchers.IO) { api.savedViewDefinitions() }
            if (!isCurrentSavedListOrderResponse(state.visible, state.visibilityGeneration, requestedVisibility)) return@launch
            if (definitionResponse.status == 401) onSessionExpired()
            val currentAll = state.applyDefinitionRead(definitionResponse, workspaceId)
            // The stored definition is matched by the baseline id, and it must be manageable and
            // still equal the baseline the draft started from.
            val current = currentAll?.firstOrNull { it.id == draft.baseline.id }
            if (current == null || !current.canManage || !sameSavedDefinition(current, draft.baseline)) {
                state.error = definitionResponse.message
                    ?: "This list or your access changed. The preview was not requested. Discard the old draft and edit the current list."
                return@launch
            }
            val fieldsResponse = withContext(Dispatchers.IO) { fetchSchema(api, query) }
            if (!isCurrentSavedListOrderResponse(state.visible, state.visibilityGeneration, requestedVisibility)) return@launch
            state.applyFilterSchemaAccess(fieldsResponse)
            if (fieldsResponse.status == 401) onSessionExpired()
            val fields = parseNativeReportSchema(fieldsResponse, query.entity)
            // The current schema must parse, and the query payload must build against it, before
            // the result is requested.
            if (fields == null || runCatching { nativeReportQueryPayload(query, fields) }.isFailure) {
                state.error = fieldsResponse.message ?: "Current fields or choices no longer support this draft."
                return@launch
            }
            val response = withContext(Dispatchers.IO) { fetchResult(api, query) }
            if (!isCurrentSavedListOrderResponse(state.visible, state.visibilityGeneration, requestedVisibility)) return@launch
            state.applyFilterSchemaAccess(response)
            if (response.status == 401) onSessionExpired()
            val result = parseNativeReportQueryResult(response, query)
            if (result == null) {
                state.error = response.message ?: "The matching preview could not be verified."
                return@launch
            }
            // The last check also takes the draft now in state and the query, so an edited or
            // replaced draft never receives this result.
            if (!canApplySavedListFilterPreview(
                    expected = draft,
                    current = state.filterDraft,
                    expectedRequest = query,
                    visible = state.visible,
                    currentVisibility = state.visibilityGeneration,
                    requestedVisibility = requestedVisibility,
                )
            ) return@launch
            state.filterPreview = result
            state.fresh = true
        } finally {
            // This runs on every exit, including early returns and exceptions, so loading never
            // stays stuck at true.
            state.loading = false
        }
    }
}
