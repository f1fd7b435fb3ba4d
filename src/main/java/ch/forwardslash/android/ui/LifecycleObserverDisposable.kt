/*
 * Acts as the disposal result of a Compose DisposableEffect. When the effect leaves composition,
 * dispose first detaches the lifecycle observer and then reports the presentation to the write
 * interlock as not visible.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

import ch.forwardslash.android.data.NativePagePresentation
import ch.forwardslash.android.data.NativePageWriteInterlock

class LifecycleObserverDisposable(
    private val lifecycle: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val writes: NativePageWriteInterlock,
    private val presentation: NativePagePresentation
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.lifecycle.removeObserver(observer)
        writes.visibility(presentation, false)
    }
}
