/*
 * Packages everything needed for an export-panel refresh into a no-argument function object, so it
 * can be handed to anything expecting a () -> Unit callback. Each invocation forwards the captured
 * values unchanged to reportExportPanelRefresh. The MutableState holders are passed as references,
 * so whatever that function writes into busy, visible, generation, error or status is what
 * composables reading the same holders observe.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.CrmExportStatus
import ch.forwardslash.android.data.CrmReportResult
import ch.forwardslash.android.data.ForwardslashApi
import kotlinx.coroutines.CoroutineScope

internal class RefreshAction(
  private val receipt: CrmReportResult,
  private val enabled: Boolean,
  private val scope: CoroutineScope,
  private val busy: MutableState<Boolean>,
  private val visible: MutableState<Boolean>,
  private val generation: MutableState<Long>,
  private val error: MutableState<String>,
  private val onSessionExpired: () -> Unit,
  private val api: ForwardslashApi,
  private val status: MutableState<CrmExportStatus?>,
) : () -> Unit {

  override fun invoke() {
    reportExportPanelRefresh(
      receipt = receipt,
      enabled = enabled,
      scope = scope,
      busy = busy,
      visible = visible,
      generation = generation,
      error = error,
      onSessionExpired = onSessionExpired,
      api = api,
      status = status,
    )
  }
}
