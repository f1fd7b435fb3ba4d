/*
 * Ends a lifecycle-observing effect: when the effect leaves composition, this detaches the
 * observer and hides the saved-list-order panel through its three shared states.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import ch.forwardslash.android.data.SavedListOrderReview

class SavedListOrderObserverDisposable(
    private val lifecycleOwner: LifecycleOwner?,
    private val observer: LifecycleEventObserver,
    private val confirmation: MutableState<SavedListOrderReview?>,
    private val reviewed: MutableState<SavedListOrderReview?>,
    private val releaseOpen: MutableState<Boolean>,
) : androidx.compose.runtime.DisposableEffectResult {
    override fun dispose() {
        // If the owner or its lifecycle is null, no observer is removed, but the panel is still
        // hidden.
        lifecycleOwner?.lifecycle?.removeObserver(observer)
        hideSavedListOrderPanel(confirmation, reviewed, releaseOpen)
    }
}
