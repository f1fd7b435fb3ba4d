/*
 * Disposal for the webhook settings screen effect: it unregisters the lifecycle observer and
 * resets the visibility-bound state.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class WebhookSettingsDisposable(
    private val lifecycleOwner: LifecycleOwner?,
    private val observer: LifecycleEventObserver,
    private val state: WebhookSettingsState,
    private val clearSecret: () -> Unit
) : DisposableEffectResult {
    // Leaving the screen invalidates visibility-bound work and drops any revealed secret
    override fun dispose() {
        lifecycleOwner?.lifecycle?.removeObserver(observer)
        // Incrementing instead of resetting gives each visit a distinct generation value.
        state.visibilityGeneration += 1
        state.visible = false
        state.fresh = false
        state.authorized = false
        state.reviewed = null
        // Runs last, after authorization and the reviewed selection are already cleared.
        clearSecret()
    }
}
