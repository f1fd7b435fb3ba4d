/*
 * When the effect is disposed, marks the panel unmounted and reports any leftover staged lease as
 * never sent.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativePageWriteLease

class NativePageThemePanelDisposable(
    private val mounted: MutableState<Boolean>,
    private val staged: MutableState<NativePageWriteLease?>,
    private val api: ForwardslashApi,
) : DisposableEffectResult {
    override fun dispose() {
        mounted.value = false
        // Does nothing when no lease is staged.
        staged.value?.let(api.nativePageWrites::neverSent)
    }
}
