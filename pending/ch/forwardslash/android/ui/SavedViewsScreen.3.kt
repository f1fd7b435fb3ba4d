/*
 * These functions open the saved-list editors and hand a finished filter draft to review, all
 * through one shared SavedViewDefinitionState. Its visible, fresh, loading, busy and hasListHold
 * flags gate every entry, and only one draft of any kind (definition, filter or order) may be held
 * at a time. Opening a filter editor runs three reads in order (membership, list, schema), and
 * each step builds on the one before. After every read, a response is dropped if the screen's
 * visibility generation has moved on.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativeSavedViewDefinition
import ch.forwardslash.android.data.SavedViewWriteReview
import ch.forwardslash.android.data.isCurrentSavedListOrderResponse
import ch.forwardslash.android.data.nativeListFilterDefault
import ch.forwardslash.android.data.parseNativeListFilter
import ch.forwardslash.android.data.parseNativeReportSchema
import ch.forwardslash.android.data.savedViewFilterCommand
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

fun savedViewsScreenBeginEdit(state: SavedViewDefinitionState, definition: NativeSavedViewDefinition?) {
    if (!state.visible || !state.fresh || state.actorId == null || state.loading || state.busy ||
        state.hasListHold) return
    // A null definition means creating a new one; an existing definition can only be edited when
    // its canManage is true.
    if (definition != null && !definition.canManage) return
    // Holding a draft blocks any new edit, so unsaved work is never silently replaced.
    if (state.draft != null || state.filterDraft != null || state.order.draft != null) {
        state.error = "Resume or discard the retained draft before starting another list edit."
        return
    }
    // For a new definition, the name starts empty and the entity starts as "company".
    state.draft = SavedViewDefinitionDraft(
        definition = definition,
        name = definition?.name ?: "",
        entity = definition?.entity ?: "company",
    )
    state.editorOpen = true
    state.error = null
}

fun savedViewsScreenBeginFilter(
    state: SavedViewDefinitionState,
    scope: CoroutineScope,
    onSessionExpired: () -> Unit,
    workspaceId: String,
    api: ForwardslashApi,
    definition: NativeSavedViewDefinition,
) {
    if (!state.visible || !state.fresh || state.actorId == null || state.loading || state.busy ||
        state.hasListHold || !definition.canManage
    ) return
    if (state.draft != null || state.filterDraft != null || state.order.draft != null) {
        state.error = "Resume or discard the retained draft before starting another list edit."
        return
    }
    // The actor and generation are captured before the launch, so later reads can be checked
    // against the state that began this load.
    val actor = requireNotNull(state.actorId)
    val generation = state.visibilityGeneration
    state.loading = true
    // Only the success path below sets fresh back to true, so a failed or stale load leaves
    // further begin calls refused.
    state.fresh = false
    state.error = null
    scope.launch {
        try {
            // Each response is dropped when the screen was hidden or reopened while it loaded.
            val membership = withContext(Dispatchers.IO) { loadProfile(api) }
            if (!isCurrentSavedListOrderResponse(state.visible, state.visibilityGeneration, generation)) return@launch
            // On a 401, the session-expiry callback runs, but the response is still applied to the
            // state.
            if (membership.status == 401) onSessionExpired()
            // Editing stops if the confirmed actor differs from the one captured at the start, for
            // example after a workspace switch.
            val confirmedActor = state.applyMembershipRead(membership, workspaceId, actor)
            if (confirmedActor != actor) {
                state.error = membership.message ?: "Current workspace membership could not be confirmed."
                return@launch
            }
            val list = withContext(Dispatchers.IO) { loadResponse(api) }
            if (!isCurrentSavedListOrderResponse(state.visible, state.visibilityGeneration, generation)) return@launch
            if (list.status == 401) onSessionExpired()
            val currentRows = state.applyDefinitionRead(list, workspaceId)
            // The definition is looked up again in the fresh rows, because the copy passed in may
            // be out of date or may have lost canManage.
            val current = currentRows?.firstOrNull { it.id == definition.id && it.canManage }
            if (current == null) {
                state.error = list.message ?: "This list is no longer manageable. Refresh before editing."
                return@launch
            }
            val schema = withContext(Dispatchers.IO) { loadSchemaResponse(api, current) }
            if (!isCurrentSavedListOrderResponse(state.visible, state.visibilityGeneration, generation)) return@launch
            state.applyFilterSchemaAccess(schema)
            if (schema.status == 401) onSessionExpired()
            val fields = parseNativeReportSchema(schema, current.entity)
            if (fields == null) {
                state.error = schema.message ?: "Current filter fields could not be loaded."
                return@launch
            }
            val filter = current.filter
            // A definition with no stored filter starts from the default node for the loaded
            // fields.
            val node = if (filter == null) nativeListFilterDefault(fields)
                else parseNativeListFilter(filter, fields, true)
            state.filterDraft = SavedListFilterDraft(
                baseline = current,
                actorId = actor,
                fields = fields,
                node = node,
            )
            state.filterEditorOpen = true
            state.fresh = true
        } finally {
            // Runs on every early return and on dropped stale responses too, so loading never
            // stays set.
            state.loading = false
        }
    }
}

private fun savedViewsScreenSaveFilterDraft(
    state: SavedViewDefinitionState,
    workspaceId: String,
    reviewState: MutableState<SavedViewWriteReview?>,
) {
    val draft = state.filterDraft ?: return
    // The actor must still match the one that built the draft.
    if (!state.visible || !state.filterEditorOpen || state.hasListHold || state.busy || state.loading ||
        state.actorId != draft.actorId
    ) return
    // Errors from building the command become the screen error. This includes the requireNotNull
    // on node, which only applies when the draft is not manual.
    runCatching {
        savedViewFilterCommand(
            workspaceId = workspaceId,
            actorId = draft.actorId,
            baseline = draft.baseline,
            node = if (draft.manual) null else requireNotNull(draft.node),
            fields = draft.fields,
        )
    }.onSuccess { savedViewsScreenReview(state, reviewState, it) }
        .onFailure { state.error = it.message ?: "Review the filter conditions." }
}
