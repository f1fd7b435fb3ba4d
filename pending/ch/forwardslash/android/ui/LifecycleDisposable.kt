/*
 * Acts as the cleanup result of a DisposableEffect for the task board screen. On dispose it
 * detaches the lifecycle observer and resets the shared item state, so work started while the
 * screen was shown no longer matches. It also clears the held review and release and closes the
 * editor, so nothing from the disposed screen can be sent or released.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import ch.forwardslash.android.data.NativeBoardTaskReview
import ch.forwardslash.android.data.NativeBoardTaskSnapshot

internal class LifecycleDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val state: NativeTaskBoardItemState,
    private val reviewDelegate: androidx.compose.runtime.MutableState<NativeBoardTaskReview?>,
    private val releaseDelegate: androidx.compose.runtime.MutableState<Pair<NativeBoardTaskReview, NativeBoardTaskSnapshot?>?>,
    private val editorRevisionDelegate: androidx.compose.runtime.MutableState<Long?>,
    private val editorKeyDelegate: androidx.compose.runtime.MutableState<String?>,
) : DisposableEffectResult {
    override fun dispose() { owner.lifecycle.removeObserver(this.observer)
                                                    // Bumping the generation invalidates work started for this screen.
                                                    state.generation = state.generation + 1L
                                                    // The visible, fresh and roster fields are reset, so
                                                    // the state reads as not shown and not loaded until
                                                    // the screen sets them again.
                                                    state.visible = false
                                                    state.fresh = false
                                                    state.roster = null
                                                    // The review and release delegates are emptied
                                                    // before the editor closes, so no pending action
                                                    // survives disposal.
                                                    reviewDelegate.value = null
                                                    releaseDelegate.value = null
                                                    closeEditor(editorRevisionDelegate, editorKeyDelegate) }
}
