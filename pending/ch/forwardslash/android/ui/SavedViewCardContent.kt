/*
 * Renders one saved view as a card: a summary row that opens the list, then, for views the user
 * can manage, rows of edit, pin, cancel, delete and reorder buttons. Every button reads the same
 * SavedViewDefinitionState, and all are disabled while any definition, filter or order draft is
 * open, so only one edit runs at a time.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import ch.forwardslash.android.data.REPORT_ENTITIES
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativeSavedViewDefinition
import ch.forwardslash.android.data.moveSavedListOrder
import ch.forwardslash.android.data.SavedViewWriteReview

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ColumnScope.SavedViewCardContent(
  view: NativeSavedViewDefinition,
  idle: Boolean,
  onOpenList: (String) -> Unit,
  state: SavedViewDefinitionState,
  enabled: Boolean,
  workspaceId: String,
  confirmationDelegate: MutableState<SavedViewWriteReview?>,
  scope: CoroutineScope,
  api: ForwardslashApi,
  onSessionExpired: () -> Unit,
) {
      // Every saved view's entity is expected to be listed in REPORT_ENTITIES.
      val base = REPORT_ENTITIES.first { it.first == view.entity }.second
      // A known-unavailable count wins; otherwise a count of 12 gives "12 records", and a null
      // count gives an empty string.
      val count = if (view.countUnavailable) "Count unavailable" else view.count?.let { "$it records" }.orEmpty()
      // Blank parts are dropped before joining, so a null count on an unpinned manual view yields
      // "base · Hand-picked" with no empty separators. Clicks are ignored unless idle.
      FsRecordRow(view.label, listOf(base, count, if (view.pinned) "Pinned" else "", if (view.manual) "Hand-picked" else "Filtered").filter { it.isNotBlank() }.joinToString(" · "), onClick = { if (idle) onOpenList(view.id) })
      if (view.canManage) {
        Row {
          TextButton(onClick = { state.startDraft(view) }, enabled = enabled && state.draft == null && state.filterDraft == null && state.order.draft == null) { Text("Filters") }
          // Pin and Cancel only store the review from the state in the shared confirmation holder;
          // they write nothing here.
          TextButton(onClick = { confirmationDelegate.value = state.reviewPin(workspaceId, view) }, enabled = enabled && state.draft == null && state.filterDraft == null && state.order.draft == null) { Text(if (view.pinned) "Unpin" else "Pin") }
          TextButton(onClick = { confirmationDelegate.value = state.reviewCancel(workspaceId, view) }, enabled = enabled && state.draft == null && state.filterDraft == null && state.order.draft == null) { Text("Cancel") }
        }
      }
      // Each canManage block builds its own Row, so the button groups stack vertically.
      if (view.canManage) {
        Row {
          // Deletion runs as a coroutine in the caller's scope, and the click does not wait for
          // it.
          TextButton(onClick = { scope.launch { state.delete(api, workspaceId, view, onSessionExpired) } }, enabled = enabled && state.draft == null && state.filterDraft == null && state.order.draft == null) { Text("Delete") }
        }
      }
      if (view.canManage) {
        Row {
          // moveSavedListOrder is called only as a probe: a null result, such as moving the first
          // row up, disables the button. Null rows count as an empty list.
          TextButton(onClick = { if (enabled) state.moveRow(workspaceId, view.id, -1) }, enabled = enabled && state.draft == null && state.filterDraft == null && state.order.draft == null && moveSavedListOrder(state.rows.orEmpty(), view.id, -1) != null) { Text("Move up") }
          TextButton(onClick = { if (enabled) state.moveRow(workspaceId, view.id, 1) }, enabled = enabled && state.draft == null && state.filterDraft == null && state.order.draft == null && moveSavedListOrder(state.rows.orEmpty(), view.id, 1) != null) { Text("Move down") }
        }
      }
}
