/*
 * Cleans up when the saved-list effect leaves composition. It detaches the lifecycle observer and
 * then passes the screen's shared state holders to hideReportSavedListState. Because these are the
 * same MutableState objects the screen reads, any changes made there reach the screen directly.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import ch.forwardslash.android.data.SavedListOutgoingReview

internal class ReportSavedListDisposeEffect(
    private val lifecycleOwner: LifecycleOwner?,
    private val observer: LifecycleEventObserver,
    private val generation: MutableState<Long>,
    private val visible: MutableState<Boolean>,
    private val fresh: MutableState<Boolean>,
    private val actorId: MutableState<String>,
    private val confirmation: MutableState<OutgoingMutationConfirmation?>,
    private val reviewedHold: MutableState<SavedListOutgoingReview?>,
    private val releaseOpen: MutableState<Boolean>,
    private val agents: MutableState<List<Any?>>
) : DisposableEffectResult {
    override fun dispose() {
        // A null owner or lifecycle skips removal without failing.
        lifecycleOwner?.lifecycle?.removeObserver(observer)
        // This runs after the observer has been removed, so that observer receives no further
        // lifecycle events during or after this reset.
        hideReportSavedListState(
                    generation,
                    visible,
                    fresh,
                    actorId,
                    confirmation,
                    reviewedHold,
                    releaseOpen,
                    agents
                )
    }
}
