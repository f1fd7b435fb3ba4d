/*
 * Tears down the review screen when its effect leaves composition. It stops lifecycle observation,
 * marks the screen unmounted, hidden and not fresh, and clears the pending review and release.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import ch.forwardslash.android.data.NativeBoardCommentEvidence
import ch.forwardslash.android.data.NativeBoardCommentReview

internal class ReviewScreenDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val state: NativeBoardConversationState,
    private val mounted: MutableState<Boolean>,
    private val review: MutableState<NativeBoardCommentReview?>,
    private val release: MutableState<Pair<NativeBoardCommentReview, NativeBoardCommentEvidence>?>,
) : DisposableEffectResult {
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
        mounted.value = false
        // Bumping the generation changes the value that ReviewButton passes to its currentness
        // check, so checks after disposal see a different generation than before.
        state.generation++
        state.visible = false
        state.fresh = false
        review.value = null
        release.value = null
    }
}
