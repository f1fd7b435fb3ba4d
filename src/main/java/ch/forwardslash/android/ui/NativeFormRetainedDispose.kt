/*
 * Cleans up a disposable effect: it detaches a lifecycle observer and marks the presentation as
 * not visible in the write interlock.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import ch.forwardslash.android.data.NativePagePresentation
import ch.forwardslash.android.data.NativePageWriteInterlock

internal class NativeFormRetainedDispose(
    private val lifecycle: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val writes: NativePageWriteInterlock,
    private val presentation: NativePagePresentation,
) : DisposableEffectResult {
    override fun dispose() {
        // The observer is removed first, so it gets no further lifecycle events while visibility
        // is being cleared.
        lifecycle.lifecycle.removeObserver(observer as LifecycleObserver)
        writes.visibility(presentation, false)
    }
}
