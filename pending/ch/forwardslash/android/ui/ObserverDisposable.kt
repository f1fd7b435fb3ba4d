/*
 * Cleanup handle returned from a Compose DisposableEffect that watches a lifecycle owner. Disposal
 * first detaches the observer from the owner, so no further lifecycle events reach it, then calls
 * hide with the state and presenter.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import ch.forwardslash.android.data.NativeTeamChatPresentation

private class ObserverDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val state: NativeTeamChatState,
    private val presenter: MutableState<NativeTeamChatPresentation?>,
) : DisposableEffectResult {
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
        hide(state, presenter)
    }
}
