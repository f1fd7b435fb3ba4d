/*
 * Tears down the privacy screen when its effect is disposed. It stops lifecycle observation, marks
 * the state hidden and not fresh, and drops the review, the pending release and the open editor,
 * so nothing captured earlier carries over.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import ch.forwardslash.android.data.NativePrivacyReview
import ch.forwardslash.android.data.NativePrivacySnapshot

internal class ScreenDispose(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val state: NativeContactPrivacyState,
    private val reviewDelegate: MutableState<NativePrivacyReview?>,
    private val releaseDelegate: MutableState<Pair<NativePrivacyReview, NativePrivacySnapshot>?>,
    private val editorRevisionDelegate: MutableState<Long>,
    private val editorOpenDelegate: MutableState<Boolean>,
) : DisposableEffectResult {
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
        // A new generation makes reviews taken before disposal no longer current.
        state.generation++
        state.visible = false
        state.fresh = false
        // Clearing both delegates discards any review and release pair captured before disposal.
        reviewDelegate.value = null
        releaseDelegate.value = null
        closeEditor(editorRevisionDelegate, editorOpenDelegate)
    }
}
