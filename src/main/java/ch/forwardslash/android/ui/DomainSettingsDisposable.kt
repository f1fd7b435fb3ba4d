/*
 * Cleanup result for a DisposableEffect. On dispose it detaches the lifecycle observer when an
 * owner exists, increments visibilityGeneration, marks the state not visible and clears its tokens
 * through clearTokens.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class DomainSettingsDisposable(
    private val lifecycleOwner: LifecycleOwner?,
    private val observer: LifecycleEventObserver,
    private val state: DomainSettingsState,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner?.lifecycle?.removeObserver(observer)
        state.visibilityGeneration += 1
        state.visible = false
        clearTokens(state)
    }
}
