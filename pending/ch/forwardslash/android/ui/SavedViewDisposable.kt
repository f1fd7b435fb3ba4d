/*
 * Tears down a lifecycle-bound effect on disposal. It detaches the observer from the owner's
 * lifecycle, then calls hide with the saved-view state, the pending-deletion holder and the
 * release flag.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

private class SavedViewDisposable(
    private val owner: LifecycleOwner?,
    private val observer: LifecycleEventObserver,
    private val state: SavedViewDefinitionState,
    private val confirmation: MutableState<PendingSavedViewDeletion?>,
    private val releaseOpen: MutableState<Boolean>
) : DisposableEffectResult {
    override fun dispose() {
        // A null owner or lifecycle skips removal, but hide below still runs.
        owner?.lifecycle?.removeObserver(observer)
        hide(state, confirmation, releaseOpen)
    }
}
