/*
 * Serves as the cleanup result of a Compose disposable effect: it stops observing the owner's
 * lifecycle, then resets the notes screen through the state holders that the effect shares with
 * the composition.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import ch.forwardslash.android.data.NativeMeetingNotesEvidence
import ch.forwardslash.android.data.NativeMeetingNotesReview

// Detaches the lifecycle observer and hides the notes screen when the effect leaves composition.
class NativeMeetingNotesDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val state: NativeMeetingNotesState,
    private val review: MutableState<NativeMeetingNotesReview?>,
    private val releaseReview: MutableState<Pair<NativeMeetingNotesReview, NativeMeetingNotesEvidence>?>,
    private val editorRevision: MutableState<Long>,
    private val editorOpen: MutableState<Boolean>,
) : DisposableEffectResult {
    /**
     * Compose calls this once, either when the effect's keys change or when the effect is
     * disposed, so both steps run exactly once per effect.
     */
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
        hideNativeMeetingNotesScreen(
            state,
            review,
            releaseReview,
            editorRevision,
            editorOpen,
        )
    }
}
