/*
 * Cleans up a disposable effect for the native opportunity screen by detaching the lifecycle
 * observer from its owner and then handing the review, release-review and edit-baseline holders to
 * state.hide.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

import ch.forwardslash.android.data.NativeOpportunityDetail
import ch.forwardslash.android.data.NativeOpportunityEvidence
import ch.forwardslash.android.data.NativeOpportunityReview

private class NativeOpportunityDisposable(
    val owner: LifecycleOwner,
    val observer: LifecycleEventObserver,
    val state: NativeOpportunityState,
    val reviewDelegate: MutableState<NativeOpportunityReview?>,
    val releaseReviewDelegate: MutableState<Pair<NativeOpportunityReview, NativeOpportunityEvidence>?>,
    val editBaselineDelegate: MutableState<NativeOpportunityDetail?>,
) : DisposableEffectResult {
    /**
     * Compose calls this when the effect leaves composition or its keys change, so the observer
     * never outlives the screen.
     */
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
        state.hide(reviewDelegate, releaseReviewDelegate, editBaselineDelegate)
    }
}
