/*
 * Disposal result for a lifecycle-bound effect. When the effect leaves composition, it detaches
 * the lifecycle observer and hides every call dialog through the shared state holders it was
 * given.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import ch.forwardslash.android.data.NativeCallDetail

internal class NativeCallsDisposeEffect(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val state: NativeCallState,
    private val review: MutableState<PulledDraft?>,
    private val releaseReview: MutableState<NativeCallRecordingReviewRequest?>,
    private val createOpen: MutableState<Boolean>,
    private val edit: MutableState<NativeCallDetail?>,
) :
    DisposableEffectResult {
    override fun dispose() {
        // The observer is removed first, so no lifecycle event can reach it while the dialog
        // states below are being reset.
        owner.lifecycle.removeObserver(observer)
        hideNativeCallDialogs(state, review, releaseReview, createOpen, edit)
    }
}
