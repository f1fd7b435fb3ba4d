/*
 * This is the disposal step for a lifecycle-observing effect. It unregisters the observer, marks
 * the screen unmounted, hidden and not fresh, and drops any pending confirmation or release.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

import ch.forwardslash.android.data.NativeBoardShareEvidence
import ch.forwardslash.android.data.NativeBoardShareReview

private class ReleaseTrackingDisposable(private val lifecycle: LifecycleOwner, private val observer: LifecycleEventObserver, private val state: NativeBoardSharesState, private val mounted: MutableState<Boolean>, private val confirmation: MutableState<NativeBoardShareReview?>, private val release: MutableState<Pair<NativeBoardShareReview, NativeBoardShareEvidence>?>) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.lifecycle.removeObserver(observer)
        mounted.value = false
        // After disposal, review checks receive a different generation than any review captured
        // before it.
        state.generation++
        state.visible = false
        state.fresh = false
        confirmation.value = null
        release.value = null
    }
}
