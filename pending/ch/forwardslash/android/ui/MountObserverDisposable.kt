/*
 * Tears down the board-creation screen's mounted state when its disposable effect leaves
 * composition.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import ch.forwardslash.android.data.NativeBoardCreateEvidence
import ch.forwardslash.android.data.NativeBoardCreateReview

internal class MountObserverDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val state: NativeBoardCreationState,
    private val mounted: MutableState<Boolean>,
    private val review: MutableState<NativeBoardCreateReview?>,
    private val release: MutableState<Pair<NativeBoardCreateReview, NativeBoardCreateEvidence>?>
) : DisposableEffectResult {
    /**
     * Removes the lifecycle observer first, so no later lifecycle event reaches the disposed
     * screen, and then marks it unmounted. Clearing fresh makes OpenBoardAction ignore taps from
     * then on. generation is also advanced, and review and release are emptied.
     */
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
        setMounted(mounted, false)
        ++state.generation
        state.visible = false
        state.fresh = false
        setReview(review, null)
        setRelease(release, null)
    }
}
