/*
 * Tears down the screen's setup when its DisposableEffect leaves composition. It clears the
 * mounted and readPermitted flags, detaches the creation listener and the lifecycle observer, and
 * marks the presentation not visible on the interlock.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import ch.forwardslash.android.data.NativePagePresentation
import ch.forwardslash.android.data.NativePageWriteInterlock

internal class NativeFormCreationDisposable(
    private val interlock: NativePageWriteInterlock,
    private val creationListener: Any,
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val presentation: NativePagePresentation,
    private val mounted: MutableState<Boolean>,
    private val readPermitted: MutableState<Boolean>
) : DisposableEffectResult {
    override fun dispose() {
        // The flags are cleared first, so any check of mounted or readPermitted made during the
        // rest of the teardown already sees the screen as gone.
        mounted.value = false
        readPermitted.value = false
        interlock.unlisten(creationListener)
        lifecycle.removeObserver(observer)
        interlock.visibility(presentation, false)
    }
}
