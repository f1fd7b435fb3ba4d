/*
 * Tears down the template settings screen when its disposable effect ends. It unregisters the
 * lifecycle observer, then resets the shared state and dialog flags, so that no freshness,
 * authorization, review or preview carries into a later visit.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import ch.forwardslash.android.data.NativeTemplateCommand

private class TemplateSettingsScreenOnDispose(
    private val lifecycleOwner: LifecycleOwner?,
    private val observer: LifecycleEventObserver,
    private val state: TemplateSettingsState,
    private val confirmation: MutableState<NativeTemplateCommand?>,
    private val releaseOpen: MutableState<Boolean>,
) : DisposableEffectResult {
    override fun dispose() {
        // With a null owner, no observer is removed, but the state is still reset.
        lifecycleOwner?.lifecycle?.removeObserver(observer)
        // A new generation makes any load still in flight discard its results.
        state.visibilityGeneration += 1
        state.visible = false
        state.fresh = false
        state.authorized = false
        // Clearing the held review and the preview means that a reopened screen must load again
        // before a release dialog can appear.
        state.reviewed = null
        state.preview = null
        confirmation.value = null
        releaseOpen.value = false
    }
}
