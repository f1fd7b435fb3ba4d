/*
 * Cleans up the booking settings effect. It marks the panel as unmounted, then releases any staged
 * write lease through neverSent.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativePageWriteLease

class NativePageBookingSettingsDisposable(
  private val mounted: MutableState<Boolean>,
  private val staged: MutableState<NativePageWriteLease?>,
  private val api: ForwardslashApi,
) : DisposableEffectResult {
  override fun dispose() {
    mounted.value = false
    // A null staged value means there is nothing to release.
    staged.value?.let(api.nativePageWrites::neverSent)
  }
}
