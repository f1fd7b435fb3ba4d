/*
 * Forwards every lifecycle event from its source to the top-level onLifecycleEvent, together with
 * the write interlock, the presentation and five Compose boolean states captured at construction.
 * The observer keeps no logic or state of its own.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import ch.forwardslash.android.data.NativePagePresentation
import ch.forwardslash.android.data.NativePageWriteInterlock

internal class NativeFormCreationLifecycleObserver(
    private val interlock: NativePageWriteInterlock,
    private val presentation: NativePagePresentation,
    private val mounted: MutableState<Boolean>,
    private val ready: MutableState<Boolean>,
    private val listen: MutableState<Boolean>,
    private val visible: MutableState<Boolean>,
    private val hasInterlock: MutableState<Boolean>
) : LifecycleEventObserver {
    /**
     * The body is an expression, so this returns whatever onLifecycleEvent returns. The
     * MutableState fields are the caller's own instances, so a change to their values is seen
     * wherever they are read.
     */
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) =
        onLifecycleEvent(
            interlock,
            presentation,
            mounted,
            ready,
            listen,
            visible,
            hasInterlock,
            source,
            event
        )
}
