/*
 * Cleans up when the reports explorer leaves composition. dispose first detaches the lifecycle
 * observer and then passes the shared holders to hideReportsExplorerScreen.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import ch.forwardslash.android.data.ReportWriteReview

class ReportsExplorerScreenOnDispose(
  private val lifecycleOwner: LifecycleOwner?,
  private val observer: LifecycleEventObserver,
  private val state: NativeReportsState,
  private val generation: MutableState<Long>,
  private val visible: MutableState<Boolean>,
  private val confirmation: MutableState<ReportWriteReview?>,
  private val reviewedHold: MutableState<ReportWriteReview?>,
  private val releaseOpen: MutableState<Boolean>,
  private val picker: MutableState<Boolean>,
) : DisposableEffectResult {
  override fun dispose() {
    // Detaches the observer so it gets no further lifecycle events. A null owner skips removal.
    lifecycleOwner?.lifecycle?.removeObserver(observer)
    hideReportsExplorerScreen(
      state,
      generation,
      visible,
      confirmation,
      reviewedHold,
      releaseOpen,
      picker,
    )
  }
}
