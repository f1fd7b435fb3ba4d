/*
 * Ends a screen session. dispose detaches the lifecycle observer, bumps the generation, marks
 * state hidden and not fresh, and drops any pending review, release and open editor.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

import ch.forwardslash.android.data.NativeContactChannelReview
import ch.forwardslash.android.data.NativeContactChannelSnapshot

class NativeContactChannelsScreenDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val state: NativeContactChannelState,
    private val reviewDelegate: MutableState<NativeContactChannelReview?>,
    private val releaseDelegate: MutableState<Pair<NativeContactChannelReview, NativeContactChannelSnapshot>?>,
    private val editorRevisionDelegate: MutableState<Long>,
    private val editorKeyDelegate: MutableState<String?>,
) : DisposableEffectResult {
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
        // After the increment, any generation value read from state before disposal no longer
        // matches state.generation.
        state.generation++
        state.visible = false
        state.fresh = false
        // Both delegates are cleared after the generation bump, which leaves no pending review or
        // release for either button to act on.
        reviewDelegate.value = null
        releaseDelegate.value = null
        closeEditor(editorRevisionDelegate, editorKeyDelegate)
    }
}
