/*
 * Fetches the Reports module listing on the IO dispatcher and stores either the parsed items or an
 * error message in the given holders. A result is applied only if visibility, the native
 * generation and the access stamp still match the request. The finally block always clears
 * savedReportsLoading, even for a stale result or a thrown exception.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.CrmModuleItem
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.isCurrentNativeReportRead
import ch.forwardslash.android.data.parseCrmModuleItems
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun reportsExplorerScreenLoadSavedReports(
  stamp: Long,
  state: NativeReportsState,
  accessStamp: Long,
  parent: SavedViewDefinitionState,
  onSessionExpired: () -> Unit,
  api: ForwardslashApi,
  visible: MutableState<Boolean>,
  generation: MutableState<Long>,
  savedReports: MutableState<List<CrmModuleItem>>,
  savedReportsError: MutableState<String?>,
  savedReportsLoading: MutableState<Boolean>,
) {
  try {
    val response = withContext(Dispatchers.IO) { api.listModule("Reports") }
    // Skip results of a read that is no longer current.
    if (
      !isCurrentNativeReportRead(
        visible = visible.value,
        generation = generation.value,
        capturedGeneration = stamp,
        accessGeneration = state.accessGeneration,
        capturedAccess = accessStamp,
      )
    ) {
      return
    }
    // The parent gets every current response, failures included, before any status handling.
    parent.applyReportSourceAccess(response)
    // A 401 calls onSessionExpired but still falls through to record the failure message.
    if (response.status == 401) {
      onSessionExpired()
    }
    if (response.isSuccess) {
      savedReports.value = parseCrmModuleItems(response.body)
    } else {
      // The generic text is used only when the response carries no message.
      savedReportsError.value = response.message ?: "Saved reports could not be loaded."
    }
  } finally {
    savedReportsLoading.value = false
  }
}
