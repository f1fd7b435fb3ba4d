/*
 * Cleanup result for a disposable effect: when the effect leaves composition or restarts, it
 * detaches the lifecycle observer and then hides the panel through hidePanel.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class ExportPanelDisposable(
  private val lifecycleOwner: LifecycleOwner?,
  private val observer: LifecycleEventObserver,
  private val visible: MutableState<Boolean>,
  private val generation: MutableState<Long>,
) : DisposableEffectResult {

  override fun dispose() {
    // With a null owner removal is skipped, but the panel is still hidden.
    lifecycleOwner?.lifecycle?.removeObserver(observer)
    hidePanel(visible, generation)
  }
}
